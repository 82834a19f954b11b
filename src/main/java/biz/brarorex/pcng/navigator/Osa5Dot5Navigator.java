package biz.brarorex.pcng.navigator;

import biz.brarorex.pcng.ConfigurableHtmlUnitDriver;
import biz.brarorex.pcng.ConfigurationOptions;
import biz.brarorex.pcng.application.ApplicationLogger;

import org.openqa.selenium.By;

/**
 * Navigator for OSA 5.5. It keeps the OSA 5.0 app and endpoint behaviour, but changes how IC card
 * and authentication server 1 are set, and adds a browser display step at setup.
 */
public class Osa5Dot5Navigator extends Osa5Navigator {
    // URL for ic card settings page.
    // e.g. http://192.168.4.100/account.html
    private static final String IC_CARD_SETTINGS_PAGE = "/account.html";

    // URL for display setting of "http://" URI
    // e.g. http://192.168.4.100/sysmgt_special_entry.html?proid=00001
    private static final String SHOW_BROWSER_SETTING_URL = "/sysmgt_special_entry.html?proid=00001";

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
    Osa5Dot5Navigator(final ApplicationLogger applicationLogger,
            final ConfigurableHtmlUnitDriver browser, final ConfigurationOptions options) {
        super(applicationLogger, browser, options);
    }

    /**
     * Setup only enables the browser display setting. Osa6Navigator overrides
     * enableShowBrowserSetting, so this same step uses the OSA 6 page there.
     */
    @Override
    public void performSetupConfiguration() {
        // Perform initial configuration of device once log-in and app setup is complete.
        enableShowBrowserSetting();
    }

    /**
     * Disable IC Card authentication.
     */
    @Override
    protected void disableIcCardImpl() {
        final String accountURL = BrowserNavigatorUtils.toUrlForDevice(options, IC_CARD_SETTINGS_PAGE);
        browser.loadPage(accountURL);

        applicationLogger.ui("Setting 'User Authentication' to 'Sharp OSA'");
        browser.makeSelectBoxSelection("Enabling 'User Authentication'", "ggt_select(1)", "1");
        browser.makeSelectBoxSelection("Setting 'Authentication Server Settings' to 'Sharp OSA'", "ggt_select(90)", "3");
        // Refresh the page as enabling the select changes the elements present
        browser.updatePage();

        // This checkbox exists only after the refresh above, so the two selects and updatePage
        // must run first.
        browser.findInvisibleCheckboxByNameAndToggle("Disabling 'Use IC Card for Authentication'", "ggt_checkbox(92)",
                "ggtChkId92", false);
        BrowserNavigatorUtils.clickSubmitButton(browser);

        // After submitting, the device may land on a page whose URL contains
        // "account_chg_server_reboot". In that case the navigator logs out and back in before any
        // further steps.
        final String resultURL = browser.getCurrentUrl();
        if (resultURL.contains("account_chg_server_reboot")) {
            applicationLogger.ui("Re-logging into device after changing authentication settings");
            logout();
            login();
        }
    }

    /**
     * Enables "Display Setting for Sharp OSA Browser"
     */
    protected void enableShowBrowserSetting() {
        final String settingsUrl = BrowserNavigatorUtils.toUrlForDevice(options, SHOW_BROWSER_SETTING_URL);
        applicationLogger.ui("Enabling 'Display Setting for Sharp OSA Browser'");
        browser.loadPage(settingsUrl);
        // Click "Display"
        browser.clickElement("Clicking 'Display'", By.cssSelector("label[for='jsonform-0-elt-grp1.set1_0']"));
        BrowserNavigatorUtils.clickSubmitButton(browser);
    }

    @Override
    protected void enableAuthenticationServer1() {
        // OSA 5.0 ticks a checkbox for this; here it is a select box set to value "1".
        browser.makeSelectBoxSelection("Enabling Authentication Server 1", "ggt_select(4)", "1");
    }

}
