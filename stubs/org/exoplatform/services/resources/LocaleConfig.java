package org.exoplatform.services.resources;

/**
 * Stand-in for the platform's configured locale, known by its name.
 */
public interface LocaleConfig {

  String getLocaleName();

}
