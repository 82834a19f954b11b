package biz.brarorex.pcng;

import static biz.brarorex.pcng.ChildProcesses.runTool;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import biz.brarorex.pcng.ChildProcesses.Device;
import biz.brarorex.pcng.ChildProcesses.Run;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** Each job run by the program against the device stand-in, checked by what the stand-in saved. */
class DeviceConfigurationTest {
    private static final String OSA3 = "https://pc.example:9192/device/sharp_osa3/";
    private static final String N2 = "https://pc.example:9192/device-web/sharp-osa-n2/";

    private static Run configure(Device device, String... options) throws Exception {
        return runTool(Stream.concat(Stream.of(options), Stream.of("R&D Floor 2", device.address, "pc.example",
                "9192", "admin", "admin")).toArray(String[]::new));
    }

    /** The first line of the records that starts with start. */
    private static String line(String records, String start) {
        return records.lines().filter(l -> l.startsWith(start)).findFirst()
                .orElseThrow(() -> new AssertionError("No '" + start + "' in:\n" + records));
    }

    private static void assertApp(String records, int slot, String name, String url, String icon) {
        String app = line(records, "APP slot=" + slot + ":");
        assertTrue(app.contains("{element1=" + name + ", element2=" + url + ", element3=30, element5=on")
                && app.endsWith(", icon=" + icon + "}"), app);
    }

    @ParameterizedTest
    @ValueSource(strings = {"3", "4", "5", "5.5", "6"})
    void configuresEachGeneration(String osa) throws Exception {
        // Only OSA 6 is driven with -n.
        boolean n2 = osa.equals("6");
        try (Device device = new Device("--osa", osa)) {
            Run run = configure(device, (n2 ? "-n -s -p -o" : "-s -p -o").split(" "));
            String records = device.records();
            assertEquals(0, run.exitCode(), run.err());
            assertTrue(run.out().endsWith("UI: Configuration complete\nUI: The device is rebooting\n"), run.out());

            String endpoints = n2 ? N2 : OSA3;
            // Versions compare as strings: "3" and "4" sort before "5" and expect the older page
            // name, while "5", "5.5" and "6" expect the newer one.
            assertTrue(line(records, osa.compareTo("5") < 0 ? "SAVED /app_osa_account.html" : "SAVED /osa_app_account.html")
                    .contains("ggt_textbox(5)=PaperCut Authentication, ggt_textbox(6)=" + endpoints + (n2 ? "index" : "ui/")
                    + ", ggt_textbox(7)=" + endpoints + "soap?name=R%26D+Floor+2, ggt_textbox(8)=30"), records);
            assertApp(records, 0, "PaperCut Scanning", endpoints + (n2 ? "scan-app" : "ui/scanApp.jsp"), "scan-app.png (77 bytes)");
            assertApp(records, 1, "Print Release", endpoints + (n2 ? "print-release-app" : "ui/printReleaseApp.jsp"),
                    "print-release-app.png (77 bytes)");
            assertApp(records, 2, "PaperCut Home", endpoints + (n2 ? "home-app" : "ui/homeApp.jsp"), "home-app.png (77 bytes)");

            // The expected tail before the reboot differs by generation. OSA 3 saves no card
            // setting. OSA 4 saves its card reader page. OSA 5, 5.5 and 6 save account.html, and
            // 5.5 and 6 are then followed by a LOGOUT and a new LOGIN.
            String icCard = Map.of("3", "",
                    "4", "SAVED /account_card_type_reader_setting.html: {ggt_checkbox(5)=off}\n",
                    "5", "SAVED /account.html: {ggt_checkbox(92)=off}\n",
                    "5.5", "SAVED /account.html: {ggt_select(1)=1, ggt_select(90)=3, ggt_checkbox(92)=off}\nLOGOUT\nLOGIN\n",
                    "6", "SAVED /account.html: {ggt_select(1)=1, ggt_select(90)=3, ggt_checkbox(92)=off}\nLOGOUT\nLOGIN\n").get(osa);
            assertTrue(records.endsWith(icCard + "REBOOT\nLOGOUT\n"), records);
            // By string order "5.5" and "6" pass and "5" does not. Those two runs must start with
            // a login, then the special entry save, whose proid differs between them.
            if (osa.compareTo("5.5") >= 0) {
                assertTrue(records.startsWith("LOGIN\nSAVED /sysmgt_special_entry.html?proid=" + (n2 ? "00028" : "00001")
                        + ": {jsonform-0-elt-grp1.set1=0}\n"), records);
            }
        }
    }

    /**
     * With --sfp the web service URL gains "sfp&", and the first app is Print Release instead of
     * Scanning.
     */
    @ParameterizedTest
    @CsvSource({
        "-n, soap?name=R%26D+Floor+2, PaperCut Scanning, scan-app",
        "-n --sfp, soap?sfp&name=R%26D+Floor+2, Print Release, print-release-app"})
    void n2OnOsa5(String options, String webService, String firstApp, String firstEndpoint) throws Exception {
        try (Device device = new Device("--osa", "5")) {
            Run run = configure(device, (options + " -s -p -o").split(" "));
            String records = device.records();
            assertEquals(0, run.exitCode(), run.err());
            assertTrue(line(records, "SAVED /osa_app_account.html").contains("ggt_select(61)=1, ggt_checkbox(44)=off, "
                    + "ggt_select(62)=1, ggt_textbox(5)=PaperCut Authentication, ggt_textbox(6)=" + N2 + "index, "
                    + "ggt_textbox(7)=" + N2 + webService + ","), records);
            assertTrue(line(records, "APP slot=0:").contains("{element1=" + firstApp + ", element2=" + N2 + firstEndpoint
                    + ", element3=30, element5=on, ggt_select(14)=1, ggt_checkbox(6)=off, ggt_select(15)=1"), records);
            // The --sfp run installs one app fewer: 2 APP lines instead of 3.
            assertEquals(options.contains("--sfp") ? 2 : 3, records.lines().filter(l -> l.startsWith("APP")).count());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"4", "5"})
    void secondRunReplacesOnlyItsOwnApps(String osa) throws Exception {
        // --apps fills slots 0 and 2 before the first run, so that run installs into the free
        // slots 1, 3 and 4. The second run must delete only those three and reinstall into the
        // same slots, leaving 0 and 2 untouched.
        try (Device device = new Device("--osa", osa, "--apps")) {
            assertEquals(0, configure(device, "-s", "-p", "-o").exitCode());
            Run second = configure(device, "-s", "-p", "-o");
            String records = device.records();
            assertEquals(0, second.exitCode(), second.err());
            List<String> changes = records.lines().filter(l -> l.startsWith("APP") || l.startsWith("DELETED"))
                    .map(l -> l.substring(0, l.indexOf(':'))).collect(Collectors.toList());
            assertEquals(List.of("APP slot=1", "APP slot=3", "APP slot=4", "DELETED slot=1", "DELETED slot=3",
                    "DELETED slot=4", "APP slot=1", "APP slot=3", "APP slot=4"), changes, records);
        }
    }

    @Test
    void customIconsAreUploadedAndAMissingOneIsReported() throws Exception {
        Path dir = Files.createTempDirectory("icons");
        byte[] png = Files.readAllBytes(Path.of("icons/scan-app.png"));
        Files.write(dir.resolve("my-scan.png"), png);
        // Arrays.copyOf pads the copy with zeros to 100 bytes, so its recorded size differs from
        // the 77 bytes of the bundled icon.
        Files.write(dir.resolve("my-release.png"), Arrays.copyOf(png, 100));
        String missing = dir.resolve("missing.png").toString();
        try (Device device = new Device("--osa", "3")) {
            Run run = configure(device, "-s", "-p", "-o", "--scan-icon", dir.resolve("my-scan.png").toString(),
                    "--print-release-icon", dir.resolve("my-release.png").toString(), "--home-icon", missing);
            String records = device.records();
            assertEquals(0, run.exitCode(), run.err());
            assertTrue(line(records, "APP slot=0:").endsWith("icon=my-scan.png (77 bytes)}"), records);
            assertTrue(line(records, "APP slot=1:").endsWith("icon=my-release.png (100 bytes)}"), records);
            // A missing icon still installs the app, with an empty file name and 0 bytes. The run
            // exits 0, and the error appears only on stderr.
            assertTrue(line(records, "APP slot=2:").endsWith("icon= (0 bytes)}"), records);
            assertTrue(run.err().contains("ERROR: Installing app {PaperCut Home} Unable to find file " + missing), run.err());
        }
    }

    @ParameterizedTest
    @CsvSource({
        "--error, '', 5",
        "--password other, '', 6",
        "--osa 3, -n, 7",
        "--osa none, '', 8",
        "--osa 6, '', 11",
        "--busy, '', 5000"})
    void errorsAreReportedWithTheirCodeAndAnHtmlDump(String device, String options, int code) throws Exception {
        try (Device stub = new Device(device.split(" "))) {
            // trim drops the leading space when the option column is empty, leaving just "-s".
            Run run = configure(stub, (options + " -s").trim().split(" "));
            assertEquals(1, run.exitCode());
            assertTrue(run.err().startsWith("ERROR: ") && run.err().contains("[error-code:" + code + "]"), run.err());
            assertTrue(run.log().contains("DEBUG: Writing html dump to logs.") && run.log().contains("<html>"), run.log());
        }
    }
}
