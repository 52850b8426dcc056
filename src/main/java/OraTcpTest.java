/**
 * Entry point. The parsed arguments choose server or client mode. The constants are the message
 * field sizes in bytes.
 */
public class OraTcpTest {
    final static String VERSION = "1.0";
    final static int MIN_ALLOC = 4 * 1024;   // The minimum allocation block size
    final static int SEQ_SIZE  = 4;          // The size of the sequence number field in message.
    final static int LEN_SIZE  = 4;          // The size of the message length field in message.
    final static int TIME_SIZE = 8;          // The size of the timestamp field in message.

    public static void main(String[] argv) {
        OraTcpTestArgs args = new OraTcpTestArgs();

        // Parse the arguments.
        args.parseArgs(argv);

        if (!args.isValidArgs(argv)) {
            System.out.println("Error: Wrong arguments. Use -help for help.");
            System.exit(1);
        }

        // Adjust the arguments
        args.adjustArgs();

        // Check server port
        if (args.serverPort == 0) {
            // Port 0 means -port was not given, and both server and client need an explicit port.
            System.out.print(String.format("Error: OraTcpTest requires %s=<server port number> option.\n",
                                           "-port"));
            System.out.print("Use -help for help.\n");
            System.exit(1);
        }

        // Start server and client
        if (args.serverMode) {
            new OraTcpTestServer().start(args);
        } else {
            new OraTcpTestClient().start(args);
        }

    }
}
