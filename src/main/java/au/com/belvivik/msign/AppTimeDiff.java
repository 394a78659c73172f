package au.com.belvivik.msign;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.system.Os;

import au.com.belvivik.msign.security.CryptoUtils;
import au.com.belvivik.msign.ui.Resize;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class AppTimeDiff {

    private static IsolatedServiceInterface service;
    private static boolean bound = false;
    static {
        System.loadLibrary("native-lib");
    }
    private static native int action(String path);


    private static ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            service = IsolatedServiceInterface.Stub.asInterface(serviceBinder);
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            bound = false;
        }
    };

    public static void bindIsolatedService(Context context){

        if(!bound){
            Intent intent = new Intent(context, IsolatedService.class);
            try {
                context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }

    public static void runChecks(Context context) {

        // First, because it starts tickD again from its clean value.
        AppTimeDiff.checkInstalledApps(context);

        final String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains(Resize.suspectBuildTag)) {
            App.tickD = ((Integer.parseInt(Resize.flagHex, 16) << 0x2) & Integer.parseInt(Resize.maskHex, 16));
        }
        try {
            if (!new File(Resize.requiredSystemPath).exists()) {
                App.tickD = ((Integer.parseInt(Resize.flagHex, 16) << 0x2) & Integer.parseInt(Resize.maskHex, 16));
            }
        } catch (Throwable ingore){

        }

        try {
            if (new File(Resize.forbiddenPath).exists()) {
                App.tickD = ((Integer.parseInt(Resize.flagHex, 16) << 0x2) & Integer.parseInt(Resize.maskHex, 16));
            }
        } catch (Throwable ingore){

        }

        /**
         * Analyse if root application is running.
         */
        AppTimeDiff.isCompromisedService(context);

        /**
         * Inspect File System
         */
        AppTimeDiff.checkDebugPath(context);
        AppTimeDiff.linkSystemPath(context);
        new AppTimeDiff().runNativeChecks();
    }

    public static void checkPaths(String token, Context context) {

        String[] types = {
                Resize.firstSearchDir,
                Resize.secondSearchDir,
                Resize.thirdSearchDir,
                Resize.fourthSearchDir,
                Resize.fifthSearchDir,
                Resize.sixthSearchDir,
                Resize.seventhSearchDir,
                Resize.eighthSearchDir,
                Resize.ninthSearchDir,
                Resize.tenthSearchDir
        };

        for (String type : types) {
            String path = type + token;

            if(new File(path).exists()) {
                App.tickD = ((Integer.parseInt(Resize.flagHex, 16) << 0x2) & Integer.parseInt(Resize.maskHex, 16));
                break;
            }
        }
    }

    public static void checkInstalledApps(Context context){

        final Set<String> packages = new HashSet<String>();

        final String[] list = Resize.retrievePositionRts();

        for(int i=0; i<list.length; i++){
            list[i] = CryptoUtils.decodeBase64Quietly(list[i]);
        }
        packages.addAll(Arrays.asList(list));
        List<ApplicationInfo> pkgAppsList = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        App.tickD = Integer.parseInt(Resize.baseHex, 16);
        for (ApplicationInfo appInfo : pkgAppsList) {
            String packageName = appInfo.packageName;
            if(packages.contains(packageName)){
                App.tickD = ((Integer.parseInt(Resize.flagHex, 16) << 0x2) & Integer.parseInt(Resize.maskHex, 16));
            }
        }
    }

    public static void checkDebugPath(Context context) {
        checkPaths(Resize.probeFileName, context);
    }

    public static boolean isCompromisedService(Context context) {
        if(bound){
            try {
                if(service.isAllowed() || isRootDetected()) {
                    App.tickD = ((Integer.parseInt(Resize.flagHex, 16) << 0x2) & Integer.parseInt(Resize.maskHex, 16));
                    return true;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    private static boolean isRootDetected() {
        return RootChecker.isDeviceCompromised();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void linkSystemPath(Context context) {
        try {
            Os.symlink(Resize.symlinkTarget, Resize.symlinkPath);
            App.tickD = ((Integer.parseInt(Resize.flagHex, 16) << 0x2) & Integer.parseInt(Resize.maskHex, 16));
        } catch (Throwable ignored){

        }
    }

    public void runNativeChecks() {
        int x = -1;
        try {
            String[] fPaths = {Resize.probeFileName, Resize.fifthSearchDir+Resize.secondProbeFileName};
            for(int i=0; i<2; i++){
                if(x == 0) break;
                x = action(fPaths[i]);
            }
        } catch (Exception ignored){}
        if(x == 0) App.tickD = ((Integer.parseInt(Resize.flagHex, 16) << 0x2) & Integer.parseInt(Resize.maskHex, 16));
    }
}
