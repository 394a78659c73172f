package au.com.belvivik.msign;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IsolatedServiceInterface extends IInterface {
    boolean isAllowed() throws RemoteException;

    // with inline class definition
    public abstract class Stub extends Binder implements IsolatedServiceInterface {
        private static class Proxy implements IsolatedServiceInterface {
            public static IsolatedServiceInterface defaultImpl;
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public boolean isAllowed() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("au.com.belvivik.msign.IIsolatedService");
                    if (!remote.transact(Stub.TRANSACTION_isAllowed, data, reply, 0) && Stub.getDefaultImpl() != null) {

                        return Stub.getDefaultImpl().isAllowed();
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }

        private static final String DESCRIPTOR = "au.com.belvivik.msign.IIsolatedService";
        static final int TRANSACTION_isAllowed = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub(){
            attachInterface(this, DESCRIPTOR);
        }

        public static IsolatedServiceInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IsolatedServiceInterface) {
                return (IsolatedServiceInterface) iface;
            }
            return new Proxy(binder);
        }

        public static IsolatedServiceInterface getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isAllowed:
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isAllowed();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

    }

}
