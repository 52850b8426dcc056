/*
 * Receives a test stream on one accepted socket channel and acknowledges each message. run picks a
 * per-connection file name and recreates the file. handShake then reads the client's serialized
 * control object, checks its version, sizes the header, payload and acknowledgement buffers, and
 * replies with a serialized object whose ready flag decides whether test runs. test loops reading
 * a header (sequence number and payload length), then the payload followed by a trailing copy of
 * the sequence number, optionally forces the memory-mapped file, and sends an acknowledgement.
 * conn, file, control and the buffers are shared fields that handShake must set before test uses
 * them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;

//
// The class is instantiated on the server side to create
// a socket thread for reading mock log file records from the peer mock client
// 

class OraTcpTestServerThread extends Thread {

    private int sizeHead;
    private int sizeAck;

    SocketChannel conn;
    
    String serverFile;
    private File file;
    private FileChannel fileChannel;
    private MappedByteBuffer  mappedBuf;
    
    private ByteBuffer buf;
    private ByteBuffer bufHead;
    private ByteBuffer bufAck;

    private OraTcpTestControl control;
    int connID=0;
    private int sizeMaxPayload;
    int sockBufSize;

    public void run() 
    {
	try {
	    
	    // A connID of 0 keeps the plain name; for example, connection 3 with serverFile "x" writes
	    // to "x.3", so concurrent connections never share one file.
	    if (connID != 0) {
		serverFile += "." + connID;
	    }
	    createFile();

	  // handShake returns false on a version mismatch or an allocation failure, after the reply
	  // has already told the client why, so the thread only closes up.
	  if (handShake()) {
	    if (control.testEvent != null && control.testEvent.equalsIgnoreCase(OraTcpTestArgs.ARG_TEST_EVENT_TIMEOUT)) {
	      // Simulate timeout
	      Thread.sleep(OraTcpTestArgs.ARG_TEST_EVENT_TIMEOUT_MSEC);
	    } else {
	      test();
	      System.out.print("The test terminated. The socket receive buffer was " 
			       + OraTcpTestArgs.displayBytes(conn.socket().getReceiveBufferSize()) + ".\n\n");
	    }
	  }
	    
	} catch (IOException e) {
	    System.out.println("Error: "+ e.getMessage());
	} catch (ClassNotFoundException e) {
	    System.out.println("Internal Error"+ e.getMessage());
	} catch (InterruptedException e) {
	} finally {
	    // Runs on every exit path, including the timeout event, so the socket and any mapping
	    // channel opened in handShake are released.
	    try {
		if (conn != null) {
		    conn.close();
		}
		if (fileChannel != null) {
		    fileChannel.close();
		}
	    } catch (IOException ie) {
		System.out.println("Error: "+ ie.getMessage());
	    }
	}
    }

    private void createFile()
    {
      try { 
	file = new File(serverFile);
	// Deleting first discards old contents; mapping one byte READ_WRITE recreates the file, and
	// the channel is closed because handShake reopens it only when disk writes are requested.
	file.delete();
	
	fileChannel = (new RandomAccessFile(file, "rw")).getChannel();
	mappedBuf = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0, 1);
	mappedBuf.load();
	mappedBuf = null;
	fileChannel.close();
	
      } catch (IOException e) {
	System.out.println("Failed to open or create file: "+  serverFile);
	System.out.println("Error:"+ e.getMessage());
	// A file error ends the whole JVM, not just this connection thread.
	System.exit(1);
      }
    }
    
    // This method validates the client's test control parameters; Creates network buffers.
    private boolean handShake() 
	throws IOException, ClassNotFoundException
    {
	OraTcpTestControl sc = new OraTcpTestControl();
	
	conn.socket().setReuseAddress(true);
	conn.socket().setTcpNoDelay(true);
	
	ByteBuffer msgBuf = ByteBuffer.allocate(OraTcpTest.MIN_ALLOC);
	msgBuf.clear();
	
	// Read request.
	conn.read(msgBuf);
	
	// Deserialize client request
	msgBuf.flip();
	// Relies on the whole serialized request arriving in the single read above and fitting in
	// MIN_ALLOC bytes.
	byte buffer[] = new byte[msgBuf.remaining()];
	msgBuf.get(buffer);
	ByteArrayInputStream in = new ByteArrayInputStream(buffer);
	ObjectInputStream ois = new ObjectInputStream(in) {
		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc)
		    throws IOException, ClassNotFoundException
		{
		    // Only the control class, its nested classes, java.lang types and arrays may be
		    // resolved; anything else raises InvalidClassException, which reaches run as an
		    // IOException.
		    String name = desc.getName();
		    String controlName = OraTcpTestControl.class.getName();
		    if (!name.equals(controlName) && !name.startsWith(controlName + "$")
			&& !name.startsWith("java.lang.") && !name.startsWith("[")) {
			throw new InvalidClassException(name, "Unexpected class in control message");
		    }
		    return super.resolveClass(desc);
		}
	    };
	control = (OraTcpTestControl)ois.readObject();
	
	if (!control.version.equals(OraTcpTest.VERSION)) {
	    System.out.print("Client version " + control.version
			     + " doesn't match with server version " + OraTcpTest.VERSION + ".");
	    
	    // sc is a new control object, and only the failures below clear its ready flag.
	    sc.ready = false;
	    sc.message = "Client version mismatch. Server version = " + OraTcpTest.VERSION;
	}
	
	if (sc.ready) {
	    sizeHead = OraTcpTest.SEQ_SIZE + OraTcpTest.LEN_SIZE;
	    // Sized for the largest payload the client declared plus the sequence number that trails
	    // every message.
	    sizeMaxPayload = control.length + OraTcpTest.SEQ_SIZE;
	    // Room for the echoed sequence number and, with disk writes, the nanosecond force time.
	    sizeAck = OraTcpTest.SEQ_SIZE + OraTcpTest.TIME_SIZE;
	    
	    if (sockBufSize > 0) {
		conn.socket().setReceiveBufferSize(sockBufSize);
		// The OS may round or cap the requested size, so the effective value is read back,
		// reported and kept.
		if (sockBufSize != conn.socket().getReceiveBufferSize()){
		    System.out.print("Warning: The receive socket buffer size was automatically set to " 
				     + OraTcpTestArgs.displayBytes(conn.socket().getReceiveBufferSize()) + ".\n\n");
		}
		sockBufSize = conn.socket().getReceiveBufferSize();
	    }
	    
	    try { 
		bufHead = ByteBuffer.allocate(sizeHead);
		bufHead.clear();
		
		bufAck = ByteBuffer.allocate(sizeAck);
		bufAck.clear();
		
		if (control.diskWrite) {
		    fileChannel = (new RandomAccessFile(file, "rw")).getChannel();
		    // With disk writes, payloads are read straight into the mapped file region, so force
		    // in test flushes exactly the received bytes.
		    mappedBuf = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0, sizeMaxPayload);
		    mappedBuf.load();
		    buf = mappedBuf;
		} else {
		    buf = ByteBuffer.allocate(sizeMaxPayload);
		}
		
		buf.clear();
		
	    } catch (OutOfMemoryError e) {
		System.out.print("Can't allocate " + sizeMaxPayload + " bytes memory.\n");
		sc.ready = false;
		sc.message = "Not enough memory at server. Please try again with smaller -length option.";
	    }
	}
	
	if (sc.ready) {
	    System.out.print(control.displayServer(sockBufSize, serverFile));
	}
	
	// Serialize the reply control object to send to the client.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeObject(sc);
	
	// The request buffer is reused, so the serialized reply must also fit in MIN_ALLOC bytes or
	// put throws.
	msgBuf.clear();
        msgBuf.put(out.toByteArray());
	
	// Write to network.
        msgBuf.flip();
        // A channel write may send only part of the buffer, so it repeats until everything is
        // sent.
        while (msgBuf.hasRemaining()) {
	    conn.write(msgBuf);
        }
	
	return sc.ready;
    }
    
    // This method receives the data transmitted from Client to Server. 
    private void test()
    {
	try { 
	
	    while (true) {
		
		int receivedSize = 0;
		int len = 0;
		long diskWriteDiff = 0;
		
		bufHead.clear();
		// Reads until the fixed-size header is complete; a negative count means the client closed,
		// and the check after the loop then ends the test.
		while (receivedSize < sizeHead) {
		    if ((len = conn.read(bufHead)) < 0) {
			break;
		    } else receivedSize +=len;
		}
		if (len < 0) return;
		
		// Receive all the data sent by client to local buffer.
		bufHead.flip();
		int msgNo = bufHead.getInt();
		int payloadSize = bufHead.getInt();
		
		// A payload above the negotiated length would not fit in buf, so the process exits.
		if (payloadSize > control.length) {
		    System.out.println("Error: internal error. Too big payload size ("
				       + payloadSize + ")");
		    System.exit(1);
		}
		
		int sizeToRead = payloadSize + OraTcpTest.SEQ_SIZE;
		
		receivedSize = 0;
		buf.clear();
		// Limiting buf keeps the reads from consuming bytes of the next message's header.
		buf.limit(sizeToRead);
		
		while (receivedSize < sizeToRead) {
		    if ((len = conn.read(buf)) < 0) {
			break;
		    } else {
			receivedSize += len;
		    }
		}
		
		if (len < 0) return;
		
		buf.flip();
		if (buf.remaining() != sizeToRead) {
		    System.out.println("Error: internal error. Wrong message size ("
				       + buf.remaining() + ")");
		    System.exit(1);
		}
		
		// The sequence number starts right after the payload; for example, with payloadSize 100 it
		// is read from position 100 and must equal the header's msgNo.
		buf.position(payloadSize);
		
		if (msgNo != buf.getInt()) {
		    System.out.println("Error: invalid message.");
		    System.exit(1);
		}
		
		//
		// Do write to disk if user has enabled this option
		//
		if (control.diskWrite) {
		    long start = System.nanoTime();
		    mappedBuf.force();
		    diskWriteDiff = System.nanoTime() - start;
		}
		
		// Instead of echoing back the full buffer, just send an acknowledgement.
		// This still keeps tcp packets in both the directions.
		bufAck.clear();
		bufAck.putInt(msgNo);
		
		// Without disk writes only the sequence number is sent, so the acknowledgement is shorter
		// than sizeAck.
		if (control.diskWrite) {
		    bufAck.putLong(diskWriteDiff);
		}
		
		bufAck.flip();
		while (bufAck.hasRemaining()) {
		    conn.write(bufAck);
		}
	    }
	} catch (IOException e) {
	}
    }
}
