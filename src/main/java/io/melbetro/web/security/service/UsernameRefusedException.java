package io.melbetro.web.security.service;

/**
 * The store refuses a login because another account already holds it.
 */
public class UsernameRefusedException extends Exception {

  private static final long serialVersionUID = 1L;

  public UsernameRefusedException(String username, Throwable cause) {
    super("The login " + username + " is already held", cause);
  }

}
