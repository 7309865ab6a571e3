package org.exoplatform.services.organization.idm.cache;

import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.organization.idm.UserDAOImpl;

/**
 * Stand-in for the platform's cached user handler. The stand-in caches
 * nothing, so there is nothing to drop.
 */
public class CacheableUserHandlerImpl extends UserDAOImpl {

  public CacheableUserHandlerImpl(OrganizationService organizationService) {
    super(organizationService);
  }

  public void clearCache(String username) {
    // nothing cached
  }

}
