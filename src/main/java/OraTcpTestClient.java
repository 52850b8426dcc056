import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.UnresolvedAddressException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;

/**
 * Runs the client. Each pass opens numConn connections, runs one test over a single selector and
 * prints statistics. Passes repeat every freq seconds while freqUntil allows.
 */
class OraTcpTestClient {

    // Arguments of the client.
    private OraTcpTestArgs args; 
    private OraTcpTestClientConn[] connList; // A list of connections

    private long ackedTimestamp;             // The timestamp at the last message was acknowledged.
    private long statIntervalTimestamp;      // The timestamp at the last interval statistics was reset.
    private int maxMsgSize;                  // The maximum message size in bytes.
    private OraTcpTestStat stat;             // The statistics for each interval
    private OraTcpTestStat statGlobal;        // The cumulative statistics of all intervals.
    private FileWriter outputFile;

    // Whether the test is finished or not.
    private boolean isFinished() {
        // durationSec takes precedence over durationBytes. With neither positive, the test ends
        // only on network timeout or error. Time is in nanoseconds, so 10 s is 10,000,000,000.
        if (args.durationSec > 0) {
            if ((ackedTimestamp - statGlobal.startTimestamp) >= args.durationSec * 1000000000L) {
                return true;
            } else {
                return false;
            }
        } else if (args.durationBytes > 0) {
            if (statGlobal.bytesSent >= args.durationBytes) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    // PRNG for generating load profile
    Random rand;
    ByteBuffer payload;

    // Run the client.
    void start(OraTcpTestArgs args) {
        long testStartTime = System.nanoTime();
        long testCurrentTime;

        this.args = args;

        // Open the output file and load the payload file (payload type FILE).
        try {
            if (this.args.outputFile != null) {
                outputFile = new FileWriter(this.args.outputFile, true);
            }

            if (this.args.payloadType == OraTcpTestArgs.PAYLOAD_FILE) {
                // A FILE payload is read once. Its size replaces -length, so every message
                // carries the whole file.
                FileChannel fcInput = new FileInputStream(this.args.payloadFile).getChannel();

                // The 1 GiB cap (1,073,741,824) keeps the size within the int cast below.
                if (fcInput.size() > 1024L * 1024 * 1024) {
                    System.out.println("Error: input file size must be less than 1 Gbyte.");
                    System.exit(1);
                }

                this.args.length = (int)fcInput.size();
                payload = ByteBuffer.allocate(this.args.length);
                fcInput.read(payload);
                fcInput.close();
            }
        } catch (IOException e) {
            System.out.println("Error: " + e.getMessage());
            System.exit(1);
        }

        // The maximum message size = [message payload(message length)] + [timestamp] + [sequence number]
        maxMsgSize = this.args.length + OraTcpTest.TIME_SIZE + OraTcpTest.SEQ_SIZE;

        // Print the client parameters
        logPrint(this.args.displayClient(this.args.bufSize));

        // Seed the random number generator.
        rand = new Random();
        rand.setSeed(System.nanoTime());

        // Each pass starts with fresh statistics and connections. Everything is cleared at the end
        // of the pass for the next one.
        do {
            long intervalStartTime = System.nanoTime();
            try {
                // Initialize the statistics.
                stat       = new OraTcpTestStat();
                statGlobal = new OraTcpTestStat();

                // Create connections
                connList = new OraTcpTestClientConn[this.args.numConn];

                for (int i = 0; i < this.args.numConn; i++) {
                    connList[i] = new OraTcpTestClientConn();
                    connList[i].args        = this.args;
                    // maxMsgSize covers the whole message. For example, length 1024 gives 1036
                    // bytes.
                    connList[i].maxMsgSize  = maxMsgSize;
                    connList[i].client      = this;

                    // connect() throws on failure and leaves later entries null, which is why the
                    // disconnect loop checks for null.
                    connList[i].connect();
                }

                // Make the timestamp of header of each interval.
                SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                String s = String.format("(%s) The server is ready.\n", df.format(new Date()));

                // The column headings follow what displayStat prints per interval: latency only
                // for RTT, throughput only for async, otherwise both.
                if (this.args.resetStatInterval > 0) {
                    if (this.args.modeRTT) {
                        s += String.format("%34s\n", "Latency");
                    } else if (this.args.modeASYNC) {
                        s += String.format("%34s\n", "Throughput");
                    } else {
                        s += String.format("%34s%24s\n", "Throughput", "Latency");
                    }
                }

                logPrint(s);

                test();
            } catch (ClassNotFoundException e) {
                logPrintLn("Internal Error: " + e.getMessage());
            } catch (UnknownHostException e) {
                logPrintLn("Unknown host: " + this.args.serverHostName);
            } catch (UnresolvedAddressException e) {
                logPrintLn("Unresolved address: " + this.args.serverHostName);
            } catch (IOException e) {
                logPrintLn("I/O error: " + e.getMessage());
            } catch (OraTcpTestException e) {
                logPrintLn("Error: " + e.getMessage());
            } 

            // Disconnect (connections after a failed connect were never created)
            for (int i = 0; i < this.args.numConn; i++) {
                if (connList[i] != null) {
                    connList[i].finishTest();
                }
            }

            logFlush();

            // Free
            stat       = null;
            statGlobal = null;

            // Free
            ackedTimestamp        = 0;
            statIntervalTimestamp = 0;

            // Free
            connList = null;

            // Continue the test to the end-time specified by a user using -freq_until option.
            testCurrentTime = System.nanoTime();
            // Whole seconds since the first pass; integer division truncates.
            long testElapsed = (testCurrentTime - testStartTime) / 1000000000L;

            // freqUntil 0 runs a single pass. Otherwise a pass starts at most every freq seconds.
            // For example, with freq 60, a pass of 15 s sleeps 45 s. A pass of 59.9 s counts as 59
            // and sleeps 1 s.
            if (args.freqUntil != 0 && testElapsed <= args.freqUntil) {
                long intervalTime = (testCurrentTime - intervalStartTime) / 1000000000L;

                // Wait before next test if the interval time is smaller than the specified interval.
                if (intervalTime < args.freq) {
                    try {
                        Thread.sleep((args.freq - intervalTime) * 1000);
                    } catch (InterruptedException e) {
                        logPrintLn("Error: " + e.getMessage());
                    }
                }
            } else {
                break;
            }
        } while (true);

        // Close an output file.
        if (outputFile != null) {
            try {
                outputFile.flush();
                outputFile.close();
            } catch (IOException e) {
                System.out.println("Error: Can't write to output file. " + e.getMessage());
            }
        }
    }

    // Add a acknowledged sequence to the statistics.
    void addStatAcked(long timeRecv, int length, long startTime, long diskTime) {
        // Called once per acknowledged message. ackedTimestamp drives the duration check in
        // isFinished.
        ackedTimestamp = timeRecv;
        stat.addStat(timeRecv, length, startTime, diskTime); // The statistics for this interval
        statGlobal.addStat(timeRecv, length, startTime, diskTime); // The cumulative statistics

        if (args.resetStatInterval > 0) {
            // Print the interval statistics
            if ((timeRecv - statIntervalTimestamp) >= args.resetStatInterval * 1000000000L) {
                // Once resetStatInterval seconds have passed since the interval start, print and
                // reset the interval statistics.
                boolean showThroughput = !args.modeRTT;
                boolean showLatency    = !args.modeASYNC;
                boolean showDiskTime   = args.modeRTT && args.diskWrite;
                logPrint(stat.displayStat(showThroughput, showLatency));

                stat.resetStat(showDiskTime);

                // Advance by whole intervals so boundaries stay on the original grid. For example,
                // with a 5 s interval and 12 s elapsed, the boundary moves by 10 s.
                while ((timeRecv - statIntervalTimestamp) >= args.resetStatInterval * 1000000000L) {
                    statIntervalTimestamp += args.resetStatInterval * 1000000000L;
                }
            }
        }
    }

    // Output as a log file.
    void logPrint(String s) {
        // Uses the console when there is no file, and also echoes to the console if a file write
        // fails.
        if (outputFile == null) {
            System.out.print(s);
        } else {
            try {
                outputFile.write(s);
            } catch (IOException e) {
                System.out.println("Error: Can't write to output file. " + e.getMessage());
                System.out.print(s);
            }
        }
    }

    // Output a line as a log file.
    void logPrintLn(String s) {
        logPrint(s + "\n");
    }

    // Run test
    private void test() throws IOException, OraTcpTestException {
        // Runs one measurement. It registers every connection on one selector and loops until
        // isFinished, then prints the final statistics. The selector is closed in finally, even on
        // error.
        Selector   selector     = null;

        try {
            selector = Selector.open();

            for (int i = 0; i < args.numConn; i++) {
                // Initialize connections for test
                connList[i].initTest(selector);
            }

            // Initialize message timestamp for statistics
            statIntervalTimestamp = System.nanoTime();
            // Both timestamps start together, so the first interval and the duration are measured
            // from registration.
            ackedTimestamp        = statIntervalTimestamp;

            // Initialize the statistics.
            boolean showDiskTime = args.modeRTT && args.diskWrite;
            stat.initStat(showDiskTime);
            stat.numConn = args.numConn;
            statGlobal.initStat(showDiskTime);
            statGlobal.numConn = args.numConn;

            while (!isFinished()) {
                for (int i = 0; i < args.numConn; i++) {
                    // Outside async mode, interest alternates between write and read, so it is
                    // refreshed every round.
                    connList[i].setOP();
                }

                int numKeys = 0;

                if (args.netTimeout > 0) {
                    // netTimeout is in seconds, but select takes milliseconds.
                    numKeys = selector.select(1000 * args.netTimeout);
                } else {
                    numKeys = selector.select();
                }

                // No ready key within the timeout ends the loop early. The final statistics are
                // still printed.
                if (numKeys == 0) {
                    logPrint("Network timeout expired. (timeout = " + args.netTimeout + " seconds).\n");
                    break;
                }

                Iterator<SelectionKey> i = selector.selectedKeys().iterator();
                // One timestamp per round is shared by every write in it for delay scheduling.
                long timeRecv = System.nanoTime();

                while (i.hasNext()) {
                    SelectionKey key = i.next();
                    OraTcpTestClientConn conn = (OraTcpTestClientConn) key.attachment();

                    // Read wins when both are ready. The write waits for the next round.
                    if (key.isReadable()) {
                        conn.read(key);
                    } else {
                        if (key.isWritable()) {
                            conn.write(key, timeRecv);
                        }
                    }

                    // Selected keys must be removed by hand, or the next select reports them
                    // again.
                    i.remove();
                }
            }

            // Get the socket send buffer size
            long bufSize = 0;

            logPrint(String.format("(%s) Test finished.\n",
                                   new SimpleDateFormat("HH:mm:ss").format(new Date())));

            for (int i = 0; i < args.numConn; i++) {
                // Send buffer sizes are summed over all connections for the final report.
                bufSize += connList[i].conn.socket().getSendBufferSize();
            }

            // Print the final statistics
            boolean showThroughput = !args.modeRTT;
            boolean showLatencyNote = args.modeRTT;
            boolean showLatency    = !args.modeASYNC;
            logPrint(statGlobal.displayFinalStat(showThroughput, showLatency, showLatencyNote, bufSize));
        } finally {
            if (selector != null) {
                selector.close();
            }
        }
    }

    /**
     * Flushed after each pass, so the file is current before the sleep between passes.
     */
    private void logFlush() {
        if (outputFile != null) {
            try {
                outputFile.flush();
            } catch (IOException e) {
                System.out.println("Error: Can't write to output file. " + e.getMessage());
            }
        }
    }
}
