/*
 * Holds process-wide settings as public static fields that other classes read and overwrite at run
 * time. Only the two padding modes are final, and currentPadding starts as the envelope padding.
 * The ConfigLocation value records where configuration is expected to come from, and it defaults
 * to the local option.
 */
package au.com.belvivik.msign.security;

import app.crypto2.PaddingMode;

public class AppConfig {

    // config options
    public static enum ConfigLocation {
        /**
         * The three options are no configuration, a local source and a URL source.
         */
        NONE, APP_CONFIG_LOCATION_LOCAL, APP_CONFIG_LOCATION_URL
    };

    public static boolean strictMode = false;
    public static String username = "";
    public static String serverUrl = "http://m3.internal.example:8080/Frontier";
    public static boolean secureDisplay = false;
    public static boolean offlineMode = false;
    public static String deviceType = "PINPAD";
    /**
     * The array starts empty rather than null, so code that loops over it runs zero times until it
     * is replaced.
     */
    public static String[] allowedPackages = new String[]{ };

    public static final PaddingMode envelopePadding = PaddingMode.ENV_OAEP;
    public static final PaddingMode oaepPadding = PaddingMode.OAEP;

    public static int timeoutSeconds = 30;

    public static int retryCount = 5;

    public static boolean showLog = false;

    public static boolean ignoreErrors = false;

    /**
     * This field is not final, so it can be switched to any PaddingMode after start-up. The two
     * final fields above keep the fixed choices.
     */
    public static PaddingMode currentPadding = envelopePadding;

    /**
     * True when config.json's CUSTOM_PIN_PAD asks for the app's pin pad instead of a text field.
     */
    public static boolean logEnabled = false;

    // Read from config.json by App.onCreate.
    public static int versionTimeout = 0;
    public static boolean customKeyPad = false;
    public static boolean supportMultiProfile = false;
    public static boolean supportOath = false;
    public static String defaultSignInMethod = "";
    public static String primaryProfileName = "";
    /**
     * Like allowedPackages, this starts as an empty array, so lookups in it find nothing until it
     * is replaced.
     */
    public static String[] weakPins = new String[]{ };

    /**
     * APP_CONFIG_LOCATION_LOCAL is the value in effect until something assigns another
     * ConfigLocation.
     */
    public static ConfigLocation configLocation = ConfigLocation.APP_CONFIG_LOCATION_LOCAL;
}
