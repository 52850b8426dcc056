import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One client socket. connect() does a blocking handshake. After that, sequenced messages are sent
 * and acks read without blocking. Message layout: seq(4), length(4), payload, then seq(4) again.
 */
class OraTcpTestClientConn {
    // A parent class of this object.
    OraTcpTestClient client;

    // Arguments of OraTcpTestClient
    OraTcpTestArgs args;

    // The channel of the connection.
    SocketChannel conn;

    // Registered key for a NIO selector.
    SelectionKey registeredKey;

    // Connection status for performance evaluation
    private OraTcpTestStat stat;

    /**
     * In nanoseconds, on the System.nanoTime clock.
     */
    private long nextSendTime;  // The time to continue the unblocked sending
    private boolean needDelay = false;
    private long delayAdded = 0;

    private ByteBuffer buf;
    private ByteBuffer bufAck;
    /**
     * Messages sent but not yet acknowledged, in send order.
     */
    private List<OraTcpTestSeq> seqList;

    // The maximum size of a message
    int maxMsgSize;

    // The sequence number of the next message.
    private int seq;

    // whether waiting for the ACK
    private boolean waitingForAck = false;

    // Connect to a server.
    boolean connect()
        throws IOException, ClassNotFoundException, UnknownHostException, UnresolvedAddressException,
               OraTcpTestException {
        OraTcpTestControl ctl = new OraTcpTestControl();

        conn = SocketChannel.open();
        conn.connect(new InetSocketAddress(args.serverHostName, args.serverPort));
        // The handshake uses blocking I/O. initTest switches the channel to non-blocking.
        conn.configureBlocking(true);
        conn.socket().setReuseAddress(true);
        // Disabling Nagle sends small messages at once so latency is not inflated.
        conn.socket().setTcpNoDelay(true);

        // Set the socket send buffer size.
        if (args.bufSize > 0) {
            conn.socket().setSendBufferSize(args.bufSize);

            // The OS may round or cap the requested size, so a warning is shown when it differs.
            if (conn.socket().getSendBufferSize() != args.bufSize) {
                client.logPrint(String.format("Warning: The send socket buffer size was automatically set to %s.\n\n",
                           OraTcpTestArgs.displayBytes(conn.socket().getSendBufferSize())));
            }
        }

        // Allocate a buffer for messages
        buf = ByteBuffer.allocate(
            (OraTcpTest.MIN_ALLOC > maxMsgSize) ?
            OraTcpTest.MIN_ALLOC : maxMsgSize);
        // Holds one whole message, with at least MIN_ALLOC bytes. For example, length 100 gives
        // 4096 and length 8192 gives 8204.
        buf.clear();

        // Allocate a buffer for acks
        bufAck = ByteBuffer.allocate(conn.socket().getReceiveBufferSize());
        // Sized to the socket receive buffer, so one read can take what the socket holds.
        bufAck.clear();

        // Send the control message to the server.
        ctl.diskWrite = args.diskWrite;
        ctl.length = args.length;
        ctl.testEvent = args.testEvent;
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bao);
        out.writeObject(ctl);
        byte[] ctlByte = bao.toByteArray();

        // The serialized control object must fit in buf. Otherwise put throws
        // BufferOverflowException.
        buf.put(ctlByte);
        buf.flip();

        while (buf.hasRemaining()) {
            conn.write(buf);
        }

        buf.clear();

        // Receive a control message.
        conn.read(buf);
        buf.flip();

        byte[] ctlByte2 = new byte[buf.remaining()];
        buf.get(ctlByte2);

        ByteArrayInputStream bai = new ByteArrayInputStream(ctlByte2);
        ObjectInputStream in = new ObjectInputStream(bai) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException {
                // Only OraTcpTestControl may be deserialized. Any other class or a proxy is
                // rejected before instantiation.
                if (!OraTcpTestControl.class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in control message");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces)
                throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unexpected proxy class in control message");
            }
        };
        ctl = (OraTcpTestControl) in.readObject();

        // The server sends ready false with a message when it refuses the test.
        if (!ctl.ready) {
            throw new OraTcpTestException("The server is not ready : " + ctl.message);
        }

        return ctl.ready;
    }

    // Initialize connection for test
    void initTest(Selector s)
        throws IOException {
        conn.configureBlocking(false);
        // Attaching this lets the select loop find the connection from its key.
        registeredKey = conn.register(s, SelectionKey.OP_WRITE | SelectionKey.OP_READ, this);

        // Fill the payload to transmit.
        buf.clear();

        if (args.payloadType == OraTcpTestArgs.PAYLOAD_ZERO) {
            // Zero payload
            for (int i = 0; i < buf.capacity() - OraTcpTest.TIME_SIZE + 1; i+= 8) {
                buf.putLong(0);
            }
        } else if (args.payloadType == OraTcpTestArgs.PAYLOAD_RANDOM) {
            // Random payload
            for (int i = 0; i < buf.capacity() - OraTcpTest.TIME_SIZE + 1; i+= 8) {
                buf.putLong(client.rand.nextLong());
            }
        } else if (args.payloadType == OraTcpTestArgs.PAYLOAD_FILE) {
            // Payload from file, placed after the sequence number and length fields
            buf.position(OraTcpTest.SEQ_SIZE + OraTcpTest.LEN_SIZE);
            buf.put(client.payload.array());
        }

        // clear then flip keeps the contents but sets limit 0. The first write() then builds a new
        // message rather than sending the fill.
        buf.clear();
        buf.flip();

        bufAck.clear();
        seqList = new ArrayList<OraTcpTestSeq>();

        waitingForAck = false;
        seq         = 0;
    }

    /**
     * Called for every created connection, even after errors. The buffers are dropped with the
     * channel.
     */
    void finishTest() {
        try {
            conn.close();
        } catch (IOException e) {
            client.logPrintLn("I/O error: " + e.getMessage());
        }

        conn = null;
        buf  = null;
        bufAck = null;
        seqList = null;
    }

    // Set the interest of a selection key.
    // If -async option is not specified, only one operator : write or read must be selected. 
    void setOP() {
        // Async mode keeps both interests registered, so sends never wait for acks.
        if (!args.modeASYNC) {
            if (waitingForAck) {
                registeredKey.interestOps(SelectionKey.OP_READ);
            } else {
                registeredKey.interestOps(SelectionKey.OP_WRITE);
            }
        }
    }

    // Read acknowledged sequence numbers  
    void read(SelectionKey key)
        throws IOException, OraTcpTestException {
        SocketChannel socketChannel = (SocketChannel) key.channel();
        int     readSize;
        int     headerSize;
        // One receive time is shared by all acks read in this call.
        long    timeRecv = System.nanoTime();

        while (true) {
            // -1 means the server closed the connection.
            if ((readSize = socketChannel.read(bufAck)) < 0) {
                client.logPrintLn("Server error. Connection closed");
                throw new OraTcpTestException("Connection closed");
            }

            // If no more data, return.
            if (readSize == 0) {
                return;
            }

            bufAck.flip();

 
            // An ack is seq(4), plus an 8-byte disk time when disk write is on (12 bytes).
            if (args.diskWrite) {
                headerSize = OraTcpTest.SEQ_SIZE + OraTcpTest.TIME_SIZE;
            } else {
                headerSize = OraTcpTest.SEQ_SIZE;
            }

            // A partial ack stays in the buffer. compact() keeps it for the next read.
            while (bufAck.remaining() >= headerSize) {
                boolean found = false;
                int     ackSeq = bufAck.getInt();
                long    diskTime = 0;
                if (args.diskWrite) {
                    diskTime = bufAck.getLong();
                }

                Iterator<OraTcpTestSeq> iter = seqList.iterator();

                while (iter.hasNext()) {
                    OraTcpTestSeq seq = iter.next();

                    // Out-of-order ACK!
                    if (seq.seq != ackSeq) {
                        client.logPrintLn("Internal Error: out-of-order ACK seq=" + ackSeq);
                        continue;
                    }

                    // Add the successfully acknowledged sequence to the statistics
                    client.addStatAcked(timeRecv, seq.msgLength, seq.delay, diskTime);
                    found = true;
                    waitingForAck = false;
                    iter.remove();
                    break;
                }

                if (!found) {
                    // An ack for a message that is not pending ends the test.
                    throw new OraTcpTestException("couldn't found SEQ=" + ackSeq);
                }
            }

            bufAck.compact();
        }
    }

    // Write a message to the server.
    void write(SelectionKey key, long timeRecv)
        throws IOException {
        SocketChannel socketChannel = (SocketChannel) key.channel();
        boolean sockBufFull = false;

        // In async mode this loops, sending messages back to back until the socket fills.
        // Otherwise it sends one message per call.
        do {
            // Send data in the send buffer
            if (buf.hasRemaining()) {
                // A partly written message is finished before a new one is built.
                if (socketChannel.write(buf) == 0) {
                    sockBufFull = true;
                }
            } else {
                if (args.delay > 0) {
                    // For mode SYNC, sending is blocked until receiving the last message. and then starting next
                    // iteration with delay.
                    // For mode ASYNC, the message is sent without blocking, but sending a next message is delayed.
                    if (needDelay) {
                        if (args.randomDelay) {
                            // If random delay option is specified (-random_delay option), the unblocked sending delay
                            // (by -delay option) will use a random number between 0 and the maximum delay time
                            // specified by -delay option.
                            delayAdded = (long) (client.rand.nextFloat() * args.delay * 1000000.0);
                        } else {
                            delayAdded = args.delay * 1000000L;
                        }
                        nextSendTime = timeRecv + delayAdded;
                        needDelay = false;
                    }

                    // Too early: return, and the still-writable key retries next round.
                    if (timeRecv < nextSendTime && !needDelay) {
                        return;
                    }
                }

                // Set the sequence number and message length
                int length;

                // Randomize the message length if random length option(-random_length) is specified.
                if (args.randomLen) {
                    // Uniform over [minLength, length] inclusive, so 100..200 gives 101 values.
                    length = client.rand.nextInt(args.length - args.minLength + 1) + args.minLength;
                } else {
                    length = args.length;
                }

                seq++;
                buf.clear();

                buf.putInt(seq);
                buf.putInt(length);

                // The trailing seq goes right after the payload.
                int nextPos = buf.position() +  length;

                if (args.payloadType == OraTcpTestArgs.PAYLOAD_RANDOM) {
                    // Writes 8 random bytes at a random offset in [0, length - 8], so each message
                    // differs.
                    if (length >= OraTcpTest.TIME_SIZE) {
                        buf.position(buf.position() + client.rand.nextInt(length - OraTcpTest.TIME_SIZE + 1));
                        buf.putLong(client.rand.nextLong());
                    }
                }

                buf.position(nextPos);
                buf.putInt(seq);
                buf.flip();

                // Send data
                OraTcpTestSeq seqInfo = new OraTcpTestSeq();
                seqInfo.seq       = seq;
                seqInfo.delay     = delayAdded;
                // Bytes on the wire. For example, length 1024 gives 1036.
                seqInfo.msgLength = length + OraTcpTest.TIME_SIZE + OraTcpTest.SEQ_SIZE;

                if (socketChannel.write(buf) > 0) {
                    seqList.add(seqInfo);
                    needDelay = true;
                } else {
                    // The socket buffer is full; the message is retried later.
                    seq--;
                    buf.clear();
                    buf.flip();
                    sockBufFull = true;
                    needDelay = false;
                }
            }

            if (!buf.hasRemaining()) {
                // The whole message is in the socket. setOP then switches to read outside async
                // mode.
                waitingForAck = true;
            }
        } while (!sockBufFull && args.modeASYNC && !buf.hasRemaining());
    }
}
