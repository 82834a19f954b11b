/*
 * Fixed list of failures the tool reports. Each one pairs a numeric id with a user-facing message,
 * and ApplicationException turns that pair into its message text.
 */
package biz.brarorex.pcng.application;

public enum ApplicationErrorCode
{
  UNKNOWN_ERROR(1, "An unknown error occurred."),
  BROWSER_SCRIPTING_ERROR(2, "Browser configuration script failed."),
  CANNOT_FIND_ELEMENT(3, "Browser configuration script failed."),
  DEVICE_WEB_UI_NOT_FOUND(4, "Could not access device web UI."),
  DEVICE_IN_ERROR(5, "The device is in an error state. Please check the device."),
  UNAUTHORISED_ADMIN_LOGIN(6, "Admin login details are invalid."),
  N2_UNSUPPORTED(7, "This device does not support OSA N2."),
  DEVICE_VERSION_NOT_FOUND(8, "Could not determine device version."),
  CANNOT_LOAD_PAGE(9, "Could not load a page on the device."),
  CANNOT_PARSE_APPLICATION_LIST_ITEM(10, "Could not parse an application list item."),
  HTML3_5_UNSUPPORTED(11, "This device does not support OSA."),
  /**
   * Id 5000 matches the 'ERROR[5000]' text that BrowserNavigatorUtils.clickSubmitButton looks for
   * on a device page, unlike the sequential ids above it.
   */
  PROCESSING_IS_IN_MOTION(5000, "Device encountered 'ERROR[5000]: Processing is in motion'.");


  private final String errorMessage;
  /**
   * Shown in exception messages as the '[error-code:N]' suffix.
   */
  private final int errorCodeId;

  ApplicationErrorCode(final int errorCodeId, final String errorMessage)
  {
    this.errorMessage = errorMessage;
    this.errorCodeId = errorCodeId;
  }


  public String getErrorMessage()
  {
    return errorMessage;
  }


  public int getErrorCodeId()
  {
    return errorCodeId;
  }
}
