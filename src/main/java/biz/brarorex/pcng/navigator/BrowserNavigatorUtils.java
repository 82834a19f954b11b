/*
 * Holds the login and logout steps, the device-version probe that picks a navigator, URL building
 * and the shared submit check. detectNavigator logs in first, then probes version-specific pages
 * from newest to oldest and returns the navigator for the first page that answers. The N2 browser
 * option narrows the result: OSA 6 requires it, and OSA 5.5 and 5 accept either setting. If the
 * option is set and no OSA 5 or newer page answers, detection fails with N2_UNSUPPORTED before OSA
 * 4 or 3 are probed.
 */
package biz.brarorex.pcng.navigator;

import biz.brarorex.pcng.ConfigurableHtmlUnitDriver;
import biz.brarorex.pcng.ConfigurationOptions;
import biz.brarorex.pcng.application.ApplicationErrorCode;
import biz.brarorex.pcng.application.ApplicationException;
import biz.brarorex.pcng.application.ApplicationLogger;

import com.gargoylesoftware.htmlunit.Page;

/**
 * Helper utils for generating the necessary browser navigators.
 */
public class BrowserNavigatorUtils
{
  private static final String LOGIN_PAGE = "/login.html";
  /**
   * Logout is the login page with a 'logoffSubmit' query added.
   */
  private static final String LOGOUT_PAGE = "/login.html?logoffSubmit";

  private static final String OSA_6_PAGE = "/security_status.html";
  private static final String OSA_5_5_PAGE = "/card_reader_setting.html";
  private static final String OSA_5_PAGE = "/osa_app_std.html";
  /**
   * Also the IC card settings page that Osa4Navigator edits.
   */
  private static final String OSA_4_PAGE = "/account_card_type_reader_setting.html";
  private static final String OSA_3_PAGE = "/device_status.html";

  static void login(
      final ApplicationLogger applicationLogger,
      final ConfigurableHtmlUnitDriver browser,
      final ConfigurationOptions options)
  {
    final String loginURL = toUrlForDevice(options, LOGIN_PAGE);
    browser.get(loginURL);

    // After loading, the URL must still contain 'login'. A redirect elsewhere is reported as
    // DEVICE_WEB_UI_NOT_FOUND.
    final boolean success = browser.getCurrentUrl().contains("login");

    if (!success)
    {
      throw new ApplicationException(ApplicationErrorCode.DEVICE_WEB_UI_NOT_FOUND,
          "Could not find login URL at: " + loginURL);
    }

    // Support device that do not support Login Mode select
    final boolean loginModeExists = browser.makeSelectBoxSelectionShort("Setting Login Mode to Admin", "ggt_select(10009)", "3");

    // Login name is only entered when there is no Login Mode select
    if (!loginModeExists)
    {
      browser.waitForElemIdAndType("Entering 'Login Name'", "element10002", options.getAdminAccountName());
    }

    browser.waitForElemIdAndType("Entering 'Password'", "element10003", options.getAdminAccountPassword());
    // Submitting the password field submits the whole login form.
    browser.submitElementById("Submitting Login Form", "element10003");

    try
    {
      // Any failure here, including a wait that ends while the URL still contains 'login', is
      // reported as invalid admin credentials.
      browser.waitUntilUrlDoesNotContain("login");
    }
    catch (Exception e)
    {
      throw new ApplicationException(ApplicationErrorCode.UNAUTHORISED_ADMIN_LOGIN);
    }

    applicationLogger.debug("URL: " + browser.getCurrentUrl());

  }


  static void logout(
      final ApplicationLogger applicationLogger,
      final ConfigurableHtmlUnitDriver browser,
      final ConfigurationOptions options)
  {
    final String logoutURL = toUrlForDevice(options, LOGOUT_PAGE);
    applicationLogger.debug("Logging out from the device");
    browser.get(logoutURL);
  }


  public static BrowserNavigator detectNavigator(
      final ConfigurableHtmlUnitDriver browser,
      final ApplicationLogger applicationLogger,
      final ConfigurationOptions options)
  {
    // ----------------- NOTE ----------------
    // When checking, the first page we should check in these pages
    // 1. It should exist
    // 2. It should only exist for the device we are checking.

    final String osa6Url = toUrlForDevice(options, OSA_6_PAGE);
    final String osa5_5Url = toUrlForDevice(options, OSA_5_5_PAGE);
    final String osa5Url = toUrlForDevice(options, OSA_5_PAGE);
    final String osa4Url = toUrlForDevice(options, OSA_4_PAGE);
    final String osa3Url = toUrlForDevice(options, OSA_3_PAGE);

    applicationLogger.ui("Logging in to Sharp Web UI page");

    login(applicationLogger, browser, options);

    applicationLogger.ui("Detecting device browser version");

    // With N2 disabled, an OSA 6 device is rejected with HTML3_5_UNSUPPORTED rather than falling
    // through to the older probes.
    if (pageExists(browser, osa6Url))
    {
      if (!options.isEnableN2Browser())
      {
        throw new ApplicationException(ApplicationErrorCode.HTML3_5_UNSUPPORTED);
      }

      applicationLogger.debug("Device Type: OSA 6 (using N2 browser)");
      return new Osa6Navigator(applicationLogger, browser, options);
    }

    if (pageExists(browser, osa5_5Url))
    {
      applicationLogger.debug("Device Type: OSA 5.5 " +
          (options.isEnableN2Browser() ? "(using N2 browser)" : "(disabling N2 browser)"));
      return new Osa5Dot5Navigator(applicationLogger, browser, options);
    }

    if (pageExists(browser, osa5Url))
    {
      applicationLogger.debug("Device Type: OSA 5 " +
          (options.isEnableN2Browser() ? "(using N2 browser)" : "(disabling N2 browser)"));
      return new Osa5Navigator(applicationLogger, browser, options);
    }

    // OSA 4 and 3 are only tried when N2 is disabled.
    if (options.isEnableN2Browser())
    {
      throw new ApplicationException(ApplicationErrorCode.N2_UNSUPPORTED);
    }

    if  (pageExists(browser, osa4Url))
    {
      applicationLogger.debug("Device Type: OSA 4");
      return new Osa4Navigator(applicationLogger, browser, options);
    }

    if (pageExists(browser, osa3Url))
    {
      applicationLogger.debug("Device Type: OSA 3");
      return new Osa3Navigator(applicationLogger, browser, options);
    }

    // Reached when none of the five probe pages answered.
    throw new ApplicationException(ApplicationErrorCode.DEVICE_VERSION_NOT_FOUND,
        "Could not detect a Sharp device at: " + options.getDeviceHostNameOrIp());
  }

  private static boolean pageExists(final ConfigurableHtmlUnitDriver browser, final String page)
  {
    try
    {
      final Page p = browser.getWebClient().getPage(page);
      final int status = p.getWebResponse().getStatusCode();
      // Any status other than 404 counts as present, so 403 or 500 still count as existing. Any
      // exception, such as a connection failure, counts as absent.
      return status != 404;
    }
    catch (final Exception e)
    {
      return false;
    }
  }

  //Shared page access

  static String toUrlForDevice(final ConfigurationOptions options, final String page)
  {
    return ConfigurableHtmlUnitDriver.HTTPS_PREFIX + options.getDeviceHostNameOrIp() + page;
  }

  static String toUrlForServer(final ConfigurationOptions options, final String endpoint)
  {
    // Includes the port, e.g. host 'srv', port 8443 and HOME_ENDPOINT give HTTPS_PREFIX +
    // 'srv:8443/device/sharp_osa3/ui/homeApp.jsp'.
    return ConfigurableHtmlUnitDriver.HTTPS_PREFIX + options.getServerHostNameOrIp() + ":" + options.getServerPort() + endpoint;
  }


  //Shared action

  public static void clickSubmitButton(final ConfigurableHtmlUnitDriver browser)
  {
    browser.clickElementByName("Clicking 'Submit(U)'", "submitbtn");

    // After the click, an element with class 'err' holding 'ERROR[5000]' means the device rejected
    // the change. That is raised as PROCESSING_IS_IN_MOTION instead of passing silently.
    if (browser.findElementByClassAndCheckHasText("err", "ERROR[5000]"))
    {
      throw new ApplicationException(ApplicationErrorCode.PROCESSING_IS_IN_MOTION);
    }
  }
}
