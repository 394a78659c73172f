/*
 * Digests each signing certificate of the running package with the algorithm named by Resize.F.
 * The lowercase hex result is compared with the value stored under the saag_ key, and App.tickC
 * records pass or fail. Each signature overwrites App.tickC, so with several signers the last one
 * checked decides. Any exception, such as a failed package lookup or an unknown algorithm, leaves
 * the failure value.
 */
package au.com.belvivik.msign.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import au.com.belvivik.msign.App;
import au.com.belvivik.msign.R;
import au.com.belvivik.msign.ui.Resize;

import java.security.MessageDigest;

public class SignatureVerifier {

    // Compares the digest of each signing certificate with the stored value and records the result in App.tickC.
    public static void verifyAppSignature(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // The loop never breaks early, so every signer is digested in turn.
            for (Signature signature: packageInfo.signatures) {
                byte[] signatureBytes = signature.toByteArray();
                MessageDigest md = MessageDigest.getInstance(Resize.F);
                md.update(signature.toByteArray());
                byte[] checksum = md.digest();
                StringBuffer hexString = new StringBuffer();
                for (int i = 0; i < checksum.length; i++) {
                    // Adding 0x100 and dropping the first character keeps a leading zero, so 0x05
                    // gives "105" and then "05".
                    String encoded = Integer.toString((checksum[i] & 0xff) + 0x100, 0x10).substring(1);
                    hexString.append(encoded);
                }
                String checksumDigest = hexString.toString();
                // The saag_ resource text is both the preference key and, when nothing is stored,
                // the expected digest; only that first-run match reaches saveKeyedValue.
                String preferredValue = App.getPreference(context, context.getString(R.string.saag_));
                if (null == preferredValue) {
                    preferredValue = context.getString(R.string.saag_);
                    if (checksumDigest.equals(preferredValue)) {
                        App.tickC = Integer.parseInt(Resize.R, 16) << 2 & Integer.parseInt(Resize.S, 16);
                        App.tickC = App.tickC | Integer.parseInt(Resize.T, 16);
                        App.saveKeyedValue(context, preferredValue);
                    } else {
                        App.tickC = Integer.parseInt(Resize.R, 16) << 2 & Integer.parseInt(Resize.S, 16);
                    }
                } else {
                    // Once a value is stored, it is compared directly, and the resource text is no
                    // longer consulted.
                    if (checksumDigest.equals(preferredValue)) {
                        App.tickC = Integer.parseInt(Resize.R, 16) << 2 & Integer.parseInt(Resize.S, 16);
                        App.tickC = App.tickC | Integer.parseInt(Resize.T, 16);
                    } else {
                        App.tickC = Integer.parseInt(Resize.R, 16) << 2 & Integer.parseInt(Resize.S, 16);
                    }
                }
            }
        } catch (Exception e) {
            // The failure value here is the same (R << 2) & S base with no Resize.T bits.
            App.tickC = Integer.parseInt(Resize.R, 16) << 2 & Integer.parseInt(Resize.S, 16);
        }
    }
}
