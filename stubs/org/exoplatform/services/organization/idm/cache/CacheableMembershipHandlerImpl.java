package org.exoplatform.services.organization.idm.cache;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.exoplatform.services.organization.Group;
import org.exoplatform.services.organization.Membership;
import org.exoplatform.services.organization.MembershipHandler;
import org.exoplatform.services.organization.MembershipType;
import org.exoplatform.services.organization.User;

/**
 * Stand-in for the platform's cached membership handler: memberships kept in
 * memory by id. It caches nothing, so there is nothing to drop.
 */
public class CacheableMembershipHandlerImpl implements MembershipHandler {

  private final Map<String, Membership> memberships = new ConcurrentHashMap<>();

  /**
   * Broadcast is ignored here and in removeMembership; on the platform, true notifies membership
   * listeners.
   */
  @Override
  public void linkMembership(User user, Group group, MembershipType type, boolean broadcast) {
    Membership membership = new Membership(user.getUserName(), group.getId(), type.getName());
    memberships.put(membership.getId(), membership);
  }

  @Override
  public Collection<Membership> findMembershipsByUser(String username) {
    return memberships.values().stream().filter(membership -> membership.getUserName().equals(username)).toList();
  }

  @Override
  public Membership findMembershipByUserGroupAndType(String username, String groupId, String type) {
    return memberships.get(new Membership(username, groupId, type).getId());
  }

  @Override
  public void removeMembership(String id, boolean broadcast) {
    memberships.remove(id);
  }

  /**
   * Empty here; the platform's handler drops the login's cached memberships.
   */
  public void clearMembershipCache(String username) {
    // nothing cached
  }

}
