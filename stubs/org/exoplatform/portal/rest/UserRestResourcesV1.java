package org.exoplatform.portal.rest;

/**
 * Stand-in for the platform's REST resource of users: its field validators.
 */
public final class UserRestResourcesV1 {

  public static final UserFieldValidator USERNAME_VALIDATOR  = new UserFieldValidator("userName", 3, 30, "[a-zA-Z0-9._-]+");

  public static final UserFieldValidator PASSWORD_VALIDATOR  = new UserFieldValidator("password", 6, 255, null);

  public static final UserFieldValidator FIRSTNAME_VALIDATOR = new UserFieldValidator("firstName", 1, 255, null);

  public static final UserFieldValidator LASTNAME_VALIDATOR  = new UserFieldValidator("lastName", 1, 255, null);

  public static final UserFieldValidator EMAIL_VALIDATOR     = new UserFieldValidator("email", 3, 255, "[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

  private UserRestResourcesV1() {
  }

}
