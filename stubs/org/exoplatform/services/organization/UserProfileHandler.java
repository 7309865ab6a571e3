package org.exoplatform.services.organization;

/**
 * Stand-in for the platform's user profile handler.
 */
public interface UserProfileHandler {

  UserProfile findUserProfileByName(String username);

  UserProfile createUserProfileInstance(String username);

  void saveUserProfile(UserProfile profile, boolean broadcast);

}
