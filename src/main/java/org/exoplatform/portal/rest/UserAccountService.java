package org.exoplatform.portal.rest;

import java.util.Locale;

/**
 * Creates and updates user accounts, reads their language, generates logins
 * and confirms sessions with one-time codes.
 */
public interface UserAccountService {

  void confirmSession(String username, String otpCode) throws IllegalAccessException;

  /**
   * @return the login of the created account
   */
  String createUser(UserAccount account, Locale locale) throws UserAccountCreationException;

  void updateUser(UserAccount account, Locale locale, String modifier) throws UserAccountUpdateException;

  /**
   * @return the preferred language of the account, null when none is stored
   */
  String getLanguage(String username);

  String generateUsername();

}
