package org.exoplatform.services.organization;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's user profile: attributes of an account.
 */
public class UserProfile {

  private final String              userName;

  private final Map<String, String> attributes;

  public UserProfile(String userName, Map<String, String> attributes) {
    this.userName = userName;
    this.attributes = new HashMap<>(attributes);
  }

  public String getUserName() {
    return userName;
  }

  public String getAttribute(String name) {
    return attributes.get(name);
  }

  public void setAttribute(String name, String value) {
    attributes.put(name, value);
  }

  public UserProfile copy() {
    return new UserProfile(userName, attributes);
  }

}
