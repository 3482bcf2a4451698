/*
 * Carries one-way event callbacks across processes. A service holding an ICcdiServiceCallback
 * reports file list, drive, device, sync, user session, update, sign-on failure and endpoint
 * message events to an object built on Stub. asInterface gives the sender either that object
 * itself, when it is local, or a Proxy. Each Proxy method writes the interface token and its
 * arguments into a Parcel and sends it with FLAG_ONEWAY under a fixed code. Stub.onTransact checks
 * the token, reads the arguments back in the same order and calls the matching method, so codes
 * and field order must stay in step on both sides.
 */
package com.belvolia.android_services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.galdador.aop.service.callback.UserSession;

/**
 * Communication with CCDI Service
 *
 */
public abstract interface ICcdiServiceCallback extends IInterface {
    /**
     * Notify CCDI SDK file list content is updated.
     */
    public abstract void onCloudFilesContentChange() throws RemoteException;

    /**
     * Notify CCDI SDK particular Drive file list content is updated.
     */
    public abstract void onDriveContentChange(final long deviceId) throws RemoteException;

    /**
     * Notify CCDI SDK file synchronization status
     * */
    public abstract void onSyncStatusChange(final int feature, final int state) throws RemoteException;

    /**
     * Notify CCDI SDK Drive status change
     */
    public abstract void onDriveStatusChange(final long deviceId, final int driveStatus) throws RemoteException;

    /**
     * Notify CCDI SDK Drive connection status change
     */
    public abstract void onDriveConnectionChange(final long deviceId, final int connectionStatus) throws RemoteException;

    /**
     * Notify CCDI SDK Device status change
     */
    public abstract void onDeviceStatusChange(final long deviceId, final int deviceStatus) throws RemoteException;

    /**
     * Notify CCDI SDK Device connection status change
     */
    public abstract void onDeviceConnectionChange(final long deviceId, final int connectionStatus) throws RemoteException;

    /**
     * Notify the app user session value
     *
     */
    public abstract void onUserSessionChange(final UserSession session) throws RemoteException;

    /**
     * Notify the app SdkUpdate value
     *
     */
    public abstract void onFindSdkUpdate(final int update) throws RemoteException;

    /**
     * Notify the app Update status
     */
    public abstract void onAppUpgradeStatusChange(final String titleId) throws RemoteException;

    /**
     * Notify sso failed
     *
     */
    public abstract void onSsoFailed(final int errCode) throws RemoteException;

    /**
     * Receive an endpoint message as a string
     *
     */
    public abstract void onReceiveEndpointMessage(final String data) throws RemoteException;

    /**
     * Receiving end: a subclass implements the twelve callbacks. Calls from another process arrive
     * through onTransact on a binder thread, not the main thread, so implementations that touch
     * the UI must hand that work over themselves.
     */
    public static abstract class Stub extends Binder implements
            ICcdiServiceCallback {
        /**
         * Written first into every parcel by Proxy and checked by enforceInterface. asInterface
         * also looks up local objects by it, so both processes must use the same string.
         */
        private static final String DESCRIPTOR = "com.belvolia.android_services.ICcdiServiceCallback";
        /**
         * Codes identify which callback a parcel carries. Proxy sends them and onTransact switches
         * on them, so any renumbering must be made on both sides at once.
         */
        static final int TRANSACTION_onCloudFilesContentChange = 1;
        static final int TRANSACTION_onDriveContentChange = 2;
        static final int TRANSACTION_onSyncStatusChange = 3;
        static final int TRANSACTION_onDriveStatusChange = 4;
        static final int TRANSACTION_onDriveConnectionChange = 5;
        static final int TRANSACTION_onDeviceStatusChange = 6;
        static final int TRANSACTION_onDeviceConnectionChange = 7;
        static final int TRANSACTION_onUserSessionChange = 8;
        static final int TRANSACTION_onFindSdkUpdate = 9;
        static final int TRANSACTION_onAppUpgradeStatusChange = 10;
        static final int TRANSACTION_onSsoFailed = 11;
        static final int TRANSACTION_onReceiveEndpointMessage = 12;

        /**
         * Registers this object under DESCRIPTOR, so that queryLocalInterface in asInterface finds
         * it and in-process callers skip marshalling.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from this process that implements the interface is
         * returned as is, so its methods run directly on the caller's thread. Any other binder is
         * wrapped in a new Proxy on each call.
         */
        public static ICcdiServiceCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface == null || !(iInterface instanceof ICcdiServiceCallback)) {
                return new Proxy(iBinder);
            }
            return (ICcdiServiceCallback) iInterface;
        }

        /**
         * The stub is its own binder; that is the object passed to the other process.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * INTERFACE_TRANSACTION answers descriptor queries. Each callback case checks the token,
         * reads the arguments in the order Proxy wrote them, then calls the method. Reply is left
         * empty because every callback is sent one-way.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            UserSession _arg0;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onCloudFilesContentChange:
                    // enforceInterface throws SecurityException when the parcel does not start
                    // with DESCRIPTOR, so a parcel meant for another interface never reaches a
                    // method.
                    data.enforceInterface(DESCRIPTOR);
                    this.onCloudFilesContentChange();
                    return true;
                case TRANSACTION_onDriveContentChange:
                    data.enforceInterface(DESCRIPTOR);
                    long _arg02 = data.readLong();
                    this.onDriveContentChange(_arg02);
                    return true;
                case TRANSACTION_onSyncStatusChange:
                    data.enforceInterface(DESCRIPTOR);
                    // feature is read before state, matching Proxy; a swapped read would swap the
                    // two values without any error.
                    int _arg03 = data.readInt();
                    int _arg1 = data.readInt();
                    this.onSyncStatusChange(_arg03, _arg1);
                    return true;
                case TRANSACTION_onDriveStatusChange:
                    data.enforceInterface(DESCRIPTOR);
                    // Long id first, then int status. The drive connection, device status and
                    // device connection cases below use the same layout.
                    long _arg04 = data.readLong();
                    int _arg2 = data.readInt();
                    this.onDriveStatusChange(_arg04, _arg2);
                    return true;
                case TRANSACTION_onDriveConnectionChange:
                    data.enforceInterface(DESCRIPTOR);
                    long _arg05 = data.readLong();
                    int _arg3 = data.readInt();
                    this.onDriveConnectionChange(_arg05, _arg3);
                    return true;
                case TRANSACTION_onDeviceStatusChange:
                    data.enforceInterface(DESCRIPTOR);
                    long _arg06 = data.readLong();
                    int _arg4 = data.readInt();
                    this.onDeviceStatusChange(_arg06, _arg4);
                    return true;
                case TRANSACTION_onDeviceConnectionChange:
                    data.enforceInterface(DESCRIPTOR);
                    long _arg07 = data.readLong();
                    int _arg5 = data.readInt();
                    this.onDeviceConnectionChange(_arg07, _arg5);
                    return true;
                case TRANSACTION_onUserSessionChange:
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int is a presence flag. 0 means null was sent; any other value
                    // means the UserSession fields follow, and UserSession.CREATOR rebuilds them.
                    if (0 != data.readInt()) {
                        _arg0 = UserSession.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onUserSessionChange(_arg0);
                    return true;
                case TRANSACTION_onFindSdkUpdate:
                    data.enforceInterface(DESCRIPTOR);
                    int _arg08 = data.readInt();
                    this.onFindSdkUpdate(_arg08);
                    return true;
                case TRANSACTION_onAppUpgradeStatusChange:
                    data.enforceInterface(DESCRIPTOR);
                    // readString gives null when the sender wrote a null string.
                    String _arg09 = data.readString();
                    this.onAppUpgradeStatusChange(_arg09);
                    return true;
                case TRANSACTION_onSsoFailed:
                    data.enforceInterface(DESCRIPTOR);
                    int _arg010 = data.readInt();
                    this.onSsoFailed(_arg010);
                    return true;
                case TRANSACTION_onReceiveEndpointMessage:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg011 = data.readString();
                    this.onReceiveEndpointMessage(_arg011);
                    return true;
            }
            // Codes outside 1 to 12 go to Binder.onTransact, which handles the framework's own
            // codes and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Sending side for a receiver in another process. Each method takes a pooled Parcel,
         * writes DESCRIPTOR and its arguments, and calls transact with FLAG_ONEWAY. The call
         * returns without waiting and without a reply, so exceptions thrown by the receiver's
         * method do not come back here. A dead receiver can still raise RemoteException.
         */
        private static class Proxy implements ICcdiServiceCallback {
            /**
             * Binder of the receiving object; every call goes through it.
             */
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

            public void onCloudFilesContentChange() throws RemoteException {
                // The finally block returns the parcel to the pool even when transact throws, so a
                // failed call does not leak it.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Null reply, because one-way transactions carry none.
                    mRemote.transact(Stub.TRANSACTION_onCloudFilesContentChange, data, null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onDriveContentChange(long deviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Written fields must match the reads in onTransact for the same code, in both
                    // type and order.
                    data.writeLong(deviceId);
                    mRemote.transact(Stub.TRANSACTION_onDriveContentChange, data, null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onSyncStatusChange(int feature, int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(feature);
                    data.writeInt(state);
                    mRemote.transact(Stub.TRANSACTION_onSyncStatusChange, data, null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onDriveStatusChange(long deviceId, int driveStatus) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeLong(deviceId);
                    data.writeInt(driveStatus);
                    mRemote.transact(Stub.TRANSACTION_onDriveStatusChange, data, null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onDriveConnectionChange(long deviceId, int connectionStatus) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(deviceId);
                    _data.writeInt(connectionStatus);
                    mRemote.transact(Stub.TRANSACTION_onDriveConnectionChange, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onDeviceStatusChange(long deviceId, int deviceStatus) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(deviceId);
                    _data.writeInt(deviceStatus);
                    mRemote.transact(Stub.TRANSACTION_onDeviceStatusChange, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onDeviceConnectionChange(long deviceId, int connectionStatus) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(deviceId);
                    _data.writeInt(connectionStatus);
                    // Same long-then-int layout as the status calls above, and onTransact reads it
                    // that way.
                    mRemote.transact(Stub.TRANSACTION_onDeviceConnectionChange, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onUserSessionChange(UserSession data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Writes 1 and then the session's own fields, or only 0 for null, which lets
                    // onTransact hand the receiver null. Example: a null session sends just the
                    // token and the int 0.
                    if (null != data) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onUserSessionChange, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onFindSdkUpdate(int data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(data);
                    mRemote.transact(Stub.TRANSACTION_onFindSdkUpdate, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onAppUpgradeStatusChange(String data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(data);
                    mRemote.transact(Stub.TRANSACTION_onAppUpgradeStatusChange, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onSsoFailed(int errCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(errCode);
                    mRemote.transact(Stub.TRANSACTION_onSsoFailed, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onReceiveEndpointMessage(String data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(data);
                    // Adding a callback needs a method in the interface, a new code, a new case in
                    // onTransact and a matching Proxy method like this one.
                    mRemote.transact(Stub.TRANSACTION_onReceiveEndpointMessage, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
