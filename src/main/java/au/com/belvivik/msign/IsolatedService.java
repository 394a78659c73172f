package au.com.belvivik.msign;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class IsolatedService extends Service {
    private final IsolatedServiceInterface.Stub binder = new IsolatedServiceInterface.Stub() {
        @Override
        public boolean isAllowed() {
            return RootChecker.isDeviceCompromised();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
