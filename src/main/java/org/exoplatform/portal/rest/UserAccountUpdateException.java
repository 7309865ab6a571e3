package org.exoplatform.portal.rest;

/**
 * The message is the code of the failure, for example "USER:UPDATE_INCOMPLETE".
 */
public class UserAccountUpdateException extends Exception {

  private static final long serialVersionUID = 1L;

  public UserAccountUpdateException(String code) {
    super(code);
  }

  public UserAccountUpdateException(String code, Throwable cause) {
    super(code, cause);
  }

}
