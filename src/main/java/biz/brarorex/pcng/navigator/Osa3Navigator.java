/*
 * OSA 3 navigator, chosen when only the device-status probe page answers. It keeps every default
 * step and reports no IC card support, so disableIcCard does nothing.
 */
package biz.brarorex.pcng.navigator;

import biz.brarorex.pcng.ConfigurableHtmlUnitDriver;
import biz.brarorex.pcng.ConfigurationOptions;
import biz.brarorex.pcng.application.ApplicationLogger;

public class Osa3Navigator extends AbstractBrowserNavigator
{
  /*
   * CONSTRUCTOR
   */

  Osa3Navigator(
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
  { return false; }
}
