/*
 * Runs the program in a child JVM through ChildProcesses.runTool and checks its exit code, stdout,
 * stderr and log file. Help must exit 0 with the usage on stdout. A wrong command line or an
 * unreachable device must exit 1, with an ERROR line on stderr and, for a wrong command line, the
 * usage on stdout.
 */
package biz.brarorex.pcng;

import static biz.brarorex.pcng.ChildProcesses.runTool;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import biz.brarorex.pcng.ChildProcesses.Run;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class CommandLineTest {
    private static final String USAGE = "usage: sharp-configuration-tool.exe [options] <deviceName> <deviceIP>";

    @Test
    void helpPrintsUsage() throws Exception {
        Run run = runTool("-h");
        assertEquals(0, run.exitCode());
        assertTrue(run.out().contains(USAGE), run.out());
        assertEquals("", run.err());
    }

    @ParameterizedTest
    @CsvSource({
        "'Lib 10.0.0.1 pc.example 9192 admin', Incorrect number of arguments",
        "'Lib 10.0.0.1 localhost 9192 admin pw', serverIP must not be a localhost loopback"})
    void wrongCommandLinePrintsErrorAndUsage(String args, String error) throws Exception {
        // Each CSV first column is one string split on spaces: the first row gives five arguments,
        // one too few, and the second gives six with localhost as the server address.
        Run run = runTool(args.split(" "));
        assertEquals(1, run.exitCode());
        assertTrue(run.err().startsWith("ERROR: " + error), run.err());
        assertTrue(run.out().contains(USAGE), run.out());
    }

    @Test
    void unreachableDeviceIsReportedAndLogged() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port that nothing should be
        // listening on when the tool connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Run run = runTool("Lib", "localhost:" + port, "pc.example", "9192", "admin", "pw");
        String error = "ERROR: Could not find login URL at: https://localhost:" + port
                + "/login.html - Could not access device web UI.[error-code:4]";
        assertEquals(1, run.exitCode());
        assertTrue(run.err().contains(error), run.err());
        assertFalse((run.out() + run.err()).contains("SLF4J"), run.err());
        // The log must hold the start message, the error, stack frames from the program's own
        // package and the html dump, not just the error line.
        assertTrue(run.log().contains("UI: Starting device configuration") && run.log().contains(error)
                && run.log().contains("\tat biz.brarorex.pcng.") && run.log().contains("<html>"), run.log());
    }
}
