package org.exoplatform.services.organization;

/**
 * Stand-in for the platform's account status filter: the service reads
 * enabled and deactivated accounts alike.
 */
public enum UserStatus {
  ANY
}
