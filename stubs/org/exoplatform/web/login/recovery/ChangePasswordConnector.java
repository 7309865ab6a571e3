package org.exoplatform.web.login.recovery;

/**
 * Stand-in for the platform's connector that changes a password.
 */
public interface ChangePasswordConnector {

  void changePassword(String username, String password) throws Exception;

}
