/*
 * Runs one device configuration. It builds the browser driver and options, has
 * BrowserNavigatorUtils pick a navigator for the device, then calls the navigator's steps in a
 * fixed order: setup, authentication, deleting existing apps, installing the selected apps,
 * disabling the IC card, rebooting and logging out. Any exception ends the run, is mapped to an
 * error code and logged with a dump of the last page, and the browser is closed on both success
 * and failure.
 */
package biz.brarorex.pcng;

import biz.brarorex.pcng.application.ApplicationErrorCode;
import biz.brarorex.pcng.application.ApplicationException;
import biz.brarorex.pcng.application.ApplicationLogger;
import biz.brarorex.pcng.navigator.BrowserNavigator;
import biz.brarorex.pcng.navigator.BrowserNavigatorUtils;

import com.gargoylesoftware.htmlunit.ElementNotFoundException;

public class DeviceConfigurator {

    private final ConfigurableHtmlUnitDriver browser;
    private final ApplicationLogger applicationLogger;
    private final ConfigurationOptions options;

    DeviceConfigurator(CommandLineHandler commandLineHandler, ApplicationLogger applicationLogger) {
        this.applicationLogger = applicationLogger;
        this.browser = new ConfigurableHtmlUnitDriver(applicationLogger);
        this.options = new ConfigurationOptions(commandLineHandler);
    }

    public boolean configureDevice() {
        boolean success = false;
        try {
            applicationLogger.ui("Starting device configuration");

            BrowserNavigator navigator = BrowserNavigatorUtils.detectNavigator(browser, applicationLogger, options);
            navigator.performSetupConfiguration();
            navigator.setupPaperCutAuthentication();
            // Deletion runs before the optional installs. Each install is skipped unless its
            // option is set, while disableIcCard, rebootDevice and logout run in every successful
            // pass.
            navigator.deletePaperCutApps();
            if (options.isInstallScan()) {
                navigator.configureScanApp(options.getScanIconPath());
            }
            if (options.isInstallPrintRelease()) {
                navigator.configurePrintReleaseApp(options.getReleaseIconPath());
            }
            if (options.isInstallHome()) {
                navigator.configureHomeApp(options.getHomeIconPath());
            }
            navigator.disableIcCard();
            navigator.rebootDevice();
            navigator.logout();

            applicationLogger.ui("Configuration complete");
            applicationLogger.ui("The device is rebooting");

            success = true;
        } catch (Exception e) {
            // success stays false, so the caller sees a failed run without receiving an exception.
            handleException(e);
        } finally {
            browser.quit();
        }
        return success;
    }

    /**
     * Checked in order: an ApplicationException keeps its own code, HtmlUnit's
     * ElementNotFoundException becomes CANNOT_FIND_ELEMENT, and a message containing "Expected
     * condition failed", the text FluentWait puts in its timeout message, becomes
     * BROWSER_SCRIPTING_ERROR. Anything else is UNKNOWN_ERROR.
     */
    private void handleException(Exception e) {
        if (e instanceof ApplicationException) {
            applicationLogger.error((ApplicationException) e);
        } else if (e instanceof ElementNotFoundException) {
            applicationLogger.error(new ApplicationException(ApplicationErrorCode.CANNOT_FIND_ELEMENT, e));
        } else if (e.getMessage() != null && e.getMessage().contains("Expected condition failed")) {
            applicationLogger.error(new ApplicationException(ApplicationErrorCode.BROWSER_SCRIPTING_ERROR, e));
        } else {
            applicationLogger.error(new ApplicationException(ApplicationErrorCode.UNKNOWN_ERROR, e));
        }
        // Runs inside the catch, before the finally block calls quit, so the page source is still
        // available.
        applicationLogger.htmlDump(browser.getPageSource());
    }
}
