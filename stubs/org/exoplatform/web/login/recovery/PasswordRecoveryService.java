package org.exoplatform.web.login.recovery;

import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.organization.User;
import org.exoplatform.services.organization.UserHandler;
import org.exoplatform.services.organization.UserStatus;

/**
 * Stand-in for the platform's password recovery service: its connector
 * stores the new password in the organization store.
 */
public class PasswordRecoveryService {

  private final OrganizationService organizationService;

  public PasswordRecoveryService(OrganizationService organizationService) {
    this.organizationService = organizationService;
  }

  public ChangePasswordConnector getActiveChangePasswordConnector() {
    return (username, password) -> {
      UserHandler userHandler = organizationService.getUserHandler();
      User user = userHandler.findUserByName(username, UserStatus.ANY);
      user.setPassword(password);
      userHandler.saveUser(user, true);
    };
  }

}
