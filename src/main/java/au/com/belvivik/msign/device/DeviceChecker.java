package au.com.belvivik.msign.device;

import android.app.KeyguardManager;
import android.content.Context;

import au.com.belvivik.msign.App;
import au.com.belvivik.msign.ui.Resize;

public class DeviceChecker {

    /**
     * App.tickJ gets the pass value only when the device has a secure screen lock (PIN, pattern or
     * password), which the keys guarded by user authentication need; otherwise, or on any error,
     * the fail value, and the screens show E_18.
     */
    public static void checkDevice(Context context) {
        try {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null && keyguardManager.isDeviceSecure()) {
                App.tickJ = (Integer.parseInt(Resize.R, 16) << 2 & Integer.parseInt(Resize.S, 16)) | Integer.parseInt(Resize.T, 16);
            } else {
                App.tickJ = Integer.parseInt(Resize.R, 16) << 2 & Integer.parseInt(Resize.S, 16);
            }
        } catch (Throwable e) {
            App.tickJ = Integer.parseInt(Resize.R, 16) << 2 & Integer.parseInt(Resize.S, 16);
        }
    }
}
