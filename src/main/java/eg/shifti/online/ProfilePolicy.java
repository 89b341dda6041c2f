/*
 * Holds static input checks for profile data: display names are trimmed and checked for length and
 * control characters, and an account check throws when the expected and actual account ids differ.
 */
package eg.shifti.online;

public final class ProfilePolicy {
  private ProfilePolicy() {}

  /**
   * Returns the trimmed name, which must be 1 to 80 characters; for example, "  Ali  " gives
   * "Ali", while a string of only blanks fails as too short.
   */
  public static String name(String value) {
    if (value == null) throw new IllegalArgumentException("name");
    String trimmed = value.trim();
    if (trimmed.isEmpty() || trimmed.length() > 80) {
      throw new IllegalArgumentException("name length");
    }
    for (int i = 0; i < trimmed.length(); i++) {
      char ch = trimmed.charAt(i);
      // Rejects control characters and bidi embedding/isolate marks.
      if (Character.isISOControl(ch)
          || (ch >= '\u202A' && ch <= '\u202E')
          || (ch >= '\u2066' && ch <= '\u2069')) {
        throw new IllegalArgumentException("name controls");
      }
    }
    return trimmed;
  }

  /**
   * Throws when expected is null or empty, whatever actual is, so an unknown account never
   * matches.
   */
  public static void sameAccount(String expected, String actual) {
    if (expected == null || expected.isEmpty() || !expected.equals(actual)) {
      throw new IllegalStateException("account changed");
    }
  }
}
