/*
 * Copies the parsed command line into final fields once, filling in default icon paths and
 * resolving the SFP and scan flags, so the configuration steps read settings without touching the
 * parser. It must be built after parseCommandLine has succeeded, since every value is read from
 * the handler in the constructor and none is re-read later.
 */
package biz.brarorex.pcng;

public class ConfigurationOptions {

    /**
     * Relative paths, which are resolved against the process working directory when the file is
     * opened. Each is used only when its matching icon option was not given.
     */
    private static final String DEFAULT_SCAN_ICON_PATH    = "../../icons/scan-app.png";
    private static final String DEFAULT_RELEASE_ICON_PATH = "../../icons/print-release-app.png";
    private static final String DEFAULT_HOME_ICON_PATH    = "../../icons/home-app.png";

    private final String  deviceName;
    private final String  deviceHostNameOrIp;
    private final String  serverHostNameOrIp;
    private final String  serverPort;
    private final String  adminAccountName;
    private final String  adminAccountPassword;
    private final boolean enableN2Browser;
    private final boolean installPrintRelease;
    private final boolean installScan;
    private final boolean installHome;
    private final String  scanIconPath;
    private final String  releaseIconPath;
    private final String  homeIconPath;
    private final boolean configureAsSFP;

    public ConfigurationOptions(CommandLineHandler commandLine) {
        this.deviceName            = commandLine.getDeviceName();
        this.deviceHostNameOrIp    = commandLine.getDeviceHostNameOrIp();
        this.serverHostNameOrIp    = commandLine.getServerHostNameOrIp();
        this.serverPort            = commandLine.getServerPort();
        this.adminAccountName      = commandLine.getAdminAccountName();
        this.adminAccountPassword  = commandLine.getAdminAccountPassword();
        this.installPrintRelease   = commandLine.shouldInstallReleaseApp();
        // SFP overrides the scan flag. "-s --sfp" gives installScan false while configureAsSFP is
        // true, and -s without --sfp gives true.
        this.installScan           = commandLine.shouldInstallScanApp() && !commandLine.isSFP();
        this.installHome           = commandLine.shouldInstallHomeApp();
        // An empty Optional becomes the default, so leaving out --scan-icon yields
        // "../../icons/scan-app.png". The release and home paths work the same way.
        this.scanIconPath          = commandLine.customScanAppIconPath().orElse(DEFAULT_SCAN_ICON_PATH);
        this.releaseIconPath       = commandLine.customReleaseAppIconPath().orElse(DEFAULT_RELEASE_ICON_PATH);
        this.homeIconPath          = commandLine.customHomeAppIconPath().orElse(DEFAULT_HOME_ICON_PATH);
        this.enableN2Browser       = commandLine.isN2Mode();
        this.configureAsSFP        = commandLine.isSFP();
    }

    public String getDeviceName() {
        return deviceName;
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

    public boolean isEnableN2Browser() {
        return enableN2Browser;
    }

    public boolean isInstallPrintRelease() {
        return installPrintRelease;
    }

    public boolean isInstallScan() {
        return installScan;
    }

    public boolean isInstallHome() {
        return installHome;
    }

    public String getScanIconPath() {
        return scanIconPath;
    }

    public String getReleaseIconPath() {
        return releaseIconPath;
    }

    public String getHomeIconPath() {
        return homeIconPath;
    }
    public boolean isConfigureAsSFP() { return configureAsSFP; }
}
