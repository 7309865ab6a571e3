package org.exoplatform.services.organization;

/**
 * Stand-in for the platform's membership type, known by its name.
 */
public interface MembershipType {

  String getName();

}
