package org.exoplatform.services.organization;

import org.exoplatform.commons.utils.ListAccess;

/**
 * Stand-in for the platform's user handler.
 */
public interface UserHandler {

  User createUserInstance(String username);

  void createUser(User user, boolean broadcast) throws Exception;

  void saveUser(User user, boolean broadcast);

  void setEnabled(String username, boolean enabled, boolean broadcast);

  User findUserByName(String username, UserStatus status);

  ListAccess<User> findUsersByQuery(Query query, UserStatus status);

  boolean authenticate(String username, String password);

}
