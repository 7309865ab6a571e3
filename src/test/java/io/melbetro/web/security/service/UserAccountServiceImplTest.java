/*
 * Runs UserAccountService against the platform context built from Platform, then reads the results
 * straight from the organization handlers to check fields, passwords, memberships and stored
 * languages. Every test shares one context and its in-memory store, so each test uses its own
 * login or a random email. Tests that need a failing collaborator build a second context with one
 * bean replaced and close it afterwards.
 */
package io.melbetro.web.security.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import org.exoplatform.portal.rest.UserAccount;
import org.exoplatform.portal.rest.UserAccountCreationException;
import org.exoplatform.portal.rest.UserAccountService;
import org.exoplatform.portal.rest.UserAccountUpdateException;
import org.exoplatform.portal.rest.UserFieldValidator;
import org.exoplatform.portal.rest.UserRestResourcesV1;
import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.organization.User;
import org.exoplatform.services.organization.UserStatus;
import org.exoplatform.web.login.recovery.ChangePasswordConnector;
import org.exoplatform.web.login.recovery.PasswordRecoveryService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import platform.Platform;

class UserAccountServiceImplTest {

  /**
   * Built once when the class loads and closed only after all tests, so stored accounts and issued
   * codes carry over from one test to the next.
   */
  private static final AnnotationConfigApplicationContext CONTEXT      = new AnnotationConfigApplicationContext(Platform.class);

  private static final UserAccountService                 SERVICE      = CONTEXT.getBean(UserAccountService.class);

  /**
   * Comes from the same context as SERVICE, so the tests see what the service wrote without going
   * through the service.
   */
  private static final OrganizationService                ORGANIZATION = CONTEXT.getBean(OrganizationService.class);

  @AfterAll
  static void close() {
    CONTEXT.close();
  }

  /**
   * A fresh random email on each call keeps a creation from failing with EMAIL:ALREADY_EXISTS.
   * Login and password stay null unless a test sets them.
   */
  private static UserAccount account(String role, String language) {
    UserAccount account = new UserAccount();
    account.setFirstName("Jane");
    account.setLastName("Doe");
    account.setEmail(UUID.randomUUID() + "@example.com");
    account.setRole(role);
    account.setLanguage(language);
    return account;
  }

  private static User stored(String username) {
    // ANY also finds disabled accounts, which several tests check. The result is a copy of the
    // stored account.
    return ORGANIZATION.getUserHandler().findUserByName(username, UserStatus.ANY);
  }

  private static List<String> memberships(String username) {
    // Each membership becomes type:group and the list is sorted, so the check does not depend on
    // the store's order; for example, manager:/platform/administrators sorts before
    // member:/platform/users.
    return ORGANIZATION.getMembershipHandler()
                       .findMembershipsByUser(username)
                       .stream()
                       .map(membership -> membership.getMembershipType() + ":" + membership.getGroupId())
                       .sorted()
                       .toList();
  }

  @Test
  void createsAnAccountWithAGeneratedLogin() throws Exception {
    UserAccount account = account(null, "fr");
    account.setPassword("secret-1");

    // The locale does not choose the stored language: the account's fr is read back below despite
    // Locale.ENGLISH.
    String username = SERVICE.createUser(account, Locale.ENGLISH);

    // The form is u plus 11 characters from a-z and 0-9, 12 in all. The login is also the failure
    // message.
    assertTrue(username.matches("u[a-z0-9]{11}"), username);
    User user = stored(username);
    assertEquals(account.getEmail(), user.getEmail());
    // This proves the password was stored, since authenticate succeeds only for an enabled account
    // whose password matches.
    assertTrue(ORGANIZATION.getUserHandler().authenticate(username, "secret-1"));
    // A null role gives exactly the users group membership.
    assertEquals(List.of("member:/platform/users"), memberships(username));
    assertEquals("fr", SERVICE.getLanguage(username));
  }

  @Test
  void updatesNamesEmailLanguageAndDisables() throws Exception {
    UserAccount account = account(null, "en");
    account.setUserName("jdoe-update");
    SERVICE.createUser(account, Locale.ENGLISH);
    account.setFirstName("Joan");
    account.setEmail("joan-" + account.getEmail());
    account.setLanguage("de");
    account.setEnabled(false);

    // Here root disables another account, which is allowed, unlike the refusals in
    // refusesToDisableOneselfOrTheSuperUser.
    SERVICE.updateUser(account, Locale.ENGLISH, "root");

    User user = stored("jdoe-update");
    assertEquals("Joan", user.getFirstName());
    assertEquals(account.getEmail(), user.getEmail());
    assertFalse(user.isEnabled());
    assertEquals("de", SERVICE.getLanguage("jdoe-update"));
  }

  @Test
  void readsNoLanguageWhenNoneIsStored() throws Exception {
    String username = SERVICE.createUser(account("", null), null);

    assertNull(SERVICE.getLanguage(username));
  }

  @Test
  void generatesLogins() {
    String first = SERVICE.generateUsername();

    assertTrue(first.matches("u[a-z0-9]{11}"), first);
    assertFalse(first.equals(SERVICE.generateUsername()));
  }

  @Test
  void confirmsASessionOnceWithTheIssuedCode() throws Exception {
    OtpService otpService = CONTEXT.getBean(OtpService.class);
    // Codes are kept per login and purpose in the shared OtpService, so these two do not replace
    // each other. The login needs no account.
    String code = otpService.generateOtp("jdoe", "userAccountEmail");
    String other = otpService.generateOtp("jdoe", "another purpose");

    // A code issued for another purpose is refused, so confirmSession checks the userAccountEmail
    // purpose. The failed attempt leaves the stored code in place, because OtpService removes an
    // entry only when the code matches.
    assertThrows(IllegalAccessException.class, () -> SERVICE.confirmSession("jdoe", other));
    assertThrows(IllegalAccessException.class, () -> SERVICE.confirmSession("someone", code));
    SERVICE.confirmSession("jdoe", code);
    // The successful confirmation consumed the code, so a second use fails.
    assertThrows(IllegalAccessException.class, () -> SERVICE.confirmSession("jdoe", code));
  }

  @Test
  void refusesInvalidOrTakenFieldsBeforeCreating() throws Exception {
    UserAccount taken = account(null, null);
    taken.setUserName("jdoe-taken");
    SERVICE.createUser(taken, Locale.ENGLISH);

    UserAccount noLastName = account(null, null);
    noLastName.setLastName(" ");
    // Only the prefix is fixed for a blank last name; the rest of the message is not checked.
    assertTrue(create(noLastName).startsWith("LASTNAME:"));
    UserAccount sameLogin = account(null, null);
    sameLogin.setUserName("jdoe-taken");
    assertEquals("USERNAME:ALREADY_EXISTS", create(sameLogin));
    UserAccount sameEmail = account(null, null);
    sameEmail.setEmail(taken.getEmail());
    assertEquals("EMAIL:ALREADY_EXISTS", create(sameEmail));
    // Uppercase EN is refused, while lowercase languages such as fr and de are stored in other
    // tests.
    assertEquals("LANGUAGE:INVALID", create(account(null, "EN")));
    assertEquals("ROLE:INVALID", create(account("guest", null)));
  }

  private static String create(UserAccount account) {
    // Field refusals arrive as an IllegalArgumentException with the code as message. This differs
    // from the checked UserAccountCreationException raised by a later failure.
    return assertThrows(IllegalArgumentException.class, () -> SERVICE.createUser(account, Locale.ENGLISH)).getMessage();
  }

  @Test
  void refusesGenerationWhenThePolicyRefusesTheGeneratedForm() {
    UserAccountServiceImpl service = CONTEXT.getBean(UserAccountServiceImpl.class);
    try {
      // A policy of logins of at most 8 characters refuses the 12 of the generated form
      service.setUsernameValidator(new UserFieldValidator("userName", 3, 8, null));
      // No login is set, so the service must generate one, and a policy of at most 8 characters
      // rejects its 12-character form.
      assertEquals("USERNAME:GENERATION_NOT_ALLOWED", create(account(null, null)));
    } finally {
      // Restored even when the assertion fails, because the bean is shared by every later test.
      service.setUsernameValidator(UserRestResourcesV1.USERNAME_VALIDATOR);
    }
  }

  @Test
  void givesTheMembershipsOfTheRole() throws Exception {
    String external = SERVICE.createUser(account("external", null), Locale.ENGLISH);
    String administrator = SERVICE.createUser(account("ADMINISTRATOR", null), Locale.ENGLISH);

    // The store links the users membership on every creation, yet it is absent here: an external
    // account ends up only in the externals group.
    assertEquals(List.of("member:/platform/externals"), memberships(external));
    // An administrator keeps the users membership and also gets the manager type in the
    // administrators group.
    assertEquals(List.of("manager:/platform/administrators", "member:/platform/users"), memberships(administrator));
  }

  /**
   * The platform with one of its beans replaced: explicitly registered, it
   * wins over the platform's own.
   */
  private static <T> AnnotationConfigApplicationContext platformWith(String name, Class<T> type, Supplier<T> bean) {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.register(Platform.class);
    context.registerBean(name, type, bean);
    // The context can serve beans only after refresh. The caller owns it and must close it, as the
    // tests do with try-with-resources.
    context.refresh();
    return context;
  }

  @Test
  void deactivatesAnAccountCreatedIncomplete() throws Exception {
    // An organization without the admin membership type of UserACL cannot store the administrator role
    Supplier<OrganizationService> organization = () -> new OrganizationService("publisher");
    try (AnnotationConfigApplicationContext context = platformWith("organizationService", OrganizationService.class, organization)) {
      UserAccount account = account("administrator", "fr");
      account.setUserName("jdoe-admin");

      String code = assertThrows(UserAccountCreationException.class,
                                 () -> context.getBean(UserAccountService.class).createUser(account, Locale.ENGLISH)).getMessage();

      // The code names the login and the failed step, and the account itself was still stored, as
      // the next check shows.
      assertEquals("USER:CREATED_INCOMPLETE:jdoe-admin:MEMBERSHIPS", code);
      assertFalse(context.getBean(OrganizationService.class).getUserHandler().findUserByName("jdoe-admin", UserStatus.ANY).isEnabled());
    }
  }

  @Test
  void refusesToDisableOneselfOrTheSuperUser() throws Exception {
    UserAccount account = account(null, null);
    // root is the super user of this context, as the DisableSuperUser refusal below shows.
    account.setUserName("root");
    SERVICE.createUser(account, Locale.ENGLISH);
    account.setEnabled(false);

    // Both refusals apply when root disables root, and SelfDisable is the one reported.
    assertEquals("SelfDisable", assertThrows(IllegalArgumentException.class,
                                             () -> SERVICE.updateUser(account, Locale.ENGLISH, "root")).getMessage());
    assertEquals("DisableSuperUser", assertThrows(IllegalArgumentException.class,
                                                  () -> SERVICE.updateUser(account, Locale.ENGLISH, "admin")).getMessage());
    assertTrue(stored("root").isEnabled());
  }

  @Test
  void checksThePasswordChangeOfADeactivatedAccount() throws Exception {
    UserAccount account = account(null, null);
    account.setUserName("jdoe-disabled");
    account.setPassword("secret-1");
    // Created disabled, so the password update below targets a deactivated account.
    account.setEnabled(false);
    SERVICE.createUser(account, Locale.ENGLISH);
    account.setPassword("secret-2");

    SERVICE.updateUser(account, Locale.ENGLISH, "root");

    User user = stored("jdoe-disabled");
    assertFalse(user.isEnabled());
    // Read from the stored copy, because authenticate gives false for any disabled account in this
    // store.
    assertEquals("secret-2", user.getPassword());

    // A connector that drops the new password
    Supplier<PasswordRecoveryService> dropping = () -> new PasswordRecoveryService(null) {
      @Override
      public ChangePasswordConnector getActiveChangePasswordConnector() {
        // Ignores both arguments, so the stored password stays secret-1.
        return (username, password) -> {
        };
      }
    };
    // A new context with its own store, so jdoe-disabled can be created again under the same
    // login.
    try (AnnotationConfigApplicationContext context = platformWith("passwordRecoveryService", PasswordRecoveryService.class, dropping)) {
      UserAccountService service = context.getBean(UserAccountService.class);
      // Reset to secret-1, so the update to secret-2 below is a change that the dropping connector
      // loses.
      account.setPassword("secret-1");
      service.createUser(account, Locale.ENGLISH);
      account.setPassword("secret-2");

      // A dropped password surfaces as the checked UserAccountUpdateException with
      // USER:PASSWORD_NOT_STORED.
      assertEquals("USER:PASSWORD_NOT_STORED", assertThrows(UserAccountUpdateException.class,
                                                            () -> service.updateUser(account, Locale.ENGLISH, "root")).getMessage());
    }
  }

}
