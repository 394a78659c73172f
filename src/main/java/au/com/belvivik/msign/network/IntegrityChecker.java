/*
 * Verifies one entry of the installed APK by hashing it, and stores pass or fail in App.tickB.
 * checkIntegrity opens the APK as a JarFile and digests the entry named by Resize.apkEntryName
 * with Resize.digestAlgorithm. It renders the digest as lowercase hex and compares it with a saved
 * preference, or with the string resources chuck_ and chucku_. A match sets the pass value and may
 * save the matched hash through App.saveKeyedValue. A mismatch or any Throwable sets the fail
 * value. If the entry is absent, tickB is left as it was.
 */
package au.com.belvivik.msign.network;

import android.content.Context;

import au.com.belvivik.msign.App;
import au.com.belvivik.msign.R;
import au.com.belvivik.msign.ui.Resize;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Hashes an entry of the installed APK and compares the result with the expected values.
 */
public class IntegrityChecker {

    /**
     * Check that the hash of the APK entry matches a stored or expected value.
     * The result is stored in App.tickB.
     */
    public static void checkIntegrity(final Context context) {
        // sourceDir is the file path of the installed base APK.
        final String sourceDir = context.getApplicationInfo().sourceDir;
        // Declared outside the try so that the finally block can close the jar on every exit path.
        JarFile apkJar = null;
        try {
            apkJar = new JarFile(sourceDir);
            final ZipEntry entry = apkJar.getEntry(Resize.apkEntryName);
            if (entry != null) {
                final MessageDigest digest = MessageDigest.getInstance(Resize.digestAlgorithm);
                final InputStream is = apkJar.getInputStream(entry);
                final byte[] buf = new byte[1024];
                int read;
                // Reads in 1024-byte chunks and feeds only the bytes actually read, so a short
                // final chunk is not padded into the hash.
                while ((read = is.read(buf)) != -1) {
                    digest.update(buf, 0, read);
                }
                final byte[] entryDigest = digest.digest();
                final StringBuffer sb = new StringBuffer();
                for (int i = 0; i < entryDigest.length; i++) {
                    // Adding 0x100 forces three hex digits, and substring(1) then drops the
                    // leading one, giving exactly two digits per byte. For example, byte 0x0A
                    // gives 10+256=266, which is "10a" and becomes "0a". Byte 0xFF gives
                    // 255+256=511, which is "1ff" and becomes "ff".
                    sb.append(Integer.toString((entryDigest[i] & 0xff) + 0x100, 16).substring(1));
                }
                final String actualHash = sb.toString();

                // The preference is looked up under a key equal to the text of R.string.chuck_.
                // Null means nothing has been saved yet.
                final String newKey = App.getPreference(context, context.getString(R.string.chuck_));

                // With no saved value, the hash is tried against chuck_ and then chucku_, and
                // whichever matches is passed to saveKeyedValue.
                if (newKey == null) {
                    final String prefValue1 = context.getString(R.string.chuck_);
                    if (actualHash.equals(prefValue1)) {
                        App.tickB = (Integer.parseInt(Resize.flagBaseHex, 16) << 2 & Integer.parseInt(Resize.flagMaskHex, 16)) | Integer.parseInt(Resize.flagPassBitHex, 16);
                        App.saveKeyedValue(context, prefValue1);
                    } else {
                        final String prefValue2 = context.getString(R.string.chucku_);
                        if (!actualHash.equals(prefValue2)) {
                            App.tickB = Integer.parseInt(Resize.flagBaseHex, 16) << 2 & Integer.parseInt(Resize.flagMaskHex, 16);
                        } else {
                            App.tickB = (Integer.parseInt(Resize.flagBaseHex, 16) << 2 & Integer.parseInt(Resize.flagMaskHex, 16)) | Integer.parseInt(Resize.flagPassBitHex, 16);
                            App.saveKeyedValue(context, prefValue2);
                        }
                    }
                } else {
                    // With a saved value, that value is checked first, and chucku_ is the only
                    // fallback.
                    if (actualHash.equals(newKey)) {
                        App.tickB = (Integer.parseInt(Resize.flagBaseHex, 16) << 2 & Integer.parseInt(Resize.flagMaskHex, 16)) | Integer.parseInt(Resize.flagPassBitHex, 16);
                    } else {
                        final String prefValue3 = context.getString(R.string.chucku_);
                        if (!actualHash.equals(prefValue3)) {
                            App.tickB = Integer.parseInt(Resize.flagBaseHex, 16) << 2 & Integer.parseInt(Resize.flagMaskHex, 16);
                        } else {
                            App.tickB = (Integer.parseInt(Resize.flagBaseHex, 16) << 2 & Integer.parseInt(Resize.flagMaskHex, 16)) | Integer.parseInt(Resize.flagPassBitHex, 16);
                            App.saveKeyedValue(context, prefValue3);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Catching Throwable means I/O errors, an unknown digest algorithm and bad flag parts
            // all end in the fail value.
            App.tickB = Integer.parseInt(Resize.flagBaseHex, 16) << 2 & Integer.parseInt(Resize.flagMaskHex, 16);
            t.printStackTrace();
        } finally {
            if (apkJar != null) {
                try {
                    apkJar.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
