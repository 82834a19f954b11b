package biz.brarorex.pcng.navigator;

import biz.brarorex.pcng.ConfigurableHtmlUnitDriver;
import biz.brarorex.pcng.ConfigurationOptions;
import biz.brarorex.pcng.application.ApplicationLogger;

import org.openqa.selenium.By;

/**
 * Navigator for OSA 6. It inherits the OSA 5.5 IC card and authentication server steps. The
 * browser select is always set to value "3", whatever isEnableN2Browser says.
 */
public class Osa6Navigator extends Osa5Dot5Navigator {
    // URL for display setting of "http://" URI
    // e.g. http://192.168.4.100/sysmgt_special_entry.html?proid=00028
    private static final String SHOW_BROWSER_SETTING_URL = "/sysmgt_special_entry.html?proid=00028";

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
    Osa6Navigator(final ApplicationLogger applicationLogger,
            final ConfigurableHtmlUnitDriver browser, final ConfigurationOptions options) {
        super(applicationLogger, browser, options);
    }

    /**
     * Enables "Display Setting for Sharp OSA Browser" using the OSA 6 system settings page.
     */
    @Override
    protected void enableShowBrowserSetting() {
        // The parent's settings URL constant is private, so this override repeats its steps with
        // proid 00028 instead of 00001.
        final String settingsUrl = BrowserNavigatorUtils.toUrlForDevice(options, SHOW_BROWSER_SETTING_URL);
        applicationLogger.ui("Enabling 'Display Setting for Sharp OSA Browser'");
        browser.loadPage(settingsUrl);
        // Click "Display"
        browser.clickElement("Clicking 'Display'", By.cssSelector("label[for='jsonform-0-elt-grp1.set1_0']"));
        BrowserNavigatorUtils.clickSubmitButton(browser);
    }

    /**
     * Select the browser, extended platform and data size settings for the app.
     */
    @Override
    protected void selectSettingsForApp() {
        // Select HTML Browser 2
        browser.makeSelectBoxSelection("Setting 'Browser' to '2'", "ggt_select(14)", "3");
        // Only the browser value differs from OSA 5.0; element numbers 14, 6 and 15 are unchanged.
        browser.findInvisibleCheckboxByNameAndToggle("Disabling 'Extended Platform'", "ggt_checkbox(6)", "ggtChkId6",
                false);
        browser.makeSelectBoxSelection("Setting 'Data Size' to 'Wide-SVGA'", "ggt_select(15)", "1");
    }

    /**
     * Select the browser, extended platform and data size settings for authentication.
     */
    @Override
    protected void selectSettingsForAuthentication() {
        // Select HTML Browser 2
        browser.makeSelectBoxSelection("Setting 'Browser' to '2'", "ggt_select(61)", "3");
        // The authentication page uses elements 61, 44 and 62, as on OSA 5.0.
        browser.findInvisibleCheckboxByNameAndToggle("Disabling 'Extended Platform'", "ggt_checkbox(44)", "ggtChkId44",
                false);
        browser.makeSelectBoxSelection("Setting 'Data Size' to 'Wide-SVGA'", "ggt_select(62)", "1");
    }
}
