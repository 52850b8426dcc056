/*
 * Holds the test settings that the client serializes and sends to the server as its control
 * message: disk write, payload length and test event. The server's reply comes back as the same
 * type, and the client aborts unless its ready flag is true, reporting the message text. The
 * version field is set from the program's own version constant.
 */
import java.io.Serializable;

class OraTcpTestControl implements Serializable {
    boolean diskWrite = false;
    int length = 1024 * 1024;
    String version = OraTcpTest.VERSION;
    String testEvent = null;
    boolean ready = true;
    String message = null;

    public String displayServer(
            int recvBufSize,
            String diskWriteDesc)
    {
        String logStr = "";

        logStr = String.format("[A test was requested.]\n");
        logStr += String.format("\tMessage payload       = %s\n", OraTcpTestArgs.displayBytes(length));

        if (diskWrite) {
            logStr += String.format("\tDisk write            = YES (%s)\n", diskWriteDesc);
        } else {
            logStr += String.format("\tDisk write            = NO\n");
        }

        // A size of zero or less means no buffer size was set, so the platform default is reported
        // instead of a number.
        if (recvBufSize > 0) {
            logStr += String.format("\tSocket receive buffer = %s\n", OraTcpTestArgs.displayBytes(recvBufSize));
        } else {
            logStr += String.format("\tSocket receive buffer = (system default)\n");
        }

        logStr += String.format("\n");

        return logStr;
    }
}
