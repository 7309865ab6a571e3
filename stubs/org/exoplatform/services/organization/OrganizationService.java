package org.exoplatform.services.organization;

import org.exoplatform.services.organization.idm.cache.CacheableMembershipHandlerImpl;
import org.exoplatform.services.organization.idm.cache.CacheableUserHandlerImpl;
import org.exoplatform.services.organization.idm.cache.CacheableUserProfileHandlerImpl;

/**
 * Stand-in for the platform's organization service: an in-memory store of
 * users, profiles, groups and memberships. The platform groups and the
 * membership types "member" and the admin one exist from the start.
 */
public class OrganizationService {

  private final UserHandler           userHandler           = new CacheableUserHandlerImpl(this);

  private final UserProfileHandler    userProfileHandler    = new CacheableUserProfileHandlerImpl();

  private final MembershipHandler     membershipHandler     = new CacheableMembershipHandlerImpl();

  private final GroupHandler          groupHandler          =
                                                   new GroupHandler("/platform/users", "/platform/externals", "/platform/administrators");

  private final MembershipTypeHandler membershipTypeHandler;

  public OrganizationService(String adminMembershipType) {
    membershipTypeHandler = new MembershipTypeHandler("member", adminMembershipType);
  }

  public UserHandler getUserHandler() {
    return userHandler;
  }

  public UserProfileHandler getUserProfileHandler() {
    return userProfileHandler;
  }

  public MembershipHandler getMembershipHandler() {
    return membershipHandler;
  }

  public GroupHandler getGroupHandler() {
    return groupHandler;
  }

  public MembershipTypeHandler getMembershipTypeHandler() {
    return membershipTypeHandler;
  }

}
