package au.com.belvivik.msign.i;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import au.com.belvivik.msign.App;
import au.com.belvivik.msign.ui.Resize;

/**
 * Every value here is ((R << 2) & S) | T or ((R << 2) & S). The shift binds tighter than &, and &
 * binds tighter than |. The hex strings come from Resize.
 */
@TargetApi(17)
public class DisplayConfig {

    public static void loadSettings(Context context) {
        loadS0Setting(context);
        loadT0Setting(context);
        loadU0Setting(context);
        loadV0Setting(context);
        // R0 takes the | T form only when S0, T0, U0 and V0 all equal App.Z0.
        App.R0 = (App.S0 == App.Z0) && (App.T0 == App.Z0) && (App.U0 == App.Z0) && (App.V0 == App.Z0) ?
                Integer.parseInt(Resize.R,16) <<2 & Integer.parseInt(Resize.S,16)| Integer.parseInt(Resize.T,16) :
                Integer.parseInt(Resize.R,16) <<2 & Integer.parseInt(Resize.S,16) ;
    }

    private static void loadS0Setting(Context context) {
        try {
            // Below API 17 the name is read from Settings.Secure, otherwise from Settings.Global.
            // A missing setting counts as 0.
            boolean flag = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                    Settings.Secure.getInt(context.getContentResolver(), Resize.W, 0) == 1 :
                    Settings.Global.getInt(context.getContentResolver(), Resize.W, 0) == 1;
            App.S0 = !flag || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ?
                    Integer.parseInt(Resize.R,16) <<2 & Integer.parseInt(Resize.S,16)| Integer.parseInt(Resize.T,16) :
                    Integer.parseInt(Resize.R,16) <<2 & Integer.parseInt(Resize.S,16) ;
        } catch (Exception ex) {
            // Any failure, including a hex parse error, falls back to the | T form. The other
            // three loaders do the same.
            App.S0 = Integer.parseInt(Resize.R,16) <<2 & Integer.parseInt(Resize.S,16)| Integer.parseInt(Resize.T,16);
        }
    }

    private static void loadT0Setting(Context context) {
        try {
            boolean flag = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                    Settings.Secure.getInt(context.getContentResolver(), Resize.X, 0) == 1 :
                    Settings.Global.getInt(context.getContentResolver(), Resize.X, 0) == 1;
            App.T0 = !flag || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ?
                    Integer.parseInt(Resize.R,16) <<2 & Integer.parseInt(Resize.S,16)| Integer.parseInt(Resize.T,16) :
                    Integer.parseInt(Resize.R,16) <<2 & Integer.parseInt(Resize.S,16);
        } catch (Exception ex) {
            App.T0 = Integer.parseInt(Resize.R,16) <<2 & Integer.parseInt(Resize.S,16)| Integer.parseInt(Resize.T,16);
        }
    }

    private static void loadU0Setting(Context context) {
        try {
            // U0 reads Settings.System rather than Secure below API 17.
            boolean flag = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                    Settings.System.getInt(context.getContentResolver(), Resize.Y, 0) == 1 :
                    Settings.Global.getInt(context.getContentResolver(), Resize.Y, 0) == 1;
            App.U0 = flag && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ?
                    Integer.parseInt(Resize.R,16) <<2 & Integer.parseInt(Resize.S,16) :
                    Integer.parseInt(Resize.R,16) <<2 & Integer.parseInt(Resize.S,16)| Integer.parseInt(Resize.T,16);
        } catch (Exception ex) {
            App.U0 = Integer.parseInt(Resize.R,16) <<2 & Integer.parseInt(Resize.S,16)| Integer.parseInt(Resize.T,16);
        }
    }

    private static void loadV0Setting(Context context) {
        try {
            // The setting is read but its value does not affect the result.
            Settings.Secure.getInt(context.getContentResolver(), Resize.Z, 0);
            App.V0 = Integer.parseInt(Resize.R,16) <<2 & Integer.parseInt(Resize.S,16)| Integer.parseInt(Resize.T,16);
        } catch (Exception ex) {
            App.V0 = Integer.parseInt(Resize.R,16) <<2 & Integer.parseInt(Resize.S,16) | Integer.parseInt(Resize.T,16);
        }
    }
}
