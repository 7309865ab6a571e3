package org.exoplatform.services.organization;

import java.util.Date;

/**
 * Stand-in for the platform's user: the account's fields. The store hands
 * out copies, so a change is stored only by saving it.
 */
public class User implements Cloneable {

  private final String userName;

  private String       password;

  private String       firstName;

  private String       lastName;

  private String       email;

  private String       displayName;

  private String       creationSource;

  private Date         createdDate;

  private boolean      enabled = true;

  public User(String userName) {
    this.userName = userName;
  }

  public String getUserName() {
    return userName;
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

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public void setCreationSource(String creationSource) {
    this.creationSource = creationSource;
  }

  public Date getCreatedDate() {
    return createdDate;
  }

  public void setCreatedDate(Date createdDate) {
    this.createdDate = createdDate;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * The accounts of this store are all in the internal one.
   */
  public boolean isInternalStore() {
    // Always true in this stub, while on the platform an account that comes from an external
    // directory gives false.
    return true;
  }

  @Override
  public User clone() {
    try {
      return (User) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

}
