package io.melbetro.web.security.service;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Issues one-time codes, one per login and purpose, and checks them once.
 */
@Service
public class OtpService {

  private static final int                   OTP_BOUND = 1_000_000;

  private final SecureRandom                 random    = new SecureRandom();

  private final Map<List<String>, String>    codes     = new ConcurrentHashMap<>();

  /**
   * Issues a new code for the login and purpose, replacing the one issued
   * before. The platform mails it to the account.
   */
  public String generateOtp(String username, String purpose) {
    String code = String.format("%06d", random.nextInt(OTP_BOUND));
    codes.put(Arrays.asList(username, purpose), code);
    return code;
  }

  /**
   * Consumes the code, so it confirms once.
   *
   * @throws IllegalAccessException unless the code is the one issued for the
   *           login and purpose
   */
  public void validateAndConsumeOtp(String username, String purpose, String code) throws IllegalAccessException {
    if (code == null || !codes.remove(Arrays.asList(username, purpose), code)) {
      throw new IllegalAccessException("OTP:INVALID");
    }
  }

}
