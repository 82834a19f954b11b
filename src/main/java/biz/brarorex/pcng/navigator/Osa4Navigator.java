/*
 * OSA 4 variant that supports IC cards and can switch off IC card authentication on its own
 * settings page. It also adds display-style and extended-platform settings to the authentication
 * and app forms.
 */
package biz.brarorex.pcng.navigator;

import biz.brarorex.pcng.ConfigurableHtmlUnitDriver;
import biz.brarorex.pcng.ConfigurationOptions;
import biz.brarorex.pcng.application.ApplicationLogger;

public class Osa4Navigator extends AbstractBrowserNavigator
{
  /**
   * Same page that BrowserNavigatorUtils probes to recognise OSA 4.
   */
  private static final String IC_CARD_SETTINGS_PAGE = "/account_card_type_reader_setting.html";

  /*
   * CONSTRUCTOR
   */

  Osa4Navigator(
      final ApplicationLogger applicationLogger,
      final ConfigurableHtmlUnitDriver browser,
      final ConfigurationOptions options)
  {
    super(applicationLogger, browser, options);
  }


  /*
   * OVERRIDES
   */

  @Override
  protected boolean supportsIcCard()
  { return true; }


  @Override
  protected void disableIcCardImpl()
  {
    final String icCardSettingsURL = BrowserNavigatorUtils.toUrlForDevice(options, IC_CARD_SETTINGS_PAGE);
    browser.get(icCardSettingsURL);
    // Passing false unticks the box. The submit then throws PROCESSING_IS_IN_MOTION if the device
    // reports ERROR[5000].
    browser.findCheckBoxByNameAndToggle("Disabling 'Use IC Card for Authentication'", "ggt_checkbox(5)", false);
    BrowserNavigatorUtils.clickSubmitButton(browser);
  }


  @Override
  protected void selectSettingsForAuthentication()
  {
    // Clicked in setupPaperCutAuthentication between the Server 1 selection and the text fields.
    browser.clickElementByName("Setting 'Display Style' to 'Full'", "ggt_radio(41)");
  }


  @Override
  protected void selectSettingsForApp()
  {
    //Override to disable Extended Platform
    browser.findCheckBoxByNameAndToggle("Disabling 'Extended Platform'", "ggt_checkbox(6)", false);

    // Runs after the custom icon is enabled and before the icon upload in configureApp.
    browser.clickElementByName("Setting 'Display Style' to 'Full'", "ggt_radio(10)");
  }
}
