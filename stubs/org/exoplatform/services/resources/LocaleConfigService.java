package org.exoplatform.services.resources;

import java.util.Arrays;
import java.util.Collection;

/**
 * Stand-in for the platform's locale configuration: the locales it is given.
 */
public class LocaleConfigService {

  private final Collection<LocaleConfig> configs;

  public LocaleConfigService(String... localeNames) {
    configs = Arrays.stream(localeNames).<LocaleConfig> map(name -> () -> name).toList();
  }

  public Collection<LocaleConfig> getLocalConfigs() {
    return configs;
  }

}
