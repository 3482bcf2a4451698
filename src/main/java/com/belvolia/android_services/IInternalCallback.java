/*
 * Carries one synchronous notification, onLifeCycleControlResult, with a single int. Proxy sends
 * it with flags 0 and waits. Stub.onTransact in the receiving process checks the token, reads the
 * int, runs the method and writes a no-exception header, which Proxy reads before returning.
 * asInterface skips the Proxy for an object in the same process.
 */
package com.belvolia.android_services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInternalCallback extends IInterface {
    void onLifeCycleControlResult(int newResult) throws RemoteException;

    public static abstract class Stub extends Binder implements
            IInternalCallback {
        private static final String DESCRIPTOR =
                "com.belvolia.android_services.IInternalCallback";
        static final int TRANSACTION_onLifeCycleControlResult = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for null, the local object when one is registered under DESCRIPTOR, or else
         * a new Proxy.
         */
        public static IInternalCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface == null || !(iInterface instanceof IInternalCallback)) {
                return new Proxy(iBinder);
            }
            return (IInternalCallback) iInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onLifeCycleControlResult:
                    data.enforceInterface(DESCRIPTOR);
                    int newResult = data.readInt();
                    this.onLifeCycleControlResult(newResult);
                    // The sender's transact returns only after this reply is sent, so the sender
                    // stays blocked until the method has run.
                    reply.writeNoException();
                    return true;

            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IInternalCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            /**
             * Blocks the calling thread for the whole round trip; a dead receiver shows up as
             * RemoteException.
             */
            public void onLifeCycleControlResult(int newResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(newResult);
                    mRemote.transact(Stub.TRANSACTION_onLifeCycleControlResult,
                            data, reply, 0);
                    // Rethrows an exception the receiving side reported in the reply header;
                    // otherwise returns normally.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
