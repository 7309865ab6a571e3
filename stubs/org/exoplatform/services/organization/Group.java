package org.exoplatform.services.organization;

/**
 * Stand-in for the platform's group, known by its id.
 */
public interface Group {

  String getId();

}
