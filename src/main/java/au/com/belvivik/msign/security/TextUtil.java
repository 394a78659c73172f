package au.com.belvivik.msign.security;

import java.util.Arrays;

public class TextUtil {
    private static String DIGITS = "0123456789";
    private static String LOWERCASE = "abcdefghijklmnopqrstuvwxyz";
    private static String UPPERCASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static String ALPHANUMERIC = LOWERCASE + UPPERCASE + DIGITS;

    /**
     * Inserts " - " at the midpoint; an odd length puts the extra character in the first half,
     * e.g. "12345" gives "123 - 45".
     */
    public static String splitInHalves(String str) {
        // Strings of four characters or fewer come back unchanged.
        if (str.length() <= 4) return str;

        int mid = str.length()/2;
        if (str.length()%2!=0) {
            mid++;
        }
        str = str.substring(0, mid) + " - " + str.substring(mid, str.length());
        return str;
    }

    public static String stripExtension (String str) {
        // Null and empty strings are returned unchanged.
        if (str == null || str.equals("")) return str;

        // Get position of last '.'; without one the string has no extension.
        int pos = str.lastIndexOf(".");
        if (pos < 0) return str;

        // Otherwise return the string, up to the dot.
        return str.substring(0, pos);
    }

    /**
     * A null or empty issuer counts as allowed; otherwise it must exactly equal one entry of
     * AppConfig.weakPins.
     */
    public static boolean isEmptyOrListed(char[] issuer) {
        if (issuer == null) {
            return true;
        } else {
            if (issuer.length == 0) {
                return true;
            }
        }

        boolean match = Arrays.asList(AppConfig.weakPins).contains(new String(issuer));
        return match;
    }
}
