package org.exoplatform.services.organization;

/**
 * Stand-in for the platform's membership: an account holds a type in a
 * group.
 */
public class Membership {

  private final String userName;

  private final String groupId;

  private final String membershipType;

  public Membership(String userName, String groupId, String membershipType) {
    this.userName = userName;
    this.groupId = groupId;
    this.membershipType = membershipType;
  }

  public String getId() {
    return membershipType + ":" + userName + ":" + groupId;
  }

  public String getUserName() {
    return userName;
  }

  public String getGroupId() {
    return groupId;
  }

  public String getMembershipType() {
    return membershipType;
  }

}
