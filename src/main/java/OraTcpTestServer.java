/*
 * Binds a listening socket and then loops, accepting connections and handing each to a newly
 * started OraTcpTestServerThread. Each thread gets the server file, the socket buffer size and a
 * connection id. The list of started threads exists so that getConnID can pick an id that no live
 * thread holds, dropping finished threads as it scans. The accept loop has no normal exit and ends
 * only when accept throws, which prints the error and returns.
 */
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class  OraTcpTestServer {
    private OraTcpTestArgs serverArgs;           // Arguments of OraTcpTestServer
    private ServerSocketChannel serverSock;      // Server socket.
    private List<OraTcpTestServerThread> threadList; // A list of OraTcpTestServerThread

    // Call the accept() and Start a new thread for the accepted connection.
    void start(OraTcpTestArgs args) {
        serverArgs = args;
        threadList = new ArrayList<OraTcpTestServerThread>();

        // Setup socket
        try {
            // Failure to bind ends the process with status 1 before any accept.
            listen();
            System.out.print("OraTcpTest server started.\n\n");
        } catch (IOException e) {
            System.out.println("Failed to listen a socket : " + e.getMessage());
            System.exit(1);
        }

        try {
            do {
                SocketChannel conn = serverSock.accept();
                OraTcpTestServerThread ot = new OraTcpTestServerThread();
                ot.conn        = conn;
                ot.serverFile  = serverArgs.serverFile;
                ot.sockBufSize = serverArgs.bufSize;
                // The id is picked before the new thread joins the list, so it is checked only
                // against the earlier threads.
                ot.connID      = getConnID();
                ot.start();
                threadList.add(ot);
            } while (true);
        } catch (IOException e) {
            System.out.println("Error: " + e.getMessage());
        }
    }

    // Listen a socket for client connection
    private void listen()
        throws IOException {
        serverSock = ServerSocketChannel.open();
        serverSock.socket().setReuseAddress(true);

        // With no host name the port is bound on the wildcard address, so every local interface
        // accepts connections.
        if (serverArgs.serverHostName == null) {
            serverSock.socket().bind(new InetSocketAddress(serverArgs.serverPort));
        } else {
            serverSock.socket().bind(new InetSocketAddress(serverArgs.serverHostName, serverArgs.serverPort));
        }
    }

    // Assign an connection id for a new connection.
    // The id is unique among the live connection threads.
    private int getConnID() {
        int id = 0;

        if (this.threadList == null) {
            return id;
        }

        // The scan restarts after each collision because the list is not ordered by id. With live
        // ids 1 and 0 in that order, the first pass bumps 0 to 1, the second bumps 1 to 2, and the
        // third pass finds no match and returns 2.
        while (true) {
            boolean collision = false;
            Iterator<OraTcpTestServerThread> iter = threadList.iterator();

            while (iter.hasNext()) {
                OraTcpTestServerThread conn = iter.next();

                if (conn.isAlive()) {
                    if (id == conn.connID) {
                        collision = true;
                        id++;
                        break;
                    }
                } else {
                    iter.remove();
                }
            }

            if (collision == false) {
                return id;
            }
        }
    }
}
