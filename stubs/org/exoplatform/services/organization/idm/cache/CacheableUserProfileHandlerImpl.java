package org.exoplatform.services.organization.idm.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.exoplatform.services.organization.UserProfile;
import org.exoplatform.services.organization.UserProfileHandler;

/**
 * Stand-in for the platform's cached profile handler: profiles kept in
 * memory, handed out as copies. It caches nothing, so there is nothing to
 * drop.
 */
public class CacheableUserProfileHandlerImpl implements UserProfileHandler {

  private final Map<String, UserProfile> profiles = new ConcurrentHashMap<>();

  @Override
  public UserProfile findUserProfileByName(String username) {
    UserProfile profile = profiles.get(username);
    return profile == null ? null : profile.copy();
  }

  @Override
  public UserProfile createUserProfileInstance(String username) {
    return new UserProfile(username, Map.of());
  }

  @Override
  public void saveUserProfile(UserProfile profile, boolean broadcast) {
    profiles.put(profile.getUserName(), profile.copy());
  }

  public void clearCache(String username) {
    // nothing cached
  }

}
