/*
 * Scans the installed applications for package names in the pipe-separated Resize.V, and writes
 * the result to App.tickP and App.sessionKey. op1 and op2 start equal. op1 gains the Resize.T bits
 * only when a listed package is installed or when fewer than 25 applications are installed. If op1
 * still equals op2 at the end, tickP is reset to the base value and sessionKey is cleared.
 */
package au.com.belvivik.msign.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import au.com.belvivik.msign.App;
import au.com.belvivik.msign.ui.Resize;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

public class InstalledAppChecker {

    /**
     * Null entries are skipped and the rest are hashed back to back. The digest object is new on
     * each call, so no state carries over.
     */
    private static byte[] hashWithDigest(Digest d, byte[]... values) {
        byte[] out = new byte[d.getDigestSize()];
        for (byte[] value: values) {
            if (value != null) {
                d.update(value, 0, value.length);
            }
        }
        d.doFinal(out, 0);
        return out;
    }

    static byte[] sha256(byte[]... values) {
        return hashWithDigest(new SHA256Digest(), values);
    }

    // Looks for installed packages from the Resize.V list; on a hit App.sessionKey holds
    // the first four bytes of the package name's SHA-256 as hex.
    public static void checkInstalledApps(Context context) {
        PackageManager pm = context.getPackageManager();
        // The pipe is escaped because split takes a regex, so "a|b" gives ["a","b"] and a string
        // with no pipe gives one element.
        String[] blackListedPackages = Resize.V.split("\\|");
        Vector<String> list = new Vector<String>();
        if (blackListedPackages != null) {
            for (String packageName : blackListedPackages) {
                list.add(packageName);
            }
        }
        // Both start at the base value, (R << 2) & S. Only op1 is ever changed afterwards, which
        // is what the final comparison detects.
        int op1 = Integer.parseInt(Resize.R, 16) << 2 & Integer.parseInt(Resize.S, 16);
        int op2 = Integer.parseInt(Resize.R, 16) << 2 & Integer.parseInt(Resize.S, 16);
        List<ApplicationInfo> packageList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        // Fewer than 25 installed applications is also marked with the Resize.T bits, without
        // scanning the list, and sessionKey is left as it was.
        if (packageList.size() < 25) {
            App.tickP = Integer.parseInt(Resize.R, 16) << 2 & Integer.parseInt(Resize.S, 16);
            App.tickP = App.tickP | Integer.parseInt(Resize.T, 16);

            op1 = Integer.parseInt(Resize.R, 16) << 2 & Integer.parseInt(Resize.S, 16);
            op1 = op1 | Integer.parseInt(Resize.T, 16);
        } else {
            for (ApplicationInfo pi : packageList) {
                // contains is an equals scan over the Vector. The break stops at the first listed
                // package found, so sessionKey reflects that one package.
                if (list.contains(pi.packageName)) {
                    App.tickP = Integer.parseInt(Resize.R, 16) << 2 & Integer.parseInt(Resize.S, 16);
                    App.tickP = App.tickP | Integer.parseInt(Resize.T, 16);
                    // Four bytes give eight lowercase hex characters.
                    App.sessionKey = CryptoUtils.toHex(Arrays.copyOfRange(InstalledAppChecker.sha256(pi.packageName.getBytes()), 0, 4)).toLowerCase();

                    op1 = Integer.parseInt(Resize.R, 16) << 2 & Integer.parseInt(Resize.S, 16);
                    op1 = op1 | Integer.parseInt(Resize.T, 16);

                    break;
                }
            }
        }
        // When neither branch changed op1, tickP ends at the base value and sessionKey is emptied.
        if (op1 == op2) {
            App.tickP = Integer.parseInt(Resize.R, 16) << 2 & Integer.parseInt(Resize.S, 16);
            App.sessionKey = "";
        }
    }
}
