package org.exoplatform.services.organization;

import java.util.Set;

/**
 * Stand-in for the platform's group handler: the groups it is given.
 */
public class GroupHandler {

  private final Set<String> ids;

  public GroupHandler(String... ids) {
    this.ids = Set.of(ids);
  }

  public Group findGroupById(String id) {
    return ids.contains(id) ? () -> id : null;
  }

}
