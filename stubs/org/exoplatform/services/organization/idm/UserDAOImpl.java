package org.exoplatform.services.organization.idm;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.utils.ListAccess;
import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.organization.Query;
import org.exoplatform.services.organization.User;
import org.exoplatform.services.organization.UserHandler;
import org.exoplatform.services.organization.UserStatus;

/**
 * Stand-in for the platform's user store: accounts kept in memory, handed
 * out as copies.
 */
public class UserDAOImpl implements UserHandler {

  private final Map<String, User>   users = new ConcurrentHashMap<>();

  private final OrganizationService organizationService;

  public UserDAOImpl(OrganizationService organizationService) {
    this.organizationService = organizationService;
  }

  @Override
  public User createUserInstance(String username) {
    return new User(username);
  }

  /**
   * Stamps the creation date of the given account and stores a copy, member
   * of /platform/users as the platform's new-user setting makes it.
   */
  @Override
  public void createUser(User user, boolean broadcast) throws Exception {
    user.setCreatedDate(new Date());
    if (users.putIfAbsent(user.getUserName(), user.clone()) != null) {
      throw new Exception("IdentityObject already present: " + user.getUserName());
    }
    organizationService.getMembershipHandler()
                       .linkMembership(user,
                                       organizationService.getGroupHandler().findGroupById("/platform/users"),
                                       organizationService.getMembershipTypeHandler().findMembershipType("member"),
                                       broadcast);
  }

  @Override
  public void saveUser(User user, boolean broadcast) {
    users.put(user.getUserName(), user.clone());
  }

  @Override
  public void setEnabled(String username, boolean enabled, boolean broadcast) {
    users.computeIfPresent(username, (name, user) -> {
      user.setEnabled(enabled);
      return user;
    });
  }

  /**
   * The status is ignored here, whereas the platform's store filters by it. With ANY, the only
   * status in this stub, both return any stored account.
   */
  @Override
  public User findUserByName(String username, UserStatus status) {
    User user = users.get(username);
    return user == null ? null : user.clone();
  }

  /**
   * Counts email matches and ignores the status, which the platform's store filters by.
   */
  @Override
  public ListAccess<User> findUsersByQuery(Query query, UserStatus status) {
    int size = (int) users.values().stream().filter(user -> StringUtils.equalsIgnoreCase(user.getEmail(), query.getEmail())).count();
    return () -> size;
  }

  /**
   * True only for an enabled account with that password.
   */
  @Override
  public boolean authenticate(String username, String password) {
    User user = users.get(username);
    return user != null && user.isEnabled() && authenticateDB(user, password);
  }

  /**
   * Checks the password whatever the state of the account.
   */
  public boolean authenticateDB(User user, String password) {
    return password != null && password.equals(user.getPassword());
  }

}
