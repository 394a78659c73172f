/*
 * Reports whether accessibility or touch exploration is on, and turns text into a space-separated
 * form for a screen reader, with some characters swapped for spoken words or for the other letter
 * case. The three static methods share no state and can be called in any order.
 */
package au.com.belvivik.msign.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.accessibility.AccessibilityManager;

@SuppressLint("NewApi")
public class AccessibilityHelper {

    /**
     * Returns false when the system gives no AccessibilityManager. Touch exploration is only
     * queried above API level 13, so on older levels the result rests on isEnabled alone.
     */
    public static boolean isAccessibilityEnabled(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager != null) {
            boolean accessibilityEnabled = manager.isEnabled();
            boolean exploreByTouchEnabled = false;
            if (Build.VERSION.SDK_INT > 13) {
                exploreByTouchEnabled = manager.isTouchExplorationEnabled();
            }
            return (accessibilityEnabled || exploreByTouchEnabled);
        }
        return false;
    }

    // Separates every character with spaces so a screen reader reads them one by one.
    public static String spellOutSensitive(String pam) {
        String pamspeak = "";
        if (null != pam) {
            char[] chars = pam.toCharArray();
            for (char ch : chars) {
                // Each character is followed by one space, so "a0" becomes "a 0 " before the
                // replacements run.
                pamspeak += ch + " ";
            }
            // The replacements run in order over the whole spaced string. None of the inserted
            // words contains a character that a later replace targets, so each later replace
            // changes only characters from the input. For example, "a 0 " becomes "a  zero  ", and
            // then "a  zero" after trim.
            pamspeak = pamspeak.replace("0", " zero ");
            pamspeak = pamspeak.replace("g", " G ");
            pamspeak = pamspeak.replace("m", " M ");
            pamspeak = pamspeak.replace("l", " L ");
            pamspeak = pamspeak.replace("n", " N ");
            pamspeak = pamspeak.replace("s", " S ");
            pamspeak = pamspeak.replace("K", " k ");
            pamspeak = pamspeak.replace("J", " j ");
        }
        // A null input skips the loop and yields the empty string.
        return pamspeak.trim();
    }

    /**
     * Example: "1.0" becomes "1 . 0 ", then "1 .  zero  ", then "1  dot   zero  ", and after trim
     * "1  dot   zero".
     */
    public static String spellOutNumeric(String pam) {
        String pamspeak = "";
        if (null != pam) {
            char[] chars = pam.toCharArray();
            for (char ch : chars) {
                pamspeak += ch + " ";
            }
            pamspeak = pamspeak.replace("0", " zero ");
            pamspeak = pamspeak.replace(".", " dot ");
        }
        return pamspeak.trim();
    }

}
