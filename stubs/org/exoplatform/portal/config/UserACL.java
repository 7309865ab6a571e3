package org.exoplatform.portal.config;

/**
 * Stand-in for the platform's access rules: the super user and the
 * membership type of administrators.
 */
public class UserACL {

  private final String superUser;

  private final String adminMSType;

  public UserACL(String superUser, String adminMSType) {
    this.superUser = superUser;
    this.adminMSType = adminMSType;
  }

  public String getSuperUser() {
    return superUser;
  }

  public String getAdminMSType() {
    return adminMSType;
  }

}
