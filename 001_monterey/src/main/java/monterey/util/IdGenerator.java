/*
 * Builds an id of the requested length by drawing each character uniformly from 62 letters and
 * digits, using one shared SecureRandom. A length of 0 gives an empty string; a negative length
 * throws from the StringBuilder constructor.
 */
package monterey.util;

import java.security.SecureRandom;

/**
 * Makes random alphanumeric ids.
 */
public class IdGenerator {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String makeRandomId(int length) {
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            result.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return result.toString();
    }
}
