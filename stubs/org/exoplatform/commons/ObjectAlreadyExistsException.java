package org.exoplatform.commons;

/**
 * Stand-in for the platform's refusal of a login held by a soft-deleted
 * account.
 */
public class ObjectAlreadyExistsException extends Exception {

  private static final long serialVersionUID = 1L;

}
