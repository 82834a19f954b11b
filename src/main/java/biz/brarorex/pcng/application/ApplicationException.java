/*
 * Unchecked exception whose message is built from an ApplicationErrorCode, optionally prefixed by
 * call-specific detail and optionally carrying a cause.
 */
package biz.brarorex.pcng.application;

public class ApplicationException extends RuntimeException
{
  public ApplicationException(final ApplicationErrorCode errorCode)
  {
    super(formatErrorMessage(errorCode));
  }


  public ApplicationException(
      final ApplicationErrorCode errorCode, final String errorMessage)
  {
    super(formatErrorMessage(errorCode, errorMessage));
  }


  public ApplicationException(
      final ApplicationErrorCode errorCode, final Throwable e)
  {
    super(formatErrorMessage(errorCode), e);
  }


  private static String formatErrorMessage(final ApplicationErrorCode errorCode)
  {
    // There is no space before the bracket, so UNAUTHORISED_ADMIN_LOGIN gives 'Admin login details
    // are invalid.[error-code:6]'.
    return errorCode.getErrorMessage() + "[error-code:" +
        errorCode.getErrorCodeId() + "]";
  }


  private static String formatErrorMessage(
      final ApplicationErrorCode errorCode, final String errorMessage)
  {
    // Detail comes first, e.g. 'Could not find login URL at: X - Could not access device web
    // UI.[error-code:4]'.
    return errorMessage + " - " +
        formatErrorMessage(errorCode);
  }
}
