package biz.brarorex.pcng;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the program as its users do, its main class in a child JVM (main calls System.exit), and
 * the device stand-in of stubs/ beside it.
 */
final class ChildProcesses {
    /**
     * Path.of keeps the separator right on every platform; JAVA runs the child on the same JDK as
     * this test JVM.
     */
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * Relative to this JVM's working directory, and the same file the child writes in its own
     * working directory, target/classes.
     */
    private static final Path LOG = Path.of("target/classes/sharp-configuration-tool.log");

    /** One run of the program: its exit code, stdout, stderr and the file log it wrote. */
    record Run(int exitCode, String out, String err, String log) {}

    /** Runs the program from target/classes, two levels below the root, as the README does. */
    static Run runTool(String... args) throws Exception {
        // Uses this JVM's class path, so the child sees the compiled classes and every test
        // dependency.
        List<String> command = new ArrayList<>(List.of(JAVA, "-cp", System.getProperty("java.class.path"),
                SharpConfigurationTool.class.getName()));
        command.addAll(List.of(args));
        Path out = Files.createTempFile("tool", ".out");
        Path err = Files.createTempFile("tool", ".err");
        // Removed first so a log from an earlier run is never read; if none is written, log is "".
        Files.deleteIfExists(LOG);
        // Output goes to files rather than pipes, so the child cannot stall on a full pipe that
        // nobody reads.
        Process process = new ProcessBuilder(command).directory(new File("target/classes"))
                .redirectOutput(out.toFile()).redirectError(err.toFile()).start();
        // Fails before exitValue, which would throw while the child is still alive.
        assertTrue(process.waitFor(3, TimeUnit.MINUTES), "The program did not finish");
        return new Run(process.exitValue(), Files.readString(out), Files.readString(err),
                Files.exists(LOG) ? Files.readString(LOG) : "");
    }

    /** The device stand-in, listening on a free port of this machine. */
    static final class Device implements AutoCloseable {
        final String address;
        private final Process process;
        /**
         * Appended on the reader thread and read on the test thread, hence the synchronized
         * StringBuffer.
         */
        private final StringBuffer records = new StringBuffer();
        private final Thread reader;

        Device(String... options) throws IOException {
            List<String> command = new ArrayList<>(List.of(JAVA, "stubs/DeviceStub.java"));
            command.addAll(List.of(options));
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()));
            address = lines.readLine().replaceAll(".*https://(\\S+).*", "$1");
            reader = new Thread(() -> lines.lines().forEach(line -> records.append(line).append('\n')));
            reader.start();
        }

        /** Stops the stand-in and returns the lines it printed after its first. */
        String records() throws InterruptedException {
            // destroy ends the stream, which ends lines(); join then waits until every printed
            // line is appended.
            process.destroy();
            reader.join();
            return records.toString();
        }

        @Override
        public void close() {
            process.destroy();
        }
    }
}
