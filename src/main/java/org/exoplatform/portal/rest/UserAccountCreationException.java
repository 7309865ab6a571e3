package org.exoplatform.portal.rest;

/**
 * The message is the code of the failure, for example "USER:CREATION_FAILED".
 */
public class UserAccountCreationException extends Exception {

  private static final long serialVersionUID = 1L;

  public UserAccountCreationException(String code) {
    super(code);
  }

  public UserAccountCreationException(String code, Throwable cause) {
    super(code, cause);
  }

}
