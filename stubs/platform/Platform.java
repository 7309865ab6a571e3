package platform;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import io.melbetro.web.security.service.OtpService;
import org.exoplatform.portal.config.UserACL;
import org.exoplatform.portal.rest.UserAccount;
import org.exoplatform.portal.rest.UserAccountService;
import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.resources.LocaleConfigService;
import org.exoplatform.web.login.recovery.PasswordRecoveryService;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for the platform that hosts the add-on: it declares the stand-in
 * beans and scans the add-on, so that Spring creates its services and sets
 * their fields. Its main takes requests on standard input, one a line, as the
 * platform's REST layer passes them on, and prints each result or refusal.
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

  public static void main(String[] args) throws Exception {
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Platform.class)) {
      UserAccountService service = context.getBean(UserAccountService.class);
      OtpService otpService = context.getBean(OtpService.class);
      BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
      for (String line; (line = input.readLine()) != null;) {
        String[] words = line.trim().split("\\s+");
        try {
          System.out.println(switch (words[0]) {
          case "create" -> service.createUser(account(fields(words)), Locale.ENGLISH);
          case "update" -> {
            Map<String, String> fields = fields(words);
            String modifier = fields.remove("modifier");
            service.updateUser(account(fields), Locale.ENGLISH, modifier);
            yield "updated";
          }
          case "language" -> Objects.requireNonNullElse(service.getLanguage(words[1]), "no language");
          case "generate" -> service.generateUsername();
          // Stands in for the mail that carries the code
          case "otp" -> otpService.generateOtp(words[1], "userAccountEmail");
          case "confirm" -> {
            service.confirmSession(words[1], words[2]);
            yield "session confirmed";
          }
          default -> "unknown request: " + words[0];
          });
        } catch (Exception e) {
          System.out.println(e.getMessage());
        }
      }
    }
  }

  /**
   * The name=value words after the request's own.
   */
  private static Map<String, String> fields(String[] words) {
    Map<String, String> fields = new HashMap<>();
    for (int i = 1; i < words.length; i++) {
      String[] field = words[i].split("=", 2);
      fields.put(field[0], field.length > 1 ? field[1] : "");
    }
    return fields;
  }

  private static UserAccount account(Map<String, String> fields) {
    BeanWrapper account = new BeanWrapperImpl(new UserAccount());
    account.setPropertyValues(fields);
    return (UserAccount) account.getWrappedInstance();
  }

}
