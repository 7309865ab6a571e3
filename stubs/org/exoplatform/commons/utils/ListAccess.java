package org.exoplatform.commons.utils;

/**
 * Stand-in for the platform's lazy list of results: its size.
 */
public interface ListAccess<E> {

  int getSize();

}
