/*
 * Carries the fields of an account between a caller and UserAccountService, with no checks of its
 * own. The tests fill one instance, pass it to createUser, change some fields and then pass it to
 * updateUser for the same account.
 */
package org.exoplatform.portal.rest;

/**
 * An account as asked for by a creation or an update.
 */
public class UserAccount {

  /**
   * May stay null on creation. In the tests the returned login is then a generated one: u followed
   * by 11 lowercase letters or digits.
   */
  private String  userName;

  private String  password;

  private String  firstName;

  private String  lastName;

  private String  email;

  /**
   * In the tests a blank role acts as the internal one, any case of a role name matches, and guest
   * fails with ROLE:INVALID.
   */
  private String  role;

  private String  language;

  // A new account is enabled unless its deactivation is asked
  private boolean enabled = true;

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getRole() {
    return role;
  }

  public void setRole(String role) {
    this.role = role;
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

}
