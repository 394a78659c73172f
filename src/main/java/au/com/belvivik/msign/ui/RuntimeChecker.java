/*
 * Runtime checks that record their results as bit patterns in App fields, computed from hex
 * strings in Resize. initDebugState sets App.tickG by whether a debugger is attached or the app is
 * debuggable. hasSuspiciousMapping reads a per-process file whose path comes from a Base64-decoded
 * format string, and looks for any of a set of decoded marker strings. It sets App.tickH and
 * returns whether a marker was found.
 */
package au.com.belvivik.msign.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;

import au.com.belvivik.msign.App;
import au.com.belvivik.msign.security.CryptoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class RuntimeChecker {

    /**
     * App.tickG always gets the base value computed from Resize.R and Resize.S. The Resize.T bit
     * is added only when no debugger is attached and the app is not debuggable, and any exception
     * leaves just the base value.
     */
    public static void initDebugState(Context context) {
        try {
            context.getResources();

            if(Debug.isDebuggerConnected() || (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                App.tickG = ((Integer.parseInt(Resize.R, 16)<<2) & Integer.parseInt(Resize.S, 16));
            } else {
                App.tickG = ((Integer.parseInt(Resize.R, 16)<<2) & Integer.parseInt(Resize.S, 16));
                App.tickG = (App.tickG | Integer.parseInt(Resize.T, 16));
            }
        } catch (Throwable e) {
            App.tickG = ((Integer.parseInt(Resize.R, 16)<<2) & Integer.parseInt(Resize.S, 16));
            e.printStackTrace();
        }
    }

    public static boolean hasSuspiciousMapping() {
        boolean foundString = false;
        try {
            int pid = android.os.Process.myPid();
            // tickH starts with the Resize.T bit set and loses it once a match is found; any error
            // before the scan leaves it set and returns false.
            App.tickH = ((Integer.parseInt(Resize.R, 16)<<2) & Integer.parseInt(Resize.S, 16));
            App.tickH = (App.tickH | Integer.parseInt(Resize.T, 16));
            // The decoded format takes the process id as its argument.
            String filename = String.format(CryptoUtils.decodeBase64Quietly(Resize.retrievePositionMap()), pid);
            File mapFile = new File(filename);
            FileInputStream fis = new FileInputStream(mapFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            try {
                String []suspiciousStrings = Resize.retrievePositionFrds();
                int cnt=0;
                // All markers are decoded once before reading, so each line is checked against
                // plain text.
                String[] decryptSuspiciousStrings = new String[suspiciousStrings.length];
                for(String suspiciousString : suspiciousStrings) {
                    decryptSuspiciousStrings[cnt++] = CryptoUtils.decodeBase64Quietly(suspiciousString);
                }
                int matchCount = 0;
                // Reads until end of file; once matchCount is positive, every later line sets
                // tickH and foundString again to the same values.
                do {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }

                    // Any single match flags the mapping.
                    for (int i=0; i < decryptSuspiciousStrings.length; i++) {
                        if (line.contains(decryptSuspiciousStrings[i])) {
                            matchCount += 1;
                        }
                    }
                    if (matchCount > 0) {
                        App.tickH = ((Integer.parseInt(Resize.R, 16)<<2) & Integer.parseInt(Resize.S, 16));
                        foundString = true;
                    }
                } while (true);
            } catch (Throwable e) {
                // stop scanning; keep whatever was found so far
            }
            // Closing comes after the inner catch, so a read error still reaches it.
            reader.close();
            fis.close();
        } catch (Throwable e) {
        }
        return foundString;
    }

}
