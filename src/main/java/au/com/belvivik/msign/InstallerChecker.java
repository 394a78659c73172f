package au.com.belvivik.msign;

import android.content.Context;
import android.content.pm.PackageManager;

import au.com.belvivik.msign.ui.Resize;

public class InstallerChecker {
    public static void verifyInstaller(Context context){
        try {
            PackageManager manager = context.getPackageManager();
            String installer =  manager.getInstallerPackageName(context.getPackageName());
            if(installer != null) {
                if(installer.startsWith(Resize.trustedInstallerPrefix)){
                    App.tickE = ((Integer.parseInt(Resize.flagHex, 16) << 0x2) & Integer.parseInt(Resize.maskHex, 16)) | Integer.parseInt(Resize.baseHex, 16);
                } else {
                    App.tickE = ((Integer.parseInt(Resize.flagHex, 16) << 0x2) & Integer.parseInt(Resize.maskHex, 16));
                }
            } else {
                App.tickE = ((Integer.parseInt(Resize.flagHex, 16) << 0x2) & Integer.parseInt(Resize.maskHex, 16));
            }
        } catch (Throwable ignore){
            App.tickE = ((Integer.parseInt(Resize.flagHex, 16) << 0x2) & Integer.parseInt(Resize.maskHex, 16));

        }
    }
}
