package platform;

import org.exoplatform.portal.config.UserACL;
import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.resources.LocaleConfigService;
import org.exoplatform.web.login.recovery.PasswordRecoveryService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for the platform that hosts the add-on: it declares the stand-in
 * beans and scans the add-on, so that Spring creates its services and sets
 * their fields.
 */
@Configuration
@ComponentScan("io.melbetro.web.security")
public class Platform {

  @Bean
  public UserACL userACL() {
    return new UserACL("root", "manager");
  }

  @Bean
  public OrganizationService organizationService(UserACL userACL) {
    return new OrganizationService(userACL.getAdminMSType());
  }

  @Bean
  public LocaleConfigService localeConfigService() {
    return new LocaleConfigService("en", "fr", "de");
  }

  @Bean
  public PasswordRecoveryService passwordRecoveryService(OrganizationService organizationService) {
    return new PasswordRecoveryService(organizationService);
  }

}
