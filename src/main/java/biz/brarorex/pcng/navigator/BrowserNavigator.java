/*
 * Operations that set up a device through its web admin pages. AbstractBrowserNavigator implements
 * them, and OSA-version subclasses adjust the details.
 */
package biz.brarorex.pcng.navigator;

public interface BrowserNavigator
{
  void login();

  void logout();

  void performSetupConfiguration();

  void disableIcCard();

  void configureScanApp(String iconPath);

  void configurePrintReleaseApp(String iconPath);

  void configureHomeApp(String iconPath);

  void setupPaperCutAuthentication();

  void deletePaperCutApps();

  void rebootDevice();
}
