package org.exoplatform.portal.rest;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform's validator of an account field: mandatory,
 * within length bounds and, where given, of a pattern. The system properties
 * gatein.validators.FIELD.length.min, .length.max and .regexp replace the
 * bounds and the pattern.
 */
public class UserFieldValidator {

  private final String  field;

  private final int     minLength;

  private final int     maxLength;

  private final Pattern pattern;

  public UserFieldValidator(String field, int minLength, int maxLength, String regexp) {
    String property = "gatein.validators." + field + ".";
    this.field = field;
    this.minLength = Integer.getInteger(property + "length.min", minLength);
    this.maxLength = Integer.getInteger(property + "length.max", maxLength);
    regexp = System.getProperty(property + "regexp", regexp);
    this.pattern = regexp == null ? null : Pattern.compile(regexp);
  }

  /**
   * @return null when the value is accepted, else an English message
   */
  public String validate(Locale locale, String value) {
    if (value == null || value.isBlank()) {
      return "The field " + field + " is required";
    }
    if (value.length() < minLength || value.length() > maxLength) {
      return "The field " + field + " must have from " + minLength + " to " + maxLength + " characters";
    }
    if (pattern != null && !pattern.matcher(value).matches()) {
      return "The field " + field + " does not have the expected form";
    }
    return null;
  }

}
