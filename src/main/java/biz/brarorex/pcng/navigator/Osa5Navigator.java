package biz.brarorex.pcng.navigator;

import biz.brarorex.pcng.ConfigurableHtmlUnitDriver;
import biz.brarorex.pcng.ConfigurationOptions;
import biz.brarorex.pcng.application.ApplicationLogger;
import biz.brarorex.pcng.navigator.util.ApplicationListItem;

/**
 * Navigator for OSA 5.0 devices.
 */
public class Osa5Navigator extends AbstractBrowserNavigator {
    // URL for ic card settings page.
    // e.g. http://192.168.1.23/account.html
    private static final String IC_CARD_SETTINGS_PAGE = "/account.html";

    // URL for accounting setup page.
    // e.g. http://192.168.1.23/osa_app_account.html
    private static final String ACCOUNTING_SETUP_PAGE = "/osa_app_account.html";

    // Base URL for setting up an application. The appId is appended to this base for
    // each application slot.
    // e.g. http://192.168.1.23/osa_app_std_entry.html?appid=0
    private static final String APP_BASE_PAGE = "/osa_app_std_entry.html?appid=";

    // URL to the application list page which shows the status of applications
    // e.g. http://192.168.1.23/osa_app_std.html
    private static final String APP_LIST_PAGE = "/osa_app_std.html";

    // N2.0 endpoints
    public static final String SCAN_ENDPOINT_N2 = "/device-web/sharp-osa-n2/scan-app";
    /**
     * These N2 paths are repeated in ApplicationType's endpoint lists. Change both together, or
     * installed apps stop being recognised.
     */
    public static final String RELEASE_ENDPOINT_N2 = "/device-web/sharp-osa-n2/print-release-app";
    public static final String HOME_ENDPOINT_N2 = "/device-web/sharp-osa-n2/home-app";
    private static final String SERVER_UI_ENDPOINT_N2 = "/device-web/sharp-osa-n2/index";
    private static final String SERVER_WEBSERVICE_ENDPOINT_N2 = "/device-web/sharp-osa-n2/soap";

    /**
     * Package-private constructor.
     * 
     * @param applicationLogger
     *            Logger to log status messages to.
     * @param browser
     *            The browser used to drive the navigation
     * @param options
     *            Configuration options.
     */
    Osa5Navigator(final ApplicationLogger applicationLogger,
            final ConfigurableHtmlUnitDriver browser,
            final ConfigurationOptions options) {
        super(applicationLogger, browser, options);
    }

    /**
     * @see AbstractBrowserNavigator#getAccountingSetupPage()
     */
    @Override
    protected String getAccountingSetupPage() {
        return ACCOUNTING_SETUP_PAGE;
    }

    /**
     * @see AbstractBrowserNavigator#getAppBasePage()
     */
    @Override
    protected String getAppBasePage() {
        return APP_BASE_PAGE;
    }

    /**
     * @see AbstractBrowserNavigator#getAppListPage()
     */
    @Override
    protected String getAppListPage() {
        return APP_LIST_PAGE;
    }

    /**
     * OSA 5.0 supports IC Card settings.
     * 
     * @return true
     */
    @Override
    protected boolean supportsIcCard() {
        return true;
    }

    /**
     * Enables 'Set Authentication Server (Server 1)'.
     */
    @Override
    protected void enableAuthenticationServer1() {

        // Passing true ticks the box.
        browser.findInvisibleCheckboxByNameAndToggle("Enabling 'Set Authentication Server (Server 1)'",
                "ggt_checkbox(2)", "ggtChkId2", true);
    }

    /**
     * Enables 'Use Custom Icon'.
     */
    @Override
    protected void enableCustomIcon() {
        browser.findInvisibleCheckboxByIdAndToggle("Enabling 'Use Custom Icon'", "element5", "ggtChkId5", true);
    }

    /**
     * Select the browser, extended platform and data size settings for the app.
     */
    @Override
    protected void selectSettingsForApp() {
        // Select the browser. There are two versions, depending on if
        // N2.0 is enabled on the device
        if (options.isEnableN2Browser()) {
            // Value "1" is 'HTML Browser n2.0' and "0" is 'HTML Browser 3.5'. The same
            // isEnableN2Browser flag also picks the N2 endpoints below, so the browser and the
            // endpoints stay matched.
            browser.makeSelectBoxSelection("Setting 'Browser' to 'HTML Browser n2.0'", "ggt_select(14)", "1");
        } else {
            browser.makeSelectBoxSelection("Setting 'Browser' to 'HTML Browser 3.5'", "ggt_select(14)", "0");
        }
        // The app page uses elements 14, 6 and 15. The authentication page below sets the same
        // three settings through elements 61, 44 and 62.
        browser.findInvisibleCheckboxByNameAndToggle("Disabling 'Extended Platform'", "ggt_checkbox(6)", "ggtChkId6",
                false);
        browser.makeSelectBoxSelection("Setting 'Data Size' to 'Wide-SVGA'", "ggt_select(15)", "1");
    }

    /**
     * Select the browser, extended platform and data size settings for authentication.
     */
    @Override
    protected void selectSettingsForAuthentication() {
        if (options.isEnableN2Browser()) {
            browser.makeSelectBoxSelection("Setting 'Browser' to 'HTML Browser n2.0'", "ggt_select(61)", "1");
        } else {
            browser.makeSelectBoxSelection("Setting 'Browser' to 'HTML Browser 3.5'", "ggt_select(61)", "0");
        }
        browser.findInvisibleCheckboxByNameAndToggle("Disabling 'Extended Platform'", "ggt_checkbox(44)", "ggtChkId44",
                false);
        browser.makeSelectBoxSelection("Setting 'Data Size' to 'Wide-SVGA'", "ggt_select(62)", "1");
    }

    /**
     * Select the app using the correct Element number
     */
    @Override
    protected void selectAppFromApplicationList(final ApplicationListItem app) {
        // The element id comes from ApplicationListItem, e.g. "element1_3" for the option "3,1".
        browser.toggleInvisibleCheckboxById("Selecting app in slot " + app.getApplicationSlot(), app.getElementId(),
                true);
    }

    /**
     * @see AbstractBrowserNavigator#getScanAppEndpoint()
     */
    @Override
    protected String getScanAppEndpoint() {

        // Each endpoint getter uses the N2 path only when isEnableN2Browser is set; otherwise it
        // falls back to the superclass. The flag must not change between the settings step and the
        // endpoint lookups, or they will disagree.
        return options.isEnableN2Browser() ? SCAN_ENDPOINT_N2 : super.getScanAppEndpoint();
    }

    /**
     * @see AbstractBrowserNavigator#getPrintReleaseAppEndpoint()
     */
    @Override
    protected String getPrintReleaseAppEndpoint() {
        return options.isEnableN2Browser() ? RELEASE_ENDPOINT_N2 : super.getPrintReleaseAppEndpoint();
    }

    /**
     * @see AbstractBrowserNavigator#getHomeAppEndpoint()
     */
    @Override
    protected String getHomeAppEndpoint() {
        return options.isEnableN2Browser() ? HOME_ENDPOINT_N2 : super.getHomeAppEndpoint();
    }

    /**
     * @see AbstractBrowserNavigator#getServerUiEndpoint()
     */
    @Override
    protected String getServerUiEndpoint() {
        return options.isEnableN2Browser() ? SERVER_UI_ENDPOINT_N2 : super.getServerUiEndpoint();
    }

    /**
     * @see AbstractBrowserNavigator#getServerWebServiceEndpoint()
     */
    @Override
    protected String getServerWebServiceEndpoint() {
        // Without N2, the superclass decides the whole endpoint, including any SFP handling.
        if (!options.isEnableN2Browser()) {
            return super.getServerWebServiceEndpoint();
        }

        String endpoint = SERVER_WEBSERVICE_ENDPOINT_N2;

        // The result always ends in "name=" with no value, so whatever is appended becomes the
        // name parameter. For example, SFP gives "/device-web/sharp-osa-n2/soap?sfp&name=".
        if (options.isConfigureAsSFP()) {
            endpoint += "?sfp&name=";
        } else {
            endpoint += "?name=";
        }

        return endpoint;
    }

    /**
     * Disable IC Card authentication.
     */
    @Override
    protected void disableIcCardImpl() {
        // On OSA 5.0 this only unticks the IC card box. There are no authentication selects and no
        // re-login, unlike OSA 5.5.
        final String accountURL = BrowserNavigatorUtils.toUrlForDevice(options, IC_CARD_SETTINGS_PAGE);
        browser.loadPage(accountURL);

        browser.findInvisibleCheckboxByNameAndToggle("Disabling 'Use IC Card for Authentication'", "ggt_checkbox(92)",
                "ggtChkId92", false);

        BrowserNavigatorUtils.clickSubmitButton(browser);
    }

}
