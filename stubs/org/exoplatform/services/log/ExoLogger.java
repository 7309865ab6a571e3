package org.exoplatform.services.log;

import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's logger factory, handing on to slf4j.
 */
public final class ExoLogger {

  private ExoLogger() {
  }

  public static Log getLogger(Class<?> type) {
    return new Log(LoggerFactory.getLogger(type));
  }

}
