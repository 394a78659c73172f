/*
 * Decides whether the app runs in an ordinary device environment and stores the verdict in
 * App.tickF. checkEnvironment reads three system properties through getSystemProperty and asks
 * hasEmulatorFiles whether any listed file exists. Only when all four tests are negative does
 * tickF get the pass value. Any exception gives the fail value. The property keys, expected
 * values, encoded paths and flag parts all come from Resize.
 */
package au.com.belvivik.msign.network;

import android.content.Context;
import android.os.Environment;

import au.com.belvivik.msign.App;
import au.com.belvivik.msign.security.CryptoUtils;
import au.com.belvivik.msign.ui.Resize;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Runtime environment detection.
 * Checks system properties and the presence of listed files.
 * The result is stored in App.tickF.
 */
public class EnvironmentChecker {

    public static void checkEnvironment(final Context context) {
        context.getResources();
        try {
            final String firstProperty = getSystemProperty(Resize.firstPropertyKey, context);
            // A null property value throws here, and the catch below then stores the fail value.
            final boolean firstPropertyMatches = firstProperty.contains(Resize.firstPropertyMarker);

            final String secondProperty = getSystemProperty(Resize.secondPropertyKey, context);
            // The second property counts as set when it is non-empty and not "0". For example, "1"
            // sets it, while "" and "0" do not.
            final boolean secondPropertySet = secondProperty.length() > 0 && !secondProperty.equals("0");

            final String thirdProperty = getSystemProperty(Resize.thirdPropertyKey, context);
            final boolean thirdPropertyMatches = thirdProperty.equals(Resize.thirdPropertyValue);

            final boolean hasEmuDirs = hasEmulatorFiles();

            if (!secondPropertySet && !firstPropertyMatches && !thirdPropertyMatches && !hasEmuDirs) {
                // The fail value is the hex base shifted left two bits and masked. The pass value
                // is that same value OR'd with the pass bit, so the two differ only in that bit.
                App.tickF = (Integer.parseInt(Resize.flagBaseHex, 16) << 2 & Integer.parseInt(Resize.flagMaskHex, 16)) | Integer.parseInt(Resize.flagPassBitHex, 16);
            } else {
                App.tickF = Integer.parseInt(Resize.flagBaseHex, 16) << 2 & Integer.parseInt(Resize.flagMaskHex, 16);
            }
        } catch (Exception e) {
            // Reflection failures from getSystemProperty, and parse errors in the flag parts, land
            // here and give the fail value.
            App.tickF = Integer.parseInt(Resize.flagBaseHex, 16) << 2 & Integer.parseInt(Resize.flagMaskHex, 16);
        }
    }

    /**
     * Returns true if at least one listed path exists. Each path is Base64-decoded first. The
     * first set is appended to the external storage directory and the second is used as absolute
     * paths. check ORs in one bit per file, so a single hit is enough, and an exception part way
     * through still returns what was found before it.
     */
    public static boolean hasEmulatorFiles() {
        int check = 0;
        try {
            // Paths relative to the external storage directory
            final String[] storagePaths = Resize.retrievePositionEmu();
            for (final String encodedPath : storagePaths) {
                final String decoded = CryptoUtils.decodeBase64Quietly(encodedPath);
                // The File is built by string concatenation, so each decoded path must start with
                // a separator to land inside the storage directory.
                final File file = new File(Environment.getExternalStorageDirectory() + decoded);
                check |= (file.exists() ? 1 : 0);
            }
            final String[] absolutePaths = Resize.retrievePositionEmui();
            for (final String encodedPath : absolutePaths) {
                final String decoded = CryptoUtils.decodeBase64Quietly(encodedPath);
                final File file = new File(decoded);
                check |= (file.exists() ? 1 : 0);
            }
            return (check & 1) != 0;
        } catch (Exception e) {
            return (check & 1) != 0;
        }
    }

    /**
     * Loads the class named by Resize.propertyClassName and reflectively calls its one-String
     * method named by Resize.propertyMethodName. Passing clazz as the receiver works only because
     * the method is static, where the receiver is ignored. Every reflective failure propagates to
     * checkEnvironment.
     */
    private static String getSystemProperty(final String name, final Context context) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final Class clazz = Class.forName(Resize.propertyClassName);
        final Method method = clazz.getMethod(Resize.propertyMethodName, String.class);
        return (String)method.invoke(clazz, name);
    }
}
