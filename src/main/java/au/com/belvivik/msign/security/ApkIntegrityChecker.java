/*
 * Computes a hex digest of one entry inside the installed APK, using the algorithm named by
 * Resize.D, and compares it with an expected checksum. The outcome is written into the shared
 * static App.tickA. Every path sets App.tickA, including a missing entry and any thrown error, and
 * only a matching checksum also ORs in the Resize.T value. On a match when no preference is stored
 * yet, the expected value is saved through App.saveKeyedValueAlt.
 */
package au.com.belvivik.msign.security;

import android.content.Context;

import au.com.belvivik.msign.App;
import au.com.belvivik.msign.R;
import au.com.belvivik.msign.ui.Resize;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class ApkIntegrityChecker {
    // Hashes the APK entry named by Resize.C and records in App.tickA whether it matches the stored checksum
    // (the value with the Resize.T bits set marks a match).
    public static void verifyApkChecksum(Context context) {
        // sourceDir is the path of the installed APK, which is opened as a jar so that its entries
        // can be looked up by name.
        String apk = context.getApplicationInfo().sourceDir;
        JarFile jar = null;
        try {
            jar = new JarFile(apk);
            ZipEntry blob = jar.getEntry(Resize.C);
            if (null != blob) {
                MessageDigest md = MessageDigest.getInstance(Resize.D);
                InputStream in  = jar.getInputStream(blob);
                // The entry is streamed in 1024-byte chunks into the digest, so it never has to
                // fit in memory. read returns -1 at the end of the stream.
                byte[] buffer = new byte[1024];
                int nread = 0;
                while ((nread = in.read(buffer)) != -1){
                    md.update(buffer, 0, nread);
                }
                byte[] sig  = md.digest();
                StringBuffer hexString = new StringBuffer();
                for (int i = 0; i < sig.length;i++) {
                    // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1,
                    // so every byte becomes exactly two lowercase digits. For example, 0x0a gives
                    // "10a", then "0a".
                    hexString.append(Integer.toString((sig[i] & 0xff) + 0x100, 16).substring(1));
                }
                String checksum = hexString.toString();
                // The stage_ resource text is used as the preference key here and, when nothing is
                // stored yet, also as the expected checksum.
                String preferredValue = App.getPreferenceString(context, context.getString(R.string.stage_));
                if (null == preferredValue) {
                    preferredValue = context.getString(R.string.stage_);
                    if (checksum.equals(preferredValue)) {
                        // Because << binds tighter than &, this is (R << 2) & S, with both parsed
                        // as hex. That base value alone marks failure. A match adds the Resize.T
                        // bits on the next line.
                        App.tickA = Integer.parseInt(Resize.R, 16) << 2 & Integer.parseInt(Resize.S, 16);
                        App.tickA = App.tickA | Integer.parseInt(Resize.T, 16);
                        App.saveKeyedValueAlt(context, preferredValue);
                    } else {
                        App.tickA = Integer.parseInt(Resize.R, 16) << 2 & Integer.parseInt(Resize.S, 16);
                    }
                } else {
                    if (checksum.equals(preferredValue)) {
                        App.tickA = Integer.parseInt(Resize.R, 16) << 2 & Integer.parseInt(Resize.S, 16);
                        App.tickA = App.tickA | Integer.parseInt(Resize.T, 16);
                    } else {
                        App.tickA = Integer.parseInt(Resize.R, 16) << 2 & Integer.parseInt(Resize.S, 16);
                    }
                }
            } else {
                // A missing entry is treated the same as a mismatch.
                App.tickA = Integer.parseInt(Resize.R, 16) << 2 & Integer.parseInt(Resize.S, 16);
            }
        } catch (Throwable ex) {
            // Any Throwable leaves the failure value, including an unknown digest name, an
            // unreadable APK or a bad hex constant.
            App.tickA = Integer.parseInt(Resize.R, 16) << 2 & Integer.parseInt(Resize.S, 16);
            ex.printStackTrace();
        } finally {
            // The jar is closed in finally, so the APK file is released on success and on failure
            // alike.
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
