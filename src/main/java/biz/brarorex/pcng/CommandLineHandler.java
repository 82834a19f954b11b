/*
 * Parses the process arguments with Apache Commons CLI into flags, optional icon paths and six
 * positional values, then exposes them through getters for the configuration code.
 * parseCommandLine must run first, because every flag and icon query reads the stored CommandLine
 * and the positional getters stay null until parsing succeeds. When help is requested, parsing
 * stops before the positional checks, so those getters stay null. Otherwise a wrong argument count
 * or a loopback server address raises ParseException. printUsage renders help from the same
 * Options set, with a syntax line, a header and an argument footer.
 */
package biz.brarorex.pcng;

import java.util.List;
import java.util.Optional;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CommandLineHandler {

    /**
     * Count of positional values required once options are removed: device name, device host,
     * server host, server port, admin user and admin password, read back in that order.
     */
    private static final int ARG_LENGTH = 6;

    /**
     * The short names are what hasOption is queried with. The icon options have only long names,
     * so their constants hold the long names themselves.
     */
    private static final String RELEASE_OPT = "p";
    private static final String RELEASE_ICON_OPT = "print-release-icon";
    private static final String SCAN_OPT = "s";
    private static final String SCAN_ICON_OPT = "scan-icon";
    private static final String HOME_OPT = "o";
    private static final String HOME_ICON_OPT = "home-icon";
    private static final String N2_OPT = "n";
    private static final String HELP_OPT = "h";
    private static final String SFP_OPT  = "sfp";
    /**
     * Filled once in the constructor and shared by parsing and printUsage, so both work from the
     * same option definitions.
     */
    private Options options = new Options();

    /**
     * Null until parseCommandLine succeeds, and every flag and icon-path query dereferences it.
     */
    private CommandLine commandLine;
    private String deviceName;
    private String deviceHostNameOrIp;
    private String serverHostNameOrIp;
    private String serverPort;
    private String adminAccountName;
    private String adminAccountPassword;

    /**
     * Registers flags that take no value and three icon options that each take one value. Options
     * added with a null short name match only their long form, for example --scan-icon path.png.
     */
    CommandLineHandler() {
        //add the various command line options
        options.addOption(RELEASE_OPT, "print-release", false, "Configure the PaperCut Print Release app icon on the device.");
        options.addOption(null, RELEASE_ICON_OPT, true, "Path to custom Print Release app icon.");
        options.addOption(SCAN_OPT, "scan", false, "Configure the PaperCut Scan app icon on the device.");
        options.addOption(null, SCAN_ICON_OPT, true, "Path to custom Scan app icon.");
        options.addOption(HOME_OPT, "home", false, "Configure the PaperCut Home app icon on the device.");
        options.addOption(null, HOME_ICON_OPT, true, "Path to custom Home app icon.");
        options.addOption(N2_OPT, "enable-n2", false, "Configure the device to connect to PaperCut using its N2 browser.");
        options.addOption(HELP_OPT, "help", false, "Displays usage.");
        options.addOption(null, SFP_OPT, false, "Flag to configure as an SFP device.");
    }

    public void parseCommandLine(String[] args) throws ParseException {
        CommandLineParser parser = new DefaultParser();
        commandLine = parser.parse(options, args);
        // getArgList holds the leftover positional values in their original order, after all
        // recognised options and their values are consumed.
        List<String> arguments = commandLine.getArgList();
        // Help short-circuits before the count check, so "-h" alone parses without the six
        // positional values.
        if( isHelpRequested() ) {
            return;
        }
        // Exactly six are required, so five or seven both fail. The exception message is what
        // printUsage later prints after "ERROR: ".
        if (arguments.size() != ARG_LENGTH) {
            throw new ParseException("Incorrect number of arguments");
        }
        deviceName = arguments.get(0);
        deviceHostNameOrIp = arguments.get(1);
        serverHostNameOrIp = arguments.get(2);
        serverPort = arguments.get(3);
        adminAccountName = arguments.get(4);
        adminAccountPassword = arguments.get(5);
        // Only these two literal spellings are rejected, and equals compares them
        // case-sensitively.
        if (serverHostNameOrIp.equals("localhost") || serverHostNameOrIp.equals("127.0.0.1")) {
            throw new ParseException("serverIP must not be a localhost loopback");
        }
    }

    public boolean isHelpRequested() {
        return commandLine.hasOption(HELP_OPT);
    }

    public boolean shouldInstallScanApp() {
        return commandLine.hasOption(SCAN_OPT);
    }

    /**
     * Returns the value given after --scan-icon, or empty when the option is absent.
     * ConfigurationOptions substitutes a default path for the empty case, and the release and home
     * variants below follow the same pattern.
     */
    public Optional<String> customScanAppIconPath() {
        return commandLine.hasOption(SCAN_ICON_OPT)
                ? Optional.of(commandLine.getOptionValue(SCAN_ICON_OPT))
                : Optional.empty();
    }

    public boolean shouldInstallReleaseApp() {
        return commandLine.hasOption(RELEASE_OPT);
    }

    public Optional<String> customReleaseAppIconPath() {
        return commandLine.hasOption(RELEASE_ICON_OPT)
                ? Optional.of(commandLine.getOptionValue(RELEASE_ICON_OPT))
                : Optional.empty();
    }

    public boolean shouldInstallHomeApp() {
        return commandLine.hasOption(HOME_OPT);
    }

    public Optional<String> customHomeAppIconPath() {
        return commandLine.hasOption(HOME_ICON_OPT)
                ? Optional.of(commandLine.getOptionValue(HOME_ICON_OPT))
                : Optional.empty();
    }

    public boolean isN2Mode() {
        return commandLine.hasOption(N2_OPT);
    }

    /**
     * True when --sfp is given. ConfigurationOptions uses it to turn the scan app off even when -s
     * is also present.
     */
    public boolean isSFP() {
        return commandLine.hasOption(SFP_OPT);
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public String getDeviceHostNameOrIp() {
        return deviceHostNameOrIp;
    }

    public String getServerHostNameOrIp() {
        return serverHostNameOrIp;
    }

    public String getServerPort() {
        return serverPort;
    }

    public String getAdminAccountName() {
        return adminAccountName;
    }

    public String getAdminAccountPassword() {
        return adminAccountPassword;
    }


    /**
     * When errMsg is not null it goes to standard error before the help text. A null errMsg gives
     * plain usage, as on a help request.
     */
    public void printUsage( String errMsg ) {
        final String cmdSyntax = "sharp-configuration-tool.exe [options] <deviceName> <deviceIP> <serverIP> <serverPort> <adminUser> <adminPass>\n";
        final String header    = "A tool which installs PaperCut apps on a a Sharp device.\n\nOptions:";
        final String footer    = "\nArguments:\n"
            + " deviceName    The friendly name the device will appear with on the PaperCut Server\n"
            + " deviceIP      The IP address / hostname of the device\n"
            + " serverIP      The IP address / hostname of the PaperCut Server\n"
            + " serverPort    The port to connect the PaperCut Server (must be SSL)\n"
            + "                   default PaperCut SSL port: 9192\n"
            + " adminUser     The device's admin username\n"
            + " adminPass     The device's admin password\n\n"
            + " eg. sharp-configuration-tool.exe \"Library Sharp\" 10.100.44.99 10.100.22.127 9192 admin 12345678";

        HelpFormatter formatter = new HelpFormatter();
        // Widens the help output to 180 columns so the long syntax line and option descriptions
        // wrap later than with the formatter's default width.
        formatter.setWidth(180);
        if ( errMsg!=null ) {
            System.err.println( "ERROR: " + errMsg );
        }
        formatter.printHelp( cmdSyntax, header, options, footer );
    }
}
