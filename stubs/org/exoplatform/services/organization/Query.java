package org.exoplatform.services.organization;

/**
 * Stand-in for the platform's user query, by email.
 */
public class Query {

  private String email;

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

}
