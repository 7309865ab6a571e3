package org.exoplatform.container.component;

/**
 * Stand-in for the platform's request life cycle.
 */
public final class RequestLifeCycle {

  private RequestLifeCycle() {
  }

  public static void restartTransaction() {
    // the in-memory store has no transaction to restart
  }

}
