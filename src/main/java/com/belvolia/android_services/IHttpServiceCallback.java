/*
 * Carries one two-way callback, cbFunc, which sends a byte array to the receiver and gets back an
 * int plus the array as the receiver left it. Proxy writes the token and the array, then blocks in
 * transact until Stub.onTransact on the other side has run cbFunc. It then reads the result and
 * copies the returned bytes into the caller's buffer. For an in-process Stub, asInterface returns
 * the object itself, so cbFunc gets the caller's array directly.
 */
package com.belvolia.android_services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHttpServiceCallback extends IInterface {
    public int cbFunc(byte[] buffer) throws RemoteException;

    public abstract static class Stub extends Binder implements
            IHttpServiceCallback {
        private static final String DESCRIPTOR =
                "com.belvolia.android_services.IHttpServiceCallback";
        static final int TRANSACTION_cbFunc = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHttpServiceCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface == null || !(iInterface instanceof IHttpServiceCallback)) {
                return new Proxy(iBinder);
            }
            return (IHttpServiceCallback) iInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data,
                                  Parcel reply, int flags)
                                      throws RemoteException {
            byte[] buffer_len = null;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_cbFunc:
                    data.enforceInterface(DESCRIPTOR);
                    // A new array holding the sent bytes, which cbFunc may change in place.
                    buffer_len = data.createByteArray();
                    int result;
                    result = this.cbFunc(buffer_len);
                    // The reply holds a no-exception header, the int result, then the array, and
                    // Proxy reads all three in that order. The array goes last so that changes
                    // made by cbFunc reach the caller.
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeByteArray(buffer_len);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHttpServiceCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public int cbFunc(byte[] buffer) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeByteArray(buffer);
                    // Flags 0 make the call synchronous, so reply is filled when transact returns.
                    mRemote.transact(Stub.TRANSACTION_cbFunc, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                    // readByteArray copies into buffer itself and requires the returned length to
                    // equal buffer.length. It does here, because onTransact writes back the same
                    // array it received.
                    reply.readByteArray(buffer);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}
