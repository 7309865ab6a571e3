package io.melbetro.web.security.service;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.exoplatform.commons.ObjectAlreadyExistsException;
import org.exoplatform.container.component.RequestLifeCycle;
import org.exoplatform.portal.config.UserACL;
import org.exoplatform.portal.rest.UserAccount;
import org.exoplatform.portal.rest.UserAccountCreationException;
import org.exoplatform.portal.rest.UserAccountRole;
import org.exoplatform.portal.rest.UserAccountService;
import org.exoplatform.portal.rest.UserAccountUpdateException;
import org.exoplatform.portal.rest.UserFieldValidator;
import org.exoplatform.portal.rest.UserRestResourcesV1;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.exoplatform.services.organization.Group;
import org.exoplatform.services.organization.Membership;
import org.exoplatform.services.organization.MembershipHandler;
import org.exoplatform.services.organization.MembershipType;
import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.organization.Query;
import org.exoplatform.services.organization.User;
import org.exoplatform.services.organization.UserHandler;
import org.exoplatform.services.organization.UserProfile;
import org.exoplatform.services.organization.UserProfileHandler;
import org.exoplatform.services.organization.UserStatus;
import org.exoplatform.services.organization.idm.UserDAOImpl;
import org.exoplatform.services.organization.idm.cache.CacheableMembershipHandlerImpl;
import org.exoplatform.services.organization.idm.cache.CacheableUserHandlerImpl;
import org.exoplatform.services.organization.idm.cache.CacheableUserProfileHandlerImpl;
import org.exoplatform.services.resources.LocaleConfig;
import org.exoplatform.services.resources.LocaleConfigService;
import org.exoplatform.web.login.recovery.PasswordRecoveryService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserAccountServiceImpl implements UserAccountService {

  public static final String                 PLATFORM_USERS_GROUP                 = "/platform/users";

  public static final String                 PLATFORM_EXTERNALS_GROUP             = "/platform/externals";

  public static final String                 PLATFORM_ADMINISTRATORS_GROUP        = "/platform/administrators";

  public static final String                 MEMBER_MEMBERSHIP_TYPE               = "member";

  public static final String                 GENERATED_USERNAME_PREFIX            = "u";

  public static final int                    GENERATED_USERNAME_RANDOM_LENGTH     = 11;

  public static final int                    GENERATION_ATTEMPTS                  = 5;

  public static final String                 IDENTITY_ALREADY_PRESENT_MESSAGE     = "IdentityObject already present";

  private static final String                GENERATED_USERNAME_ALPHABET          =
                                                                         "abcdefghijklmnopqrstuvwxyz" + "0123456789";

  private static final Log                   LOG                                  =
                                                 ExoLogger.getLogger(UserAccountServiceImpl.class);

  private static final String                USERNAME_PREFIX                      = "USERNAME:";

  private static final String                PASSWORD_PREFIX                      = "PASSWORD:";

  private static final String                FIRSTNAME_PREFIX                     = "FIRSTNAME:";

  private static final String                LASTNAME_PREFIX                      = "LASTNAME:";

  private static final String                EMAIL_PREFIX                         = "EMAIL:";

  private final SecureRandom                 random                               = new SecureRandom();

  private UserFieldValidator                 usernameValidator                    = UserRestResourcesV1.USERNAME_VALIDATOR;

  @Autowired
  private OtpService                         otpService;

  @Autowired
  private OrganizationService                organizationService;

  @Autowired
  private UserACL                            userACL;

  @Autowired
  private LocaleConfigService                localeConfigService;

  @Autowired
  private PasswordRecoveryService            passwordRecoveryService;

  @Override
  public void confirmSession(String username, String otpCode) throws IllegalAccessException {
    // The code is checked under the "userAccountEmail" purpose and consumed, so each code confirms
    // at most one session.
    otpService.validateAndConsumeOtp(username, "userAccountEmail", otpCode);
  }

  @Override
  public String createUser(UserAccount account, Locale locale) throws UserAccountCreationException {
    if (account == null) {
      throw new IllegalArgumentException("USER:EMPTY");
    }

    // The locale only selects the language of validation messages, with English as the default.
    Locale validationLocale = (locale == null) ? Locale.ENGLISH : locale;

    // Syntactic validation of all the fields, before anything is touched
    UserAccountRole role = UserAccountRole.parse(account.getRole());
    String language = validateLanguage(account.getLanguage());
    // A blank or absent login selects generation.
    String givenUsername = StringUtils.trimToNull(account.getUserName());
    if (givenUsername != null) {
      validate(usernameValidator, USERNAME_PREFIX, validationLocale, givenUsername);
    }
    // An empty password is treated as none: none is set on creation, and no change happens on
    // update.
    String password = StringUtils.isEmpty(account.getPassword()) ? null : account.getPassword();
    if (password != null) {
      validate(UserRestResourcesV1.PASSWORD_VALIDATOR, PASSWORD_PREFIX, validationLocale, password);
    }
    validate(UserRestResourcesV1.LASTNAME_VALIDATOR, LASTNAME_PREFIX, validationLocale, account.getLastName());
    validate(UserRestResourcesV1.FIRSTNAME_VALIDATOR, FIRSTNAME_PREFIX, validationLocale, account.getFirstName());
    validate(UserRestResourcesV1.EMAIL_VALIDATOR, EMAIL_PREFIX, validationLocale, account.getEmail());

    // Functional validation, before anything is touched
    try {
      // Lookup with UserStatus.ANY, so a deactivated account also blocks its login.
      if (givenUsername != null && findUser(givenUsername) != null) {
        throw new IllegalArgumentException(USERNAME_PREFIX + "ALREADY_EXISTS");
      }
      if (isEmailUsed(account.getEmail())) {
        throw new IllegalArgumentException(EMAIL_PREFIX + "ALREADY_EXISTS");
      }
    } catch (IllegalArgumentException e) {
      throw e;
    } catch (Exception e) {
      throw new UserAccountCreationException("USER:CREATION_FAILED", e);
    }

    // Creation: a generated login that becomes held meanwhile is generated
    // again. Provisionings apply without failing
    User user =
              givenUsername == null ? insertGenerated(account, password, validationLocale) :
                                    insertGiven(givenUsername, account, password);
    String username = user.getUserName();
    applyLanguage(username, language);
    applyRole(user, role);
    applyEnabled(username, account.isEnabled());

    // The response is computed on the account really stored
    readBack(user, role, language, account.isEnabled());
    return username;
  }

  @Override
  public void updateUser(UserAccount account, Locale locale, String modifier) throws UserAccountUpdateException {
    if (account == null || StringUtils.isBlank(account.getUserName())) {
      throw new IllegalArgumentException("USER:EMPTY");
    }

    Locale validationLocale = (locale == null) ? Locale.ENGLISH : locale;
    String username = account.getUserName();
    String password = StringUtils.isEmpty(account.getPassword()) ? null : account.getPassword();

    // Syntactic validation of all the fields, before anything is touched
    if (password != null) {
      validate(UserRestResourcesV1.PASSWORD_VALIDATOR, PASSWORD_PREFIX, validationLocale, password);
    }
    validate(UserRestResourcesV1.LASTNAME_VALIDATOR, LASTNAME_PREFIX, validationLocale, account.getLastName());
    validate(UserRestResourcesV1.FIRSTNAME_VALIDATOR, FIRSTNAME_PREFIX, validationLocale, account.getFirstName());
    validate(UserRestResourcesV1.EMAIL_VALIDATOR, EMAIL_PREFIX, validationLocale, account.getEmail());

    // Functional validation, before anything is touched. The account really
    // stored decides what is really done: impacted fields are only those that
    // really change
    User user = readUser(username);
    if (user == null) {
      throw new IllegalArgumentException("USER:NOT_FOUND");
    }
    // The email is checked only when it differs from the stored one, so an account keeping its own
    // email is not reported as using a taken email.
    if (!StringUtils.equals(user.getEmail(), account.getEmail()) && isEmailUsedQuietly(account.getEmail())) {
      throw new IllegalArgumentException(EMAIL_PREFIX + "ALREADY_EXISTS");
    }
    String language = checkLanguage(username, account.getLanguage());
    boolean enabled = account.isEnabled();
    // Self-disable and super-user checks apply only to a real enabled-to-disabled transition.
    // Re-sending a disabled state for an already disabled account passes.
    if (user.isEnabled() && !enabled) { // only a really happening disable is
      // checked
      if (StringUtils.equals(modifier, username)) {
        throw new IllegalArgumentException("SelfDisable");
      }
      if (StringUtils.equals(userACL.getSuperUser(), username)) {
        throw new IllegalArgumentException("DisableSuperUser");
      }
    }

    // Password change then its read-back check
    if (password != null) {
      try {
        passwordRecoveryService.getActiveChangePasswordConnector().changePassword(username, password);
      } catch (Exception e) {
        throw new IllegalStateException("The password of " + username + " could not be changed", e);
      }
      verifyPassword(username, password);
    }

    // The changed fields and the enabled attribute (reactivating a disabled
    // account is done here too), then the language, non blocking
    writeFields(username, account);
    // This compares against the enabled state read before the password change, so only a real
    // transition calls setEnabled.
    writeEnabled(username, user.isEnabled(), enabled);
    // Null means no language was asked or it equals the stored one, and then nothing is written.
    if (language != null) {
      try {
        storeLanguage(username, language);
      } catch (IllegalStateException e) {
        LOG.warn("The language {} of the updated account {} could not be stored", language, username, e);
      }
    }

    // The response is computed on the account really stored
    readBackUpdate(account, language);
  }

  @Override
  public String getLanguage(String username) {
    try {
      UserProfile profile =
                          organizationService.getUserProfileHandler()
                                             .findUserProfileByName(username);
      // A blank stored value reads as no language.
      return profile == null ? null : StringUtils.trimToNull(profile.getAttribute("user.language"));
    } catch (Exception e) {
      throw new IllegalStateException("The preferred language of " + username + " could not be read", e);
    }
  }

  @Override
  public String generateUsername() {
    StringBuilder username = new StringBuilder(GENERATED_USERNAME_PREFIX);
    // 11 draws from a 36-symbol alphabet give 36^11 possible suffixes, and the login is always 12
    // characters long.
    for (int i = 0; i < GENERATED_USERNAME_RANDOM_LENGTH; i++) {
      username.append(GENERATED_USERNAME_ALPHABET.charAt(random.nextInt(GENERATED_USERNAME_ALPHABET.length())));
    }
    return username.toString();
  }

  /**
   * A held login does not retry, since the administrator asked precisely
   * for it. A soft deleted login refuses the creation yet does not appear
   * in the lookup, which is reported distinctly.
   *
   * @throws UserAccountCreationException if the account cannot be stored
   *           for whatever reason, hiding nothing
   */
  private User insertGiven(String username,
                           UserAccount account,
                           String password) throws UserAccountCreationException {
    try {
      return insert(username, account, password);
    } catch (ObjectAlreadyExistsException e) {
      throw new IllegalArgumentException(USERNAME_PREFIX + "ALREADY_EXISTS_AS_DELETED", e);
    } catch (UsernameRefusedException e) {
      throw new IllegalArgumentException(USERNAME_PREFIX + "ALREADY_EXISTS", e);
    }
  }

  /**
   * A generated login is held: another one is generated, within a bounded
   * number of attempts.
   *
   * @throws UserAccountCreationException if no free login is found
   *           within the bounded number of attempts
   */
  private User insertGenerated(UserAccount account,
                               String password,
                               Locale locale) throws UserAccountCreationException {
    for (int attempt = 1; attempt <= GENERATION_ATTEMPTS; attempt++) {
      String username = generateUsername();
      // At first draw only, so one check for all
      if (attempt == 1) {
        String policyMessage = usernameValidator.validate(locale, username);
        if (StringUtils.isNotBlank(policyMessage)) {
          LOG.warn("The username policy (gatein.validators.userName.*) refuses the generated login form: {}", policyMessage);
          throw new IllegalArgumentException(USERNAME_PREFIX + "GENERATION_NOT_ALLOWED");
        }
      }
      try {
        // A login already held, including by a deactivated account since the lookup uses
        // UserStatus.ANY, is skipped without trying an insert. The insert refusals below cover a
        // login taken between the lookup and the insert.
        if (findUser(username) != null) {
          continue;
        }
        return insert(username, account, password);
      } catch (ObjectAlreadyExistsException | UsernameRefusedException e) {
        LOG.debug("The generated login {} is already held, another one is drawn", username, e);
        // retry
      } catch (UserAccountCreationException e) {
        throw e;
      } catch (Exception e) {
        throw new UserAccountCreationException("USER:CREATION_FAILED", e);
      }
    }
    // Reached after GENERATION_ATTEMPTS (5) consecutive held candidates.
    LOG.error("No free login among {} generated candidates, the account {} was not created", GENERATION_ATTEMPTS, account.getEmail());
    throw new UserAccountCreationException("USER:USERNAME_GENERATION_EXHAUSTED");
  }

  /**
   * Stores the account itself. What the organization service refuses always
   * aborts the creation.
   *
   * @return the stored account
   * @throws UserAccountCreationException if the account cannot be stored for
   *           whatever reason, hiding nothing
   * @throws ObjectAlreadyExistsException if the login is held by a soft
   *           deleted account
   * @throws UsernameRefusedException if the login is already held
   */
  private User insert(String username, UserAccount account, String password) throws UserAccountCreationException,
                                                                              ObjectAlreadyExistsException,
                                                                              UsernameRefusedException {
    UserHandler userHandler = organizationService.getUserHandler();
    User user = userHandler.createUserInstance(username);
    user.setEmail(StringUtils.trim(account.getEmail()));
    user.setFirstName(StringUtils.trim(account.getFirstName()));
    user.setLastName(StringUtils.trim(account.getLastName()));
    if (password != null) {
      user.setPassword(password);
    }
    user.setCreationSource("ui");
    try {
      userHandler.createUser(user, true);
      return user;
    } catch (Exception e) {
      // A soft deleted login is reported before anything else
      int alreadyExistsIndex = ExceptionUtils.indexOfType(e, ObjectAlreadyExistsException.class);
      if (alreadyExistsIndex >= 0) {
        // The exact instance found in the cause chain is rethrown, so callers see the soft-deleted
        // refusal even when the store wraps it.
        throw (ObjectAlreadyExistsException) ExceptionUtils.getThrowableList(e).get(alreadyExistsIndex);
      }
      // The login is already held by another account
      if (isAlreadyPresent(e)) {
        throw new UsernameRefusedException(username, e);
      }
      // Any other failure aborts the creation
      throw new UserAccountCreationException("USER:CREATION_FAILED", e);
    }
  }

  /**
   * Validates the asked language only when it differs from the one stored,
   * since a field left unchanged must not fail a complete request.
   *
   * @return the language to store, or null when the requested language
   *         equals the stored one or no language is asked for
   */
  private String checkLanguage(String username, String language) {
    String asked = StringUtils.trimToNull(language);
    if (asked == null) {
      return null;
    }
    // Only the difference with the stored language counts as a real change
    String current = readableLanguage(username);
    if (StringUtils.equals(asked, current)) {
      return null;
    }
    return validateLanguage(asked);
  }

  private String readableLanguage(String username) {
    try {
      return getLanguage(username);
    } catch (IllegalStateException e) {
      LOG.warn("The preferred language of {} could not be read, the one asked is checked as new", username, e);
      return null;
    }
  }

  private void storeLanguage(String username, String language) {
    try {
      UserProfileHandler profileHandler = organizationService.getUserProfileHandler();
      UserProfile profile = profileHandler.findUserProfileByName(username);
      // An account without a profile gets one, so the language is never dropped for lack of a
      // profile.
      if (profile == null) {
        profile = profileHandler.createUserProfileInstance(username);
      }
      profile.setAttribute("user.language", language);
      profileHandler.saveUserProfile(profile, true);
    } catch (Exception e) {
      throw new IllegalStateException("The preferred language of " + username + " could not be stored", e);
    }
  }

  /**
   * The account is already created: a failure storing its language does not
   * fail the creation.
   */
  private void applyLanguage(String username, String language) {
    if (language == null) {
      return;
    }
    try {
      UserProfileHandler profileHandler = organizationService.getUserProfileHandler();
      UserProfile profile = profileHandler.findUserProfileByName(username);
      if (profile == null) {
        profile = profileHandler.createUserProfileInstance(username);
      }
      profile.setAttribute("user.language", language);
      profileHandler.saveUserProfile(profile, true);
    } catch (Exception e) {
      LOG.warn("The language {} of the created account {} could not be stored", language, username, e);
    }
  }

  /**
   * Assigns the wanted role: an internal account already belongs to
   * platform/users, which external renounces. The account itself is already
   * created: a failure does not fail the creation.
   */
  private void applyRole(User user, UserAccountRole role) {
    String username = user.getUserName();
    try {
      switch (role) {
      case EXTERNAL:
        // Linking to externals comes before leaving /platform/users. If the link fails, the unlink
        // is skipped and the account keeps its internal membership instead of ending up in neither
        // group.
        link(user, PLATFORM_EXTERNALS_GROUP, MEMBER_MEMBERSHIP_TYPE);
        unlink(username, PLATFORM_USERS_GROUP, MEMBER_MEMBERSHIP_TYPE);
        break;
      case ADMINISTRATOR:
        link(user, PLATFORM_ADMINISTRATORS_GROUP, userACL.getAdminMSType());
        break;
      // Any other role relies on the membership in /platform/users given at creation.
      // hasExpectedMemberships still checks that it is there.
      default:
        break;
      }
    } catch (Exception e) {
      LOG.warn("The role {} of the created account {} could not be stored", role, username, e);
    }
  }

  /**
   * Deactivates the created account when asked. A failure does not fail the
   * creation.
   */
  private void applyEnabled(String username, boolean enabled) {
    // Accounts are created enabled, so only a requested deactivation needs a call.
    if (enabled) {
      return;
    }
    try {
      organizationService.getUserHandler().setEnabled(username, false, true);
    } catch (Exception e) {
      LOG.warn("The created account {} could not be deactivated as requested", username, e);
    }
  }

  /**
   * The created account is read back from the store. An account with parts
   * not stored is deactivated and fails the creation, as does an account that
   * is not the one created.
   *
   * @throws UserAccountCreationException when the stored account is not the
   *           one created or is incomplete
   */
  private void readBack(User created, UserAccountRole role, String language, boolean enabled) throws UserAccountCreationException {
    String username = created.getUserName();
    User stored = reload(username);
    // A different creation date means the login now belongs to an account that this request did
    // not create. Nothing is deactivated in that case.
    if (stored == null || !Objects.equals(stored.getCreatedDate(), created.getCreatedDate())) {
      LOG.error("The account {} read back after its creation is not the one this request created, nothing is changed", username);
      throw new UserAccountCreationException("USER:CREATION_FAILED");
    }

    List<String> missing = missingParts(stored, role, language, enabled);
    if (missing.isEmpty()) {
      return;
    }
    String parts = String.join(",", missing);
    if (!stored.isEnabled()) {
      // Already deactivated: nothing more to do
      LOG.warn("The account {} was created deactivated with parts not stored: {}", username, parts);
      // The code carries the login and the missing parts, for example
      // "USER:CREATED_INCOMPLETE:<login>:MEMBERSHIPS,LANGUAGE".
      throw new UserAccountCreationException("USER:CREATED_INCOMPLETE:" + username + ":" + parts);
    }
    // The incomplete account is deactivated, keeping it out at least. The
    // account read back decides, since an IDM storing the disable may
    // refuse it without failing
    try {
      organizationService.getUserHandler().setEnabled(username, false, true);
    } catch (Exception e) {
      LOG.warn("The incomplete account {} could not be deactivated", username, e);
    }
    // This second read is what decides between CREATED_INCOMPLETE and CREATED_INCOMPLETE_ENABLED.
    // A setEnabled call that returns normally is not taken as proof.
    User disabled = reload(username);
    if (disabled != null && !disabled.isEnabled()) {
      LOG.warn("The account {} was created with parts not stored, and deactivated: {}", username, parts);
      throw new UserAccountCreationException("USER:CREATED_INCOMPLETE:" + username + ":" + parts);
    }
    LOG.error("The account {} was created with parts not stored and stays active: {}", username, parts);
    throw new UserAccountCreationException("USER:CREATED_INCOMPLETE_ENABLED:" + username + ":" + parts);
  }

  /**
   * The session caches are dropped, then the account is read back from
   * the store.
   *
   * @throws UserAccountCreationException when the account cannot be read
   */
  private User reload(String username) throws UserAccountCreationException {
    try {
      return reloadUser(username);
    } catch (Exception e) {
      throw new UserAccountCreationException("USER:CREATION_FAILED", e);
    }
  }

  private User reloadUser(String username) throws Exception {
    // The transaction is restarted before the caches are evicted and the store is read. In the
    // reverse order, the old transaction or a cached entry could answer with the pre-write state.
    restartTransaction();
    evict(username);
    return findUser(username);
  }

  /**
   * Compares the stored account with what was requested: memberships,
   * language and enabled attribute.
   *
   * @return the parts not stored, empty when the account is complete
   */
  private List<String> missingParts(User stored, UserAccountRole role, String language, boolean enabled) {
    List<String> missing = new ArrayList<>();
    String username = stored.getUserName();
    if (!hasExpectedMemberships(username, role)) {
      missing.add("MEMBERSHIPS");
    }
    // A null language means none was requested, so it is not checked.
    if (language != null && !StringUtils.equals(language, storedLanguage(username))) {
      missing.add("LANGUAGE");
    }
    // The requested enabled state must match in both directions, whether it was asked for enabled
    // or disabled.
    if (stored.isEnabled() != enabled) {
      missing.add("ENABLED");
    }
    return missing;
  }

  private boolean hasExpectedMemberships(String username, UserAccountRole role) {
    Collection<Membership> memberships;
    try {
      memberships = organizationService.getMembershipHandler().findMembershipsByUser(username);
    } catch (Exception e) {
      // An unreadable membership list is reported as MEMBERSHIPS missing rather than assumed
      // present.
      LOG.warn("The memberships of the created account {} could not be read back", username, e);
      return false;
    }
    if (memberships == null) {
      memberships = Collections.emptyList();
    }
    boolean platformUser = holds(memberships, PLATFORM_USERS_GROUP, MEMBER_MEMBERSHIP_TYPE);
    boolean expected;
    switch (role) {
    case EXTERNAL:
      // An external account must both hold the externals membership and no longer be a member of
      // /platform/users.
      expected = holds(memberships, PLATFORM_EXTERNALS_GROUP, MEMBER_MEMBERSHIP_TYPE) && !platformUser;
      break;
    case ADMINISTRATOR:
      // An administrator keeps /platform/users and also needs the admin membership type in the
      // administrators group.
      expected = platformUser && holds(memberships, PLATFORM_ADMINISTRATORS_GROUP, userACL.getAdminMSType());
      break;
    default:
      expected = platformUser;
      break;
    }
    return expected;
  }

  /**
   * The new password is checked by an authentication, on an active account
   * through the regular one, on a deactivated one straight through the
   * store. Accounts outside the internal store are not checked.
   *
   * @throws UserAccountUpdateException when the new password cannot be
   *           verified or does not authenticate
   */
  private void verifyPassword(String username, String password) throws UserAccountUpdateException {
    restartTransaction();
    evict(username);
    try {
      User stored = findUser(username);
      // Accounts missing after the change, or held outside the internal store, are not verified
      // here.
      if (stored == null || !stored.isInternalStore()) {
        return;
      }
      UserHandler userHandler = organizationService.getUserHandler();
      // The account read back decides which authentication applies
      boolean authenticated;
      // The account read back after the change decides which check applies. A deactivated account
      // is authenticated straight against the database through UserDAOImpl only.
      if (stored.isEnabled()) {
        authenticated = userHandler.authenticate(username, password);
      } else if (userHandler instanceof UserDAOImpl userDAO) {
        authenticated = userDAO.authenticateDB(stored, password);
      } else {
        LOG.error("The new password of the deactivated account {} cannot be checked by {}", username, userHandler.getClass().getName());
        throw new UserAccountUpdateException("USER:PASSWORD_NOT_VERIFIABLE");
      }
      if (!authenticated) {
        LOG.error("The new password of the account {} does not authenticate after its change", username);
        throw new UserAccountUpdateException("USER:PASSWORD_NOT_STORED");
      }
    } catch (UserAccountUpdateException e) {
      throw e;
    } catch (Exception e) {
      throw new UserAccountUpdateException("USER:PASSWORD_NOT_STORED", e);
    }
  }

  /**
   * Stores the names and email when they changed; a failure is only logged.
   */
  private void writeFields(String username, UserAccount account) {
    try {
      // Reads the account again after the password change, so the save starts from the current
      // stored state.
      User user = findUser(username);
      if (user == null) {
        return;
      }
      if (!StringUtils.equals(account.getEmail(), user.getEmail())
          || !StringUtils.equals(account.getLastName(), user.getLastName())
          || !StringUtils.equals(account.getFirstName(), user.getFirstName())) {
        // All three fields are written together once any one of them differs.
        user.setEmail(account.getEmail());
        user.setFirstName(account.getFirstName());
        user.setLastName(account.getLastName());
        // For example, first name "Jane" and last name "Doe" give the display name "Jane Doe".
        user.setDisplayName(account.getFirstName() + " " + account.getLastName());
        organizationService.getUserHandler().saveUser(user, true);
      }
    } catch (Exception e) {
      LOG.warn("The names and email of the account {} could not be stored", username, e);
    }
  }

  private void writeEnabled(String username, boolean storedEnabled, boolean enabled) {
    if (storedEnabled == enabled) {
      return;
    }
    try {
      organizationService.getUserHandler().setEnabled(username, enabled, true);
    } catch (Exception e) {
      LOG.warn("The account {} could not be {}", username, enabled ? "enabled" : "deactivated", e);
    }
  }

  /**
   * The update response is computed from the account really stored: a
   * difference fails the request.
   *
   * @throws UserAccountUpdateException when a requested field is not
   *           stored
   */
  private void readBackUpdate(UserAccount account, String language) throws UserAccountUpdateException {
    String username = account.getUserName();
    User stored;
    try {
      stored = reloadUser(username);
    } catch (Exception e) {
      throw new UserAccountUpdateException("USER:UPDATE_INCOMPLETE", e);
    }
    List<String> mismatches = new ArrayList<>();
    // An account that can no longer be found is itself a mismatch.
    if (stored == null) {
      mismatches.add("account");
    } else {
      // Fields are compared with the request values as given, so the read-back must store exactly
      // what was sent.
      if (!StringUtils.equals(stored.getFirstName(), account.getFirstName())) {
        mismatches.add("firstName");
      }
      if (!StringUtils.equals(stored.getLastName(), account.getLastName())) {
        mismatches.add("lastName");
      }
      if (!StringUtils.equals(stored.getEmail(), account.getEmail())) {
        mismatches.add("email");
      }
      if (stored.isEnabled() != account.isEnabled()) {
        mismatches.add("enabled");
      }
      if (language != null && !StringUtils.equals(language, storedLanguage(username))) {
        mismatches.add("language");
      }
    }
    if (!mismatches.isEmpty()) {
      LOG.error("The account {} read back after its update differs from the request: {}", username, mismatches);
      throw new UserAccountUpdateException("USER:UPDATE_INCOMPLETE");
    }
  }

  private User readUser(String username) {
    try {
      return findUser(username);
    } catch (Exception e) {
      throw new IllegalStateException("The account " + username + " could not be read", e);
    }
  }

  private boolean isEmailUsedQuietly(String email) {
    try {
      return isEmailUsed(email);
    } catch (Exception e) {
      throw new IllegalStateException("The accounts holding an email could not be read", e);
    }
  }

  /**
   * Restarts the current transaction so that the store is read again.
   */
  protected void restartTransaction() {
    RequestLifeCycle.restartTransaction();
  }

  /**
   * Replaces the validator of the username policy.
   */
  void setUsernameValidator(UserFieldValidator usernameValidator) {
    this.usernameValidator = usernameValidator;
  }

  private static boolean holds(Collection<Membership> memberships, String groupId, String membershipType) {
    return memberships.stream()
                      .anyMatch(m -> StringUtils.equals(m.getGroupId(), groupId)
                          && StringUtils.equals(m.getMembershipType(), membershipType));
  }

  private String storedLanguage(String username) {
    try {
      UserProfile profile =
                          organizationService.getUserProfileHandler()
                                             .findUserProfileByName(username);
      // Unlike getLanguage, the value is not trimmed. A read failure returns null, so a requested
      // language then counts as not stored.
      return profile == null ? null : profile.getAttribute("user.language");
    } catch (Exception e) {
      LOG.warn("The language of the account {} could not be read back", username, e);
      return null;
    }
  }

  private void evict(String username) {
    // Only cacheable handlers are evicted. Other handlers are assumed to read the store directly.
    if (organizationService.getUserHandler() instanceof CacheableUserHandlerImpl cachedUsers) {
      cachedUsers.clearCache(username);
    }
    if (organizationService.getUserProfileHandler() instanceof CacheableUserProfileHandlerImpl cachedProfiles) {
      cachedProfiles.clearCache(username);
    }
    if (organizationService.getMembershipHandler() instanceof CacheableMembershipHandlerImpl cachedMemberships) {
      cachedMemberships.clearMembershipCache(username);
    }
  }

  private void link(User user, String groupId, String membershipTypeName) throws Exception {
    Group group = organizationService.getGroupHandler().findGroupById(groupId);
    MembershipType membershipType = organizationService.getMembershipTypeHandler().findMembershipType(membershipTypeName);
    // A missing group or membership type throws, which the callers log as a role not stored.
    if (group == null || membershipType == null) {
      throw new IllegalStateException("Group %s or membership type %s not found".formatted(groupId, membershipTypeName));
    }
    organizationService.getMembershipHandler().linkMembership(user, group, membershipType, true);
  }

  private void unlink(String username, String groupId, String membershipTypeName) throws Exception {
    MembershipHandler membershipHandler = organizationService.getMembershipHandler();
    Membership membership = membershipHandler.findMembershipByUserGroupAndType(username, groupId, membershipTypeName);
    // An absent membership is not an error, so repeating the removal has no effect.
    if (membership != null) {
      membershipHandler.removeMembership(membership.getId(), true);
    }
  }

  private String validateLanguage(String language) {
    String value = StringUtils.trimToNull(language);
    if (value == null) {
      return null;
    }
    Collection<LocaleConfig> configs = localeConfigService.getLocalConfigs();
    if (configs != null) {
      for (LocaleConfig config : configs) {
        // Matching is exact and case-sensitive against the configured locale names. When no
        // configs are available, every non-blank language is INVALID.
        if (StringUtils.equals(config.getLocaleName(), value)) {
          return config.getLocaleName();
        }
      }
    }
    throw new IllegalArgumentException("LANGUAGE:INVALID");
  }

  private User findUser(String username) throws Exception {
    return organizationService.getUserHandler().findUserByName(username, UserStatus.ANY);
  }

  private boolean isEmailUsed(String email) throws Exception {
    Query query = new Query();
    query.setEmail(StringUtils.trim(email));
    // UserStatus.ANY makes an email held by a deactivated account count as used.
    return organizationService.getUserHandler().findUsersByQuery(query, UserStatus.ANY).getSize() > 0;
  }

  private static boolean isAlreadyPresent(Throwable e) {
    // Matches on message text anywhere in the cause chain, so it depends on the store keeping
    // IDENTITY_ALREADY_PRESENT_MESSAGE in its wording. Null messages are skipped.
    return ExceptionUtils.getThrowableList(e).stream()
                         .map(Throwable::getMessage)
                         .anyMatch(message -> message != null && message.contains(IDENTITY_ALREADY_PRESENT_MESSAGE));
  }

  private static void validate(UserFieldValidator validator, String prefix, Locale locale, String value) {
    String message = validator.validate(locale, value);
    // A blank message means the value is accepted. Otherwise the prefix tags the field, for
    // example "EMAIL:" followed by the validator's message.
    if (StringUtils.isNotBlank(message)) {
      throw new IllegalArgumentException(prefix + message);
    }
  }

}
