package biz.brarorex.pcng.application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for all application logging.
 */
public class ApplicationLogger
{
  Logger fileLogger = LoggerFactory.getLogger(ApplicationLogger.class);

  public void debug(final String text)
  {
    final String msg = "DEBUG: " + text;
    System.out.println(msg);
    fileLogger.debug(msg);
  }


  public void ui(final String text)
  {
    final String msg = "UI: " + text;
    System.out.println(msg);
    fileLogger.info(msg);
  }


  /**
   * Errors go to stderr, while debug and ui lines go to stdout.
   */
  public void error(final String text)
  {
    final String msg = "ERROR: " + text;
    System.err.println(msg);
    fileLogger.error(msg);
  }


  /**
   * The file log gets this message twice: once as plain text via error(String), and once with the
   * stack trace.
   */
  public void error(final ApplicationException e)
  {
    error(e.getMessage());
    fileLogger.error(e.getMessage(),e);
  }


  /**
   * Writes the content to the file log only.
   * @param text Content to be written to the logs
   */
  public void htmlDump(final String text)
  {
    // Only the notice reaches the console. The dump itself goes to the file logger at debug level,
    // so it is dropped when debug logging is off.
    debug("Writing html dump to logs.");
    fileLogger.debug(text);
  }
}
