/*
 * Drives a device's web admin pages through the shared ConfigurableHtmlUnitDriver. It removes
 * earlier PaperCut apps, installs the scan, print release and home apps into free app slots,
 * points the device's external authentication at the server and reboots the device. Device
 * addresses come from the device host and server addresses from the server host and port, both
 * through BrowserNavigatorUtils. The free slots are worked out on the first configure call from
 * the device's app list and kept in a queue, and each configure call polls the next slot from it.
 * Version-specific subclasses plug in through the protected hooks at the end.
 */
package biz.brarorex.pcng.navigator;

import biz.brarorex.pcng.ConfigurableHtmlUnitDriver;
import biz.brarorex.pcng.ConfigurationOptions;
import biz.brarorex.pcng.application.ApplicationLogger;
import biz.brarorex.pcng.navigator.util.ApplicationListItem;
import biz.brarorex.pcng.navigator.util.ApplicationType;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;

public abstract class AbstractBrowserNavigator implements BrowserNavigator
{
  /**
   * Number of apps installed here. It caps the free-slot queue and pads the searched slot range
   * this far past the highest taken slot, so at least this many free numbers lie above it.
   */
  private static final int NUM_PC_APPS = 3;

  /**
   * Device-relative page paths, appended to the device host by
   * BrowserNavigatorUtils.toUrlForDevice.
   */
  private static final String ACCOUNTING_SETUP_PAGE = "/app_osa_account.html";
  private static final String MAIN_PAGE = "/main.html";
  private static final String APP_BASE_PAGE = "/app_osa_app_entry.html?appid=";
  private static final String APP_LIST_PAGE = "/app_osa_app_list.html";

  /**
   * Server-relative app endpoints, appended to the server host and port by toUrlForServer.
   */
  public static final String SCAN_ENDPOINT = "/device/sharp_osa3/ui/scanApp.jsp";
  public static final String RELEASE_ENDPOINT = "/device/sharp_osa3/ui/printReleaseApp.jsp";
  public static final String HOME_ENDPOINT = "/device/sharp_osa3/ui/homeApp.jsp";

  private static final String SERVER_UI_ENDPOINT = "/device/sharp_osa3/ui/";
  /**
   * setupPaperCutAuthentication appends the URL-encoded device name to this query.
   */
  private static final String SERVER_WEBSERVICE_ENDPOINT = "/device/sharp_osa3/soap?name=";

  //Allow subclasses access to these member properties

  protected String getAccountingSetupPage()
  { return ACCOUNTING_SETUP_PAGE; }

  protected String getAppBasePage()
  { return APP_BASE_PAGE; }

  protected String getAppListPage()
  { return APP_LIST_PAGE; }

  protected String getScanAppEndpoint()
  { return SCAN_ENDPOINT; }

  protected String getPrintReleaseAppEndpoint()
  { return RELEASE_ENDPOINT; }

  protected String getHomeAppEndpoint()
  { return HOME_ENDPOINT; }

  protected String getServerUiEndpoint()
  { return SERVER_UI_ENDPOINT; }

  protected String getServerWebServiceEndpoint()
  { return SERVER_WEBSERVICE_ENDPOINT; }


  /**
   * Package-private, so subclasses act on the same browser session, logger and options.
   */
  final ApplicationLogger applicationLogger;
  final ConfigurableHtmlUnitDriver browser;
  final ConfigurationOptions options;

  /**
   * Null until the first configure call. After that it is never rebuilt, so apps added or deleted
   * on the device later do not change it.
   */
  private Queue<Integer> availableAppSlots;

  AbstractBrowserNavigator(
      final ApplicationLogger applicationLogger,
      final ConfigurableHtmlUnitDriver browser,
      final ConfigurationOptions options)
  {
    this.options = options;
    this.applicationLogger = applicationLogger;
    this.browser = browser;
  }


  @Override
  public void login()
  {
    BrowserNavigatorUtils.login(applicationLogger, browser, options);
  }


  @Override
  public void logout()
  {
    BrowserNavigatorUtils.logout(applicationLogger, browser, options);
  }


  @Override
  public void disableIcCard()
  {
    // Devices without IC card support skip this step without logging anything.
    if (supportsIcCard())
    {
      applicationLogger.ui("Disabling 'Use IC Card for Authentication'");
      disableIcCardImpl();
    }
  }


  @Override
  public void performSetupConfiguration()
  { }


  @Override
  public void configureScanApp(final String iconPath)
  {
    applicationLogger.ui("Configuring Scan App");
    // Poll removes the slot, so each app gets a different one. The fallback 0 applies only once
    // the queue is empty, e.g. after three earlier configure calls.
    configureApp(Optional.ofNullable(getAvailableAppSlots().poll()).orElse(0),
        "PaperCut Scanning", getScanAppEndpoint(), iconPath);
  }


  @Override
  public void configurePrintReleaseApp(final String iconPath)
  {
    applicationLogger.ui("Configuring Print Release App");
    // Each app's fallback slot (0, 1, 2) differs from the other two apps' fallbacks.
    configureApp(Optional.ofNullable(getAvailableAppSlots().poll()).orElse(1),
        "Print Release", getPrintReleaseAppEndpoint(), iconPath);
  }


  @Override
  public void configureHomeApp(final String iconPath)
  {
    applicationLogger.ui("Configuring Home App");
    configureApp(Optional.ofNullable(getAvailableAppSlots().poll()).orElse(2),
        "PaperCut Home", getHomeAppEndpoint(), iconPath);
  }


  private Queue<Integer> getAvailableAppSlots()
  {
    if (availableAppSlots == null)
    {
      // Reads the slot numbers already in use from the app list page, which navigates the browser
      // there.
      final Set<Integer> takenAppSlots = detectExistingApps().stream()
          .map(ApplicationListItem::getApplicationSlot)
          .collect(Collectors.toSet());

      // Example: taken {0, 2} gives max 2 + 3 = 5, so the range is 0..5, the free values are 1, 3,
      // 4, 5, and the queue is [1, 3, 4]. An empty set gives 0..3 and the queue [0, 1, 2].
      final int maxRange = takenAppSlots.size() > 0
          ? Collections.max(takenAppSlots) + NUM_PC_APPS : NUM_PC_APPS;

      // Ascending order means the lowest free slots are handed out first.
      availableAppSlots = IntStream.rangeClosed(0, maxRange).boxed()
          .filter(i -> !takenAppSlots.contains(i))
          .sorted()
          .limit(NUM_PC_APPS)
          .collect(Collectors.toCollection(LinkedList::new));

      applicationLogger.debug("Detected available app slots: " +
          Arrays.toString(availableAppSlots.toArray()));
    }

    return availableAppSlots;
  }


  @Override
  public void setupPaperCutAuthentication()
  {
    // Builds three URLs: the device's accounting page to edit, and the server UI and web-service
    // addresses written into that page.
    final String authenticationSetupURL =
        BrowserNavigatorUtils.toUrlForDevice(options, getAccountingSetupPage());
    final String serverUiUrl = BrowserNavigatorUtils.toUrlForServer(options, getServerUiEndpoint());
    // The name is form-encoded, e.g. "Floor 2 MFP" becomes "Floor+2+MFP" and "R&D" becomes "R%26D".
    final String deviceNameForUrl = URLEncoder.encode(options.getDeviceName(), StandardCharsets.UTF_8);
    // Example: device name 'R&D' gives a web-service address ending in 'soap?name=R%26D'.
    final String serverWebServiceEndpoint = BrowserNavigatorUtils.
        toUrlForServer(options, getServerWebServiceEndpoint()) + deviceNameForUrl;

    applicationLogger.ui("Setting up PaperCut Authentication");

    // Fields are filled in page order. The two hooks let subclasses tick the Server 1 checkbox
    // differently and add version-specific settings between the fixed fields.
    browser.loadPage(authenticationSetupURL);

    browser.makeSelectBoxSelection("Enabling 'External Account Control'", "ggt_select(1)", "1");

    enableAuthenticationServer1();

    browser.makeSelectBoxSelection("Enabling 'Server 1'", "ggt_select(4)", "1");

    selectSettingsForAuthentication();

    browser.findElementByNameAndType("Entering 'Application Name'", "ggt_textbox(5)", "PaperCut Authentication");

    applicationLogger.debug("PaperCut Authentication Server UI is at " + serverUiUrl);
    browser.findElementByNameAndType("Entering 'Address for Application UI'", "ggt_textbox(6)", serverUiUrl);

    applicationLogger.debug("PaperCut Authentication Server Web Service is at " + serverWebServiceEndpoint);
    browser.findElementByNameAndType("Entering 'Address for Web Service'", "ggt_textbox(7)", serverWebServiceEndpoint);

    // Same 30 timeout value that configureApp enters.
    browser.findElementByNameAndType("Entering 'Timeout'", "ggt_textbox(8)", "30");

    // clickSubmitButton throws PROCESSING_IS_IN_MOTION if the device answers with ERROR[5000].
    // Otherwise the reboot is deferred here, and rebootDevice performs it later.
    BrowserNavigatorUtils.clickSubmitButton(browser);
    browser.clickElementByName("Clicking 'Reboot Later(O)'", "rebootAfterBtn");
  }


  @Override
  public void deletePaperCutApps()
  {
    applicationLogger.ui("Detecting pre-existing apps");
    // detectExistingApps leaves the browser on the list page, but the loop below navigates away to
    // each entry page. That is why the list page is loaded again before any boxes are ticked.
    final List<ApplicationListItem> existingApps = detectExistingApps();
    final List<ApplicationListItem> existingPaperCutApps = new ArrayList<>();

    //Instead of deleting all apps and reinstalling our apps each time, we only delete existing PaperCut apps.
    for (final ApplicationListItem app : existingApps)
    {
      // Opens each installed app's entry page to read its Application UI address, the same
      // 'element2' field that configureApp writes.
      final String appSetupURL = BrowserNavigatorUtils.toUrlForDevice(options, getAppBasePage()) + app.getApplicationSlot();
      browser.loadPage(appSetupURL);

      ApplicationType appType;
      try
      {
        final String appUiUrl = browser
            .findElementById("element2")
            .getAttribute("value");

        // The app is classified from that URL. Either NoSuchElementException type means the field
        // is absent, and the app is then treated as non-PaperCut.
        appType = ApplicationType.detectFromAppUrl(appUiUrl);
      }
      catch (NoSuchElementException | org.openqa.selenium.NoSuchElementException e)
      {
        //Not a PaperCut app
        applicationLogger.debug("Couldn't find Application UI URL for app in slot: " + app.getApplicationSlot());
        appType = ApplicationType.NON_PAPERCUT_EMBEDDED;
      }

      applicationLogger.debug(appType.getName() + " app found in slot: " + app.getApplicationSlot());
      if (appType.isPaperCutApp())
      {
        existingPaperCutApps.add(app);
      }
    }

    // With no PaperCut apps found, nothing is deleted and the browser stays where the scan left
    // it.
    if (existingPaperCutApps.size() > 0)
    {
      final String stdAppURL = BrowserNavigatorUtils.toUrlForDevice(options, getAppListPage());
      applicationLogger.ui("Deleting pre-existing PaperCut apps");

      browser.loadPage(stdAppURL);

      // Ticks each PaperCut app's checkbox on the list page, then a single delete click removes
      // all ticked apps.
      existingPaperCutApps.forEach(this::selectAppFromApplicationList);

      browser.clickElementByName("Deleting selected apps", "deletebtn");
    }
  }


  private List<ApplicationListItem> detectExistingApps()
  {
    final String stdAppURL = BrowserNavigatorUtils.toUrlForDevice(options, getAppListPage());
    browser.loadPage(stdAppURL);

    // Every input inside a table cell counts as an installed app. Its value attribute gives
    // ApplicationListItem its slot, and selectAppFromApplicationList later uses the same value to
    // find that checkbox again.
    final List<WebElement> apps = browser.findElementsByCssSelector("tbody tr td input");

    return apps.stream()
        .map(app -> new ApplicationListItem(app.getAttribute("value")))
        .collect(Collectors.toList());
  }


  @Override
  public void rebootDevice()
  {
    // The second click confirms the first, so the two clicks must run in this order on the main
    // page.
    final String mainURL = BrowserNavigatorUtils.toUrlForDevice(options, MAIN_PAGE);
    applicationLogger.ui("Rebooting the device");
    browser.loadPage(mainURL);
    browser.clickElementByName("Clicking 'Reboot the MFP(O)'", "main_rebootbtn");
    browser.clickElementByName("Clicking 'Execute(J)'", "executebtn");
  }


  private void configureApp(
      final int appId, final String appName, final String endpoint, final String appIconPath)
  {
    final String serverAppAddress = BrowserNavigatorUtils.toUrlForServer(options, endpoint);
    // The slot id is appended to the entry URL, e.g. slot 3 gives
    // '...app_osa_app_entry.html?appid=3'. The 'appid' text is also what the wait below watches
    // for.
    final String appSetupURL =  BrowserNavigatorUtils.toUrlForDevice(options, getAppBasePage()) + appId;

    browser.loadPage(appSetupURL);

    // Each field is cleared before typing, so configuring an occupied slot replaces its old
    // values.
    browser.waitForElemIdClearAndType("Entering 'Application Name'", "element1", appName);

    applicationLogger.debug(appName + " is at " + serverAppAddress);
    browser.waitForElemIdClearAndType("Entering 'Address for Application UI'", "element2", serverAppAddress);
    browser.waitForElemIdClearAndType("Entering 'Timeout'", "element3", "30");

    // 'Use Custom Icon' is ticked before the icon file is attached.
    enableCustomIcon();
    selectSettingsForApp();

    applicationLogger.debug("Invoking setFileUploadOnForm");
    applicationLogger.debug("Icon file at " + appIconPath);

    try
    {
      // A failure to attach the icon is only logged. The form is still submitted, so the app is
      // saved without that icon.
      browser.setFileUploadOnForm("app_osa_app_entry", "AppOsaAppEntryIconFile", appIconPath);
    }
    catch (Exception e)
    {
      applicationLogger.error("Installing app {" + appName + "} Unable to find file " + appIconPath);
    }

    // Throws PROCESSING_IS_IN_MOTION when the device reports ERROR[5000].
    BrowserNavigatorUtils.clickSubmitButton(browser);

    //Wait until the page has left the app entry page or an alert is shown
    browser.getWaitScheme().until(
        ExpectedConditions.or(ExpectedConditions.not(ExpectedConditions.urlContains("appid")),
            ExpectedConditions.alertIsPresent()));

    // If an alert ended the wait, the URL logged here can still be the entry page.
    applicationLogger.debug("URL: " + browser.getCurrentUrl());
  }


  /*
   * SHARED MODELS
   */

  protected abstract boolean supportsIcCard();


  //Overridden by navigators that support IC cards
  protected void disableIcCardImpl()
  { }


  /**
   * By default this ticks the Server 1 checkbox by its element name. Subclasses can override it
   * when their form differs.
   */
  protected void enableAuthenticationServer1()
  {
    browser.findCheckBoxByNameAndToggle("Enabling 'Set Authentication Server (Server 1)'", "ggt_checkbox(2)", true);
  }


  /**
   * Matches the checkbox whose value equals the item's raw value string, as read by
   * detectExistingApps.
   */
  protected void selectAppFromApplicationList(final ApplicationListItem app)
  {
    browser.findCheckBoxByCssSelectorAndToggle("Selecting app in slot " + app.getApplicationSlot(),
        "input[value='" + app.getValue() + "']", true);
  }

  //Overridden by navigators that need extra authentication settings
  protected void selectSettingsForAuthentication()
  { }

  //Overridden by navigators that need extra app settings
  protected void selectSettingsForApp()
  { }

  /**
   * By default this ticks the checkbox with id 'element5' on the app entry page.
   */
  protected void enableCustomIcon()
  {
    browser.findCheckBoxByIdAndToggle("Enabling 'Use Custom Icon'", "element5", true);
  }
}
