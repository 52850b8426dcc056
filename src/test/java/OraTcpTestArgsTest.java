/*
 * Tests parse option lists through a fresh OraTcpTestArgs and read its public fields, then check
 * the static displayBytes and displayTime helpers. They also drive isValidArgs with refused and
 * accepted argument lists while System.out is captured for each case and restored afterwards. The
 * last test runs the whole program as a child process through OraTcpTestClientServerTest.run. It
 * requires exit status 1 and the printed error for arguments that fail during parsing or
 * validation.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The option rules the client and server rest on: units, display of sizes and times, the
 * cross-checks of isValidArgs and the exit on a rejected argument.
 */
class OraTcpTestArgsTest {
    /**
     * JUnit injects a fresh directory per test; only the exit test uses it, as the child's working
     * folder and log location.
     */
    @TempDir
    Path dir;

    /**
     * Each call builds a new object, so no value carries over between cases.
     */
    private static OraTcpTestArgs parse(String... argv) {
        OraTcpTestArgs args = new OraTcpTestArgs();
        args.parseArgs(argv);
        return args;
    }

    @Test
    void optionsTakeTheirUnits() {
        // The leading "h" fills the server address that client mode requires, as the refused case
        // without it shows.
        OraTcpTestArgs a = parse("h", "-port=5", "-length=2M", "-sockbuf=64k", "-duration=2m",
                                 "-interval=90", "-timeout=1h", "-freq=1h/24h");
        // Byte units are powers of 1024, so 2M = 2 × 1048576 = 2097152 and 64k = 65536. Time units
        // give seconds: 2m = 120, bare 90 = 90, 1h = 3600. -freq splits at "/" into freq and
        // freqUntil (24h = 86400).
        assertEquals(2097152, a.length);
        assertEquals(65536, a.bufSize);
        assertEquals(120, a.durationSec);
        // A time-valued -duration fills durationSec and leaves durationBytes at zero; a
        // byte-valued one does the reverse.
        assertEquals(0, a.durationBytes);
        assertEquals(90, a.resetStatInterval);
        assertEquals(3600, a.netTimeout);
        assertEquals(3600, a.freq);
        assertEquals(86400, a.freqUntil);

        a = parse("h", "-port=5", "-length=1G", "-duration=512k", "-interval=5s");
        assertEquals(1073741824, a.length);
        assertEquals(524288, a.durationBytes);
        assertEquals(0, a.durationSec);
        assertEquals(5, a.resetStatInterval);
        assertEquals(7, parse("-duration=7").durationSec);
        // 2G = 2147483648 is above the int range, so durationBytes must hold a long.
        assertEquals(2147483648L, parse("-duration=2G").durationBytes);
    }

    @Test
    void displayPicksTheLargestExactUnit() {
        // A larger unit is chosen only when it divides evenly. So 1536 stays in bytes, 1025 × 1024
        // stays in kbytes, and anything beyond Gbytes still counts in Gbytes; exactly 1 takes the
        // singular.
        assertEquals("0 bytes", OraTcpTestArgs.displayBytes(0));
        assertEquals("1 byte", OraTcpTestArgs.displayBytes(1));
        assertEquals("1536 bytes", OraTcpTestArgs.displayBytes(1536));
        assertEquals("1 kbyte", OraTcpTestArgs.displayBytes(1024));
        assertEquals("1025 kbytes", OraTcpTestArgs.displayBytes(1025 * 1024));
        assertEquals("2 Mbytes", OraTcpTestArgs.displayBytes(2097152));
        assertEquals("1 Gbyte", OraTcpTestArgs.displayBytes(1073741824));
        assertEquals("2048 Gbytes", OraTcpTestArgs.displayBytes(2048L << 30));

        // Times follow the same rule: 5400 s shows as 90 minutes, not 1.5 hours, and 172800 s as
        // 48 hours, since hours are the largest unit.
        assertEquals("0 seconds", OraTcpTestArgs.displayTime(0));
        assertEquals("1 second", OraTcpTestArgs.displayTime(1));
        assertEquals("90 seconds", OraTcpTestArgs.displayTime(90));
        assertEquals("2 minutes", OraTcpTestArgs.displayTime(120));
        assertEquals("90 minutes", OraTcpTestArgs.displayTime(5400));
        assertEquals("1 hour", OraTcpTestArgs.displayTime(3600));
        assertEquals("48 hours", OraTcpTestArgs.displayTime(172800));
    }

    @Test
    void crossChecksRefuseBadCombinations() {
        // In each row, the first element is the exact message expected and the rest is the argv.
        String[][] cases = {
            {"Error: -port is required.", "h"},
            {"Error: server mode does not support -write option.", "-server", "-port=5", "-write"},
            {"Error: server address is required.", "-port=5"},
            {"Error: client mode does not support -file option.", "h", "-port=5", "-file=x"},
            {"Error: invalid -length value.", "h", "-port=5", "-length=-1"},
            {"Error: -delay is out of valid range (0 ~ 1000).", "h", "-port=5", "-delay=1001"},
            {"Error: -random_length requires -length option with bigger than 512 bytes.",
             "h", "-port=5", "-length=512", "-random_length"},
            {"Error: -random_delay requires -delay option with non-zero value.", "h", "-port=5", "-random_delay"},
            {"Error: -interval can't be zero without -duration option.", "h", "-port=5", "-interval=0"},
            {"Error: invalid -duration value.", "h", "-port=5", "-duration=0"},
            {"Error: invalid -freq value.", "h", "-port=5", "-freq=2s/1s", "-duration=1s"},
            {"Error: -freq should be bigger than -duration", "h", "-port=5", "-freq=1s/2s", "-duration=2s"},
            {"Error: -freq requires -duration option.", "h", "-port=5", "-freq=1s/2s"},
            {"Error: -payload=f conflicts with -length.", "h", "-port=5", "-payload=f", "-length=1k"},
            {"Error: -num_conn=0 is not allowed.", "h", "-port=5", "-num_conn=0"},
            {"Error: RTT mode does not support -mode option.", "h", "-port=5", "-rtt", "-mode=SYNC"},
        };
        // The real stdout is restored in finally, so a failed assertion does not leave later tests
        // printing into a dropped buffer.
        PrintStream stdout = System.out;
        try {
            for (String[] c : cases) {
                String[] argv = Arrays.copyOfRange(c, 1, c.length);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // A new autoflush stream per case makes out hold only this case's output.
                System.setOut(new PrintStream(out, true));
                assertFalse(parse(argv).isValidArgs(argv), c[0]);
                // Each refusal must print exactly its one message line and nothing else.
                assertEquals(c[0] + System.lineSeparator(), out.toString(), c[0]);
            }
        } finally {
            System.setOut(stdout);
        }

        // These rows sit at the rule edges. 1k exceeds the 512-byte floor, -interval=0 is allowed
        // alongside -duration, and -freq=2m equal to -duration=2m passes where 1s/2s fails. -file
        // is accepted in server mode.
        String[][] accepted = {
            {"h", "-port=5", "-length=1k", "-random_length", "-delay=10", "-random_delay",
             "-freq=2m/24h", "-duration=2m", "-interval=0"},
            {"h", "-port=5", "-length=1k", "-payload=f"},
            {"-server", "-port=5", "-file=x", "-sockbuf=64k", "-test=timeout"},
        };
        for (String[] argv : accepted) {
            assertTrue(parse(argv).isValidArgs(argv), String.join(" ", argv));
        }
    }

    @Test
    void rejectedArgumentPrintsItsErrorAndExitsWithOne() throws Exception {
        // The 3G length exceeds the cap of 2147483643. The -num_conn row expects the specific
        // message followed by a general one.
        String[][] cases = {
            {"Error: incorrect argument [-port=abc]", "h", "-port=abc"},
            {"Error: incorrect argument [-write=yes]", "h", "-port=5", "-write=yes"},
            {"Error: Max value of -length is 2147483643.", "h", "-port=5", "-length=3G"},
            {"Error: -num_conn=0 is not allowed.\nError: Wrong arguments.", "h", "-port=5", "-num_conn=0"},
        };
        for (String[] c : cases) {
            // The child runs with dir as its working folder and must finish within 30 seconds.
            OraTcpTestClientServerTest.Result r = OraTcpTestClientServerTest.run(dir, Arrays.copyOfRange(c, 1, c.length));
            assertEquals(1, r.status, r.out);
            assertTrue(r.out.contains(c[0]), r.out);
        }
    }
}
