/*
 * Starts OraTcpTest as child JVMs, using the test's own java binary and class path, with the
 * temporary folder as working directory so the files they write land there. A test that needs a
 * server calls startServer first. That method picks a free port, stores it in port, launches the
 * server logging to server.log and blocks until its start line appears. client then runs a second
 * process against that port and requires exit status 0. Assertions read the client's captured
 * output, server.log and the files the server leaves in dir. stopServer kills the server after
 * every test.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each use as the README runs it: a server and a client, both child java processes started in a
 * temporary folder on 127.0.0.1 and a free port.
 */
class OraTcpTestClientServerTest {
    /**
     * A fresh folder per test serves as both processes' working directory, so oratcp.tmp and its
     * siblings appear here.
     */
    @TempDir
    Path dir;

    /**
     * The server stays null in tests that start none; stopServer checks for that.
     */
    private Process server;
    /**
     * Set by startServer, or directly by the refused-connection test.
     */
    private int port;

    /** Output and exit status of a finished child process. */
    static class Result {
        /**
         * Holds stderr merged into stdout, as launch redirects them.
         */
        String out;
        int status;
        /**
         * Wall time from just before launch until waitFor returns, so JVM startup is included.
         */
        long millis;
    }

    /**
     * The child's output and error go together into log, and the call returns without waiting.
     * Callers must wait for exit (run) or poll the file (awaitServerLog).
     */
    static Process launch(Path dir, Path log, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "OraTcpTest"));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(log.toFile()).start();
    }

    /** Runs OraTcpTest to its end in dir, within 30 seconds. */
    static Result run(Path dir, String... args) throws Exception {
        // A uniquely named log lets several runs in one test keep separate output.
        Path log = Files.createTempFile(dir, "out", ".log");
        long start = System.nanoTime();
        Process p = launch(dir, log, args);
        // Fails the test, naming the arguments, when the child has not ended within 30 seconds.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS), "still running: " + Arrays.toString(args));
        Result r = new Result();
        r.millis = (System.nanoTime() - start) / 1000000;
        r.status = p.exitValue();
        // The log is read only after exit, so it holds the complete output.
        r.out = Files.readString(log);
        return r;
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system choose a port. The socket is closed on return, so the server can
        // bind that number afterwards.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The first n bytes of a file the server wrote. */
    private byte[] head(String file, int n) throws IOException {
        // copyOf pads with zero bytes when the file is shorter than n, and truncates when it is
        // longer.
        return Arrays.copyOf(Files.readAllBytes(dir.resolve(file)), n);
    }

    private void startServer(String... options) throws Exception {
        port = freePort();
        List<String> args = new ArrayList<>(Arrays.asList("-server", "127.0.0.1", "-port=" + port));
        args.addAll(Arrays.asList(options));
        server = launch(dir, dir.resolve("server.log"), args.toArray(new String[0]));
        // Blocks until the server announces itself, so a client started next finds it listening.
        awaitServerLog("OraTcpTest server started.");
    }

    /** The server log once it holds text, which the server may print after the client ends. */
    private String awaitServerLog(String text) throws Exception {
        // Polls every 100 ms, up to 100 times (about 10 seconds). The file is reread each pass
        // because the server is still appending.
        for (int i = 0; i < 100 && !serverLog().contains(text); i++) {
            Thread.sleep(100);
        }
        // On failure, the whole log becomes the assertion message.
        assertTrue(serverLog().contains(text), serverLog());
        return serverLog();
    }

    private String serverLog() throws IOException {
        return Files.readString(dir.resolve("server.log"));
    }

    /** Runs a client against the server and expects it to end with status 0. */
    private String client(String... options) throws Exception {
        // The address comes first as the positional argument, then the port of the running server.
        List<String> args = new ArrayList<>(Arrays.asList("127.0.0.1", "-port=" + port));
        args.addAll(Arrays.asList(options));
        Result r = run(dir, args.toArray(new String[0]));
        assertEquals(0, r.status, r.out);
        return r.out;
    }

    private static double number(String out, String label) {
        // Quoting makes the dots in labels such as "Avg. throughput" match literally; the group
        // captures the first number after " = ".
        Matcher m = Pattern.compile(Pattern.quote(label) + " = ([0-9.]+)").matcher(out);
        assertTrue(m.find(), label + " missing in:\n" + out);
        return Double.parseDouble(m.group(1));
    }

    private static int count(String out, String text) {
        // A limit of -1 keeps trailing empty pieces, so pieces minus one counts every occurrence.
        // For example, "a|b|" split on "|" gives 3 pieces, hence 2.
        return out.split(Pattern.quote(text), -1).length - 1;
    }

    @AfterEach
    void stopServer() throws Exception {
        if (server != null) {
            // Waits up to 10 seconds for the killed server to exit before the next test runs.
            server.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void helpListsServerAndClientOptions() throws Exception {
        Result r = run(dir, "-help");
        assertEquals(0, r.status);
        assertTrue(r.out.contains("[OraTcpTest server]") && r.out.contains("[OraTcpTest client]"), r.out);
        assertTrue(r.out.contains("-num_conn=<number>") && r.out.contains("-freq=<time>/<time>"), r.out);
    }

    @Test
    void syncClientReportsThroughputAndLatency() throws Exception {
        startServer();
        String out = client("-duration=2s", "-interval=1s", "-length=64k");
        assertTrue(out.contains("Transport mode         = SYNC"), out);
        assertTrue(out.contains("Throughput                 Latency"), out);
        // Each interval line carries a time stamp in parentheses, then throughput in Mbytes/s and
        // latency in ms.
        assertTrue(Pattern.compile("\\(\\d\\d:\\d\\d:\\d\\d\\) +[0-9.]+ Mbytes/s +[0-9.]+ ms").matcher(out).find(), out);
        assertTrue(number(out, "Avg. throughput") > 0);
        assertTrue(number(out, "Avg. latency") > 0);
        // The server may write its summary after the client has exited, hence the wait.
        String log = awaitServerLog("The test terminated.");
        // The server log uses tab-indented lines joined by "\n", and with no -sockbuf it reports
        // the system default.
        assertTrue(log.contains("[A test was requested.]\n\tMessage payload       = 64 kbytes\n"
                                + "\tDisk write            = NO\n\tSocket receive buffer = (system default)"), log);
    }

    @Test
    void asyncClientReportsThroughputOnly() throws Exception {
        startServer();
        // -interval=0 suppresses per-interval lines, leaving only the summary; ASYNC output
        // mentions no latency at all.
        String out = client("-mode=ASYNC", "-duration=1s", "-interval=0", "-length=64k");
        assertTrue(out.contains("Transport mode         = ASYNC"), out);
        assertTrue(number(out, "Avg. throughput") > 0);
        assertFalse(out.contains("latency"), out);
    }

    @Test
    void rttSendsEmptyMessagesAndReportsLatencyOnly() throws Exception {
        startServer();
        String out = client("-rtt", "-duration=1s", "-interval=0");
        assertTrue(out.contains("Message payload        = 0 bytes"), out);
        assertTrue(number(out, "Avg. latency") > 0);
        assertFalse(out.contains("throughput") || out.contains("disk-write"), out);
        awaitServerLog("Message payload       = 0 bytes");
    }

    @Test
    void diskWriteShowsWriteTimeInRttMode() throws Exception {
        startServer();
        String out = client("-rtt", "-write", "-duration=1s", "-interval=0");
        // In RTT mode with -write, the summary adds the disk-write time in parentheses after the
        // average latency.
        assertTrue(Pattern.compile("Avg. latency = [0-9.]+ ms \\(disk-write [0-9.]+ ms\\)").matcher(out).find(), out);
        awaitServerLog("Disk write            = YES (oratcp.tmp)");
        assertTrue(Files.exists(dir.resolve("oratcp.tmp")));
    }

    @Test
    void concurrentConnectionsWriteToTheirOwnFiles() throws Exception {
        startServer();
        // The second connection's server file gets the suffix ".1"; both names must show up in the
        // server log.
        String out = client("-num_conn=2", "-write", "-length=64k", "-duration=2s", "-interval=0");
        assertTrue(number(out, "Avg. aggregate throughput") > 0);
        awaitServerLog("Disk write            = YES (oratcp.tmp)\n");
        awaitServerLog("Disk write            = YES (oratcp.tmp.1)\n");
        assertTrue(Files.exists(dir.resolve("oratcp.tmp.1")));
    }

    @Test
    void messageShapingOptionsSlowTheSender() throws Exception {
        startServer();
        String out = client("-length=2k", "-random_length", "-delay=50", "-random_delay",
                            "-duration=1s", "-interval=0");
        // The random length ranges from 512 bytes up to -length, and the random delay from 0 up to
        // -delay.
        assertTrue(out.contains("Message payload        = 512 bytes ~ 2 kbytes"), out);
        assertTrue(out.contains("Delay between messages = 0 ~ 50 ms"), out);
        // Without a delay 2 kbyte messages move at tens of Mbytes/s on loopback.
        assertTrue(number(out, "Avg. throughput") < 1.0, out);
        awaitServerLog("Message payload       = 2 kbytes");
    }

    @Test
    void payloadContentReachesTheServerFile() throws Exception {
        startServer();
        byte[] zero = new byte[1200];
        // 12k at 1200 bytes per message is about ten messages. The RANDOM run next writes the same
        // file name, so its check sees only the rewritten start of the file.
        client("-payload=ZERO", "-write", "-length=1200", "-duration=12k", "-interval=0");
        assertArrayEquals(zero, head("oratcp.tmp", 1200));

        client("-payload=RANDOM", "-write", "-length=1200", "-duration=12k", "-interval=0");
        assertFalse(Arrays.equals(zero, head("oratcp.tmp", 1200)));

        // 12 bytes × 100 = 1200 bytes, and no -length is given, so the message payload takes the
        // file's size.
        byte[] pay = "HELLOPAYLOAD".repeat(100).getBytes(StandardCharsets.US_ASCII);
        Files.write(dir.resolve("pay.txt"), pay);
        String out = client("-payload=pay.txt", "-write", "-num_conn=2", "-duration=24k", "-interval=0");
        assertTrue(out.contains("Message payload        = 1200 bytes"), out);
        assertTrue(out.contains("Payload content type   = FILE (pay.txt)"), out);
        // Every connection carries the whole file.
        for (String file : new String[] {"oratcp.tmp", "oratcp.tmp.1"}) {
            assertArrayEquals(pay, head(file, pay.length), file);
        }
    }

    @Test
    void testLengthByTimeOrBytesWithIntervalLines() throws Exception {
        startServer();
        // Called through run rather than client to get the elapsed time as well.
        Result r = run(dir, "127.0.0.1", "-port=" + port, "-duration=3s", "-interval=1s", "-length=1k");
        assertTrue(r.out.contains("Test duration          = 3 seconds"), r.out);
        assertTrue(r.out.contains("Statistics interval    = 1 second\n"), r.out);
        int lines = count(r.out, " Mbytes/s ");
        // 3 seconds with a 1-second interval yields 2 or 3 lines, depending on whether the last
        // interval is printed.
        assertTrue(lines >= 2 && lines <= 3, r.out);
        // A time-limited run cannot end before its 3 seconds; startup only adds to it.
        assertTrue(r.millis >= 3000, "ended after " + r.millis + " ms");

        // A byte-limited run ends after 64k / 1k = 64 messages and prints "Test finished.".
        String out = client("-duration=64k", "-interval=0", "-length=1k");
        assertTrue(out.contains("Test duration          = 64 kbytes"), out);
        assertTrue(out.contains("Test finished."), out);
    }

    @Test
    void freqRepeatsTheTest() throws Exception {
        startServer();
        // 2s/2s means one run every 2 seconds for 2 seconds, i.e. two 1-second runs, each with its
        // own ready line, summary and server request.
        String out = client("-freq=2s/2s", "-duration=1s", "-interval=0", "-length=1k");
        assertTrue(out.contains("Test frequency         = runs every 2 seconds for 2 seconds"), out);
        assertEquals(2, count(out, "The server is ready."), out);
        assertEquals(2, count(out, "Avg. throughput"), out);
        assertEquals(2, count(serverLog(), "[A test was requested.]"), serverLog());
    }

    @Test
    void timeoutEndsTestWhenServerDoesNotAnswer() throws Exception {
        startServer();
        // With -test=timeout and -timeout=1s, the client must stop on the network timeout long
        // before the 20-second duration. It still exits 0 and reports throughput as Unknown.
        Result r = run(dir, "127.0.0.1", "-port=" + port, "-test=timeout", "-timeout=1s",
                       "-duration=20s", "-interval=0", "-length=1k");
        assertEquals(0, r.status, r.out);
        assertTrue(r.out.contains("Network timeout expired. (timeout = 1 seconds)."), r.out);
        assertTrue(r.out.contains("Avg. throughput = Unknown"), r.out);
        assertTrue(r.millis < 15000, "ended after " + r.millis + " ms");
    }

    @Test
    void outputFileTakesTheReport() throws Exception {
        startServer();
        Path file = dir.resolve("out.txt");
        String out = client("-output=" + file, "-duration=64k", "-interval=0", "-length=1k");
        // With -output, the report goes to the file and the request banner no longer reaches
        // stdout.
        assertFalse(out.contains("[Requesting a test]"), out);
        String report = Files.readString(file);
        assertTrue(report.contains("[Requesting a test]") && report.contains("Avg. throughput"), report);
    }

    @Test
    void sockbufSetsClientSendAndServerReceiveBuffers() throws Exception {
        startServer("-sockbuf=64k");
        String out = client("-sockbuf=64k", "-duration=64k", "-interval=0", "-length=1k");
        // The two assertions match two differently aligned lines in the client output.
        assertTrue(out.contains("Socket send buffer     = 64 kbytes"), out);
        assertTrue(out.contains("Socket send buffer = 64 kbytes"), out);
        awaitServerLog("Socket receive buffer = 64 kbytes");
    }

    @Test
    void clientReportsRefusedConnection() throws Exception {
        // A fresh free port with no listener: the client must still exit 0 and report the refused
        // connection in its output.
        port = freePort();
        String out = client("-duration=1s");
        assertTrue(out.contains("I/O error: Connection refused"), out);
    }
}
