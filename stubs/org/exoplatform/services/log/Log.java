package org.exoplatform.services.log;

import org.slf4j.Logger;

/**
 * Stand-in for the platform's logger: "{}" placeholders and a trailing
 * exception, as slf4j takes them.
 */
public class Log {

  private final Logger logger;

  Log(Logger logger) {
    this.logger = logger;
  }

  public void debug(String format, Object... arguments) {
    logger.debug(format, arguments);
  }

  public void warn(String format, Object... arguments) {
    logger.warn(format, arguments);
  }

  public void error(String format, Object... arguments) {
    logger.error(format, arguments);
  }

}
