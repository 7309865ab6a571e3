package org.exoplatform.portal.rest;

import org.apache.commons.lang3.StringUtils;

public enum UserAccountRole {
  INTERNAL, EXTERNAL, ADMINISTRATOR;

  /**
   * Part of the syntactic validation: no role gives the regular internal one,
   * a name matches whatever its case.
   *
   * @throws IllegalArgumentException "ROLE:INVALID" for any other value
   */
  public static UserAccountRole parse(String value) {
    if (StringUtils.isBlank(value)) {
      return INTERNAL;
    }
    for (UserAccountRole role : values()) {
      if (role.name().equalsIgnoreCase(value.trim())) {
        return role;
      }
    }
    throw new IllegalArgumentException("ROLE:INVALID");
  }
}
