/*
 * Compares the running app's package name with a '|'-separated list held in Resize.U. When the
 * name is not in the list, it sets App.tickO from hex values in Resize.R, Resize.S and Resize.T.
 */
package au.com.belvivik.msign.ui;

import android.content.Context;

import au.com.belvivik.msign.App;

import java.util.Vector;

public class PackageChecker {

    public static void checkAllowedPackage(Context context) {

        String packageName = context.getPackageName();

        String str = Resize.U;
        String[] allowedKey = str.split("\\|");
        Vector<String> v = new Vector<String>();
        if (allowedKey != null)
            for (String s : allowedKey) {
                v.add(s);
            }
        if (!v.contains(packageName)) {
            App.tickO = ((Integer.parseInt(Resize.R, 16)<<2) & Integer.parseInt(Resize.S, 16));
            App.tickO = (App.tickO | Integer.parseInt(Resize.T, 16));
        }
    }

}
