package org.exoplatform.services.organization;

import java.util.Collection;

/**
 * Stand-in for the platform's membership handler.
 */
public interface MembershipHandler {

  void linkMembership(User user, Group group, MembershipType type, boolean broadcast);

  Collection<Membership> findMembershipsByUser(String username);

  Membership findMembershipByUserGroupAndType(String username, String groupId, String type);

  void removeMembership(String id, boolean broadcast);

}
