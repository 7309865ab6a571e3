package org.exoplatform.services.organization;

import java.util.Set;

/**
 * Stand-in for the platform's membership type handler: the types it is
 * given.
 */
public class MembershipTypeHandler {

  private final Set<String> names;

  public MembershipTypeHandler(String... names) {
    this.names = Set.of(names);
  }

  public MembershipType findMembershipType(String name) {
    return names.contains(name) ? () -> name : null;
  }

}
