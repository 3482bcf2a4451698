/*
 * Defines both ends of the CCDI service's binder contract. Stub, which the service implementation
 * subclasses, unpacks each incoming Parcel by transaction code and calls the matching method;
 * Proxy, used by clients, packs the arguments into a Parcel, sends it through the remote IBinder
 * and unpacks the reply. Stub.asInterface picks between the two, so a caller in the service's own
 * process gets the implementation directly and no Parcel is built. For each call the Proxy's write
 * order must match the Stub's read order. The Stub writes the no-exception header before any
 * result because the Proxy reads it first.
 */
package com.belvolia.android_services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of the CCDI service. protoRpc carries the RPCs of CcdiRpcClient; a reply
 * too large for one transaction comes back as null and is fetched with getLength and getNext.
 * The httpService calls run HTTP requests through the service; their String[] response is filled
 * in by the service.
 */
public interface ICcdiAidlRpc extends IInterface {
    /**
     * Over binder this boolean travels as an int: the stub writes 1 or 0 and the proxy treats any
     * nonzero value as true. deletePicStream and rotatePicStream use the same encoding.
     */
    public boolean isReady() throws RemoteException;
    /**
     * The request and reply are sent as Parcel byte arrays, which keep null apart from empty, so a
     * null request reaches the service as null and a null reply reaches the caller as null. pid is
     * forwarded unchanged and is also the first argument of getLength and getNext.
     */
    public byte[] protoRpc(int pid, byte[] request) throws RemoteException;
    public int getLength(int pid) throws RemoteException;
    /**
     * offset and size are forwarded as given. Whether they must lie within the length reported by
     * getLength for the same pid is decided by the implementation, not by the stub or the proxy.
     */
    public byte[] getNext(int pid, int offset, int size) throws RemoteException;
    /**
     * The callback crosses the process boundary as its binder, so the implementation receives a
     * wrapper made by ICcdiServiceCallback.Stub.asInterface, not the caller's object. The proxy
     * sends a null callback as a null binder.
     */
    public int createEventQueue(ICcdiServiceCallback callback) throws RemoteException;
    public int destroyEventQueue(ICcdiServiceCallback callback) throws RemoteException;
    /**
     * The version code is an int and the version name a String; the name can come back null, since
     * the stub writes it with writeString and the proxy reads it with readString.
     */
    public int getSdkVersionCode() throws RemoteException;
    public String getSdkVersionName() throws RemoteException;
    public boolean deletePicStream(String ftype) throws RemoteException;
    public boolean rotatePicStream(String first, String second) throws RemoteException;
    /**
     * The returned long is the handle that every other httpService call takes as its first
     * argument; proxy and stub only copy it as a long and never interpret it.
     */
    public long httpServiceCreate() throws RemoteException;
    /**
     * Destroy and CancelRequest take only the handle and return the service's int unchanged.
     */
    public int httpServiceDestroy(long handle) throws RemoteException;
    public int httpServiceCancelRequest(long handle) throws RemoteException;
    /**
     * response is an out argument. Only its length crosses to the service, never the strings the
     * caller put in it, and after the call its elements hold what the service stored. Passing null
     * sends -1, and the implementation then receives null.
     */
    public int httpServiceGet(long handle, String uri, String[] headers, byte[] body,
            String[] response) throws RemoteException;
    /**
     * The two GetStream calls take no response array, so apart from the int they return, results
     * can reach the caller only through cb.
     */
    public int httpServiceGetStream(long handle, String uri, String[] headers, byte[] body,
            IHttpServiceCallback cb) throws RemoteException;
    public int httpServiceGetWithHttpHeaderResponse(long handle, String uri, String[] headers,
            byte[] body, String[] response) throws RemoteException;
    /**
     * The WithHttpHeaderResponse variants have the same parameters and wire layout as
     * httpServiceGet and httpServiceGetStream; only the transaction code and the implementation
     * method differ.
     */
    public int httpServiceGetStreamWithHttpHeaderResponse(long handle, String uri, String[] headers,
            byte[] body, IHttpServiceCallback cb) throws RemoteException;
    public int httpServicePut(long handle, String uri, String[] headers, byte[] body,
            String[] response) throws RemoteException;
    /**
     * PutStream and PostStream take a callback where Put and Post take a body, and they still take
     * a response array. On the wire the callback is written before the response length.
     */
    public int httpServicePutStream(long handle, String uri, String[] headers,
            IHttpServiceCallback cb, String[] response) throws RemoteException;
    public int httpServicePost(long handle, String uri, String[] headers, byte[] body,
            String[] response) throws RemoteException;
    public int httpServicePostStream(long handle, String uri, String[] headers,
            IHttpServiceCallback cb, String[] response) throws RemoteException;
    public int httpServiceDelete(long handle, String uri, String[] headers, byte[] body,
            String[] response) throws RemoteException;
    public int checkLifeCycleControl() throws RemoteException;
    /**
     * Both Internall callback calls return nothing, so the proxy only checks the reply for a
     * reported exception.
     */
    public void registerInternallCallback(IInternalCallback callback) throws RemoteException;
    public void unregisterInternallCallback(IInternalCallback callback) throws RemoteException;

    /**
     * The service implements the interface's abstract methods in a subclass. Because Stub is
     * itself a Binder, that subclass object is the IBinder that clients wrap, and onTransact runs
     * the incoming calls on it.
     */
    public static abstract class Stub extends Binder implements ICcdiAidlRpc {
        /**
         * This is the interface token. Proxy writes it at the head of every request,
         * enforceInterface checks it, the INTERFACE_TRANSACTION reply returns it, and
         * attachInterface and queryLocalInterface use it as the lookup key. If it is changed on
         * one side only, every call fails the token check.
         */
        private static final String DESCRIPTOR = "com.belvolia.android_services.ICcdiAidlRpc";
        /**
         * Transaction codes start at 1, the value of IBinder.FIRST_CALL_TRANSACTION, and run to 25
         * without gaps. Each code is sent by one Proxy method and matched by one onTransact case,
         * so both sides must use the same number for the same call.
         */
        static final int TRANSACTION_isReady = 1;
        static final int TRANSACTION_protoRpc = 2;
        static final int TRANSACTION_getLength = 3;
        static final int TRANSACTION_getNext = 4;
        static final int TRANSACTION_createEventQueue = 5;
        static final int TRANSACTION_destroyEventQueue = 6;
        static final int TRANSACTION_getSdkVersionCode = 7;
        static final int TRANSACTION_getSdkVersionName = 8;
        static final int TRANSACTION_deletePicStream = 9;
        static final int TRANSACTION_rotatePicStream = 10;
        static final int TRANSACTION_httpServiceCreate = 11;
        static final int TRANSACTION_httpServiceDestroy = 12;
        static final int TRANSACTION_httpServiceCancelRequest = 13;
        static final int TRANSACTION_httpServiceGet = 14;
        static final int TRANSACTION_httpServiceGetStream = 15;
        static final int TRANSACTION_httpServiceGetWithHttpHeaderResponse = 16;
        static final int TRANSACTION_httpServiceGetStreamWithHttpHeaderResponse = 17;
        static final int TRANSACTION_httpServicePut = 18;
        static final int TRANSACTION_httpServicePutStream = 19;
        static final int TRANSACTION_httpServicePost = 20;
        static final int TRANSACTION_httpServicePostStream = 21;
        static final int TRANSACTION_httpServiceDelete = 22;
        static final int TRANSACTION_checkLifeCycleControl = 23;
        static final int TRANSACTION_registerInternallCallback = 24;
        static final int TRANSACTION_unregisterInternallCallback = 25;

        /**
         * attachInterface records this object under DESCRIPTOR, so queryLocalInterface on it
         * returns the Stub itself. Without this step, asInterface would wrap even a local Stub in
         * a Proxy, and every local call would go through Parcels.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder in this process that was registered under DESCRIPTOR
         * gives the implementation itself. Any other binder is wrapped in a fresh Proxy, so two
         * calls with the same remote binder yield two distinct Proxy objects whose asBinder values
         * are the same binder.
         */
        public static ICcdiAidlRpc asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface returns null for a binder that lives in another process, which
            // is the usual path into a Proxy. A local object that does not implement this
            // interface is wrapped as well.
            if (iInterface == null || !(iInterface instanceof ICcdiAidlRpc)) {
                return new Proxy(iBinder);
            }
            return (ICcdiAidlRpc) iInterface;
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own Binder, so asBinder returns this; Proxy instead returns the
            // remote binder it holds.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // This is a framework query for the interface name. It carries no token, so the
                // descriptor is written without enforceInterface.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isReady: {
                    // enforceInterface reads the token the Proxy wrote first and throws
                    // SecurityException if it is not DESCRIPTOR, so no argument of a mismatched
                    // request is read or acted on.
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isReady();
                    reply.writeNoException();
                    // true becomes 1 and false becomes 0; the proxy reads any nonzero value back
                    // as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_protoRpc: {
                    data.enforceInterface(DESCRIPTOR);
                    // pid is read before the request bytes because protoRpc in Proxy writes it
                    // first.
                    int pid = data.readInt();
                    // createByteArray returns null when the proxy wrote a null array, so the
                    // implementation can receive a null request.
                    byte[] request = data.createByteArray();
                    byte[] result = this.protoRpc(pid, request);
                    reply.writeNoException();
                    // A null result is written as a null array and arrives at the caller as null,
                    // not as an empty array.
                    reply.writeByteArray(result);
                    return true;
                }
                case TRANSACTION_getLength: {
                    data.enforceInterface(DESCRIPTOR);
                    int pid = data.readInt();
                    int result = this.getLength(pid);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getNext: {
                    data.enforceInterface(DESCRIPTOR);
                    int pid = data.readInt();
                    // The read order pid, offset, size mirrors the proxy's writes. Swapping two
                    // reads would pass offset as size without any error.
                    int offset = data.readInt();
                    int size = data.readInt();
                    byte[] result = this.getNext(pid, offset, size);
                    reply.writeNoException();
                    reply.writeByteArray(result);
                    return true;
                }
                case TRANSACTION_createEventQueue: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a raw binder and is turned back into an
                    // ICcdiServiceCallback before the call.
                    ICcdiServiceCallback callback =
                            ICcdiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    int result = this.createEventQueue(callback);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_destroyEventQueue: {
                    data.enforceInterface(DESCRIPTOR);
                    ICcdiServiceCallback callback =
                            ICcdiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    int result = this.destroyEventQueue(callback);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getSdkVersionCode: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.getSdkVersionCode();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getSdkVersionName: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = this.getSdkVersionName();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_deletePicStream: {
                    data.enforceInterface(DESCRIPTOR);
                    // ftype and the two rotatePicStream strings are read with readString, which
                    // gives null when the proxy wrote null.
                    String ftype = data.readString();
                    boolean result = this.deletePicStream(ftype);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_rotatePicStream: {
                    data.enforceInterface(DESCRIPTOR);
                    String first = data.readString();
                    String second = data.readString();
                    boolean result = this.rotatePicStream(first, second);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                // No arguments follow the token; the handle goes back as a long, which the proxy
                // reads with readLong.
                case TRANSACTION_httpServiceCreate: {
                    data.enforceInterface(DESCRIPTOR);
                    long result = this.httpServiceCreate();
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
                case TRANSACTION_httpServiceDestroy: {
                    data.enforceInterface(DESCRIPTOR);
                    long handle = data.readLong();
                    int result = this.httpServiceDestroy(handle);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_httpServiceCancelRequest: {
                    data.enforceInterface(DESCRIPTOR);
                    long handle = data.readLong();
                    int result = this.httpServiceCancelRequest(handle);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_httpServiceGet: {
                    data.enforceInterface(DESCRIPTOR);
                    long handle = data.readLong();
                    String uri = data.readString();
                    String[] headers = data.createStringArray();
                    byte[] body = data.createByteArray();
                    // The proxy sends only the response length: -1 for a null array, otherwise its
                    // size. Any negative value gives null here; any other value makes a new array
                    // of that many null entries for the implementation to fill. Example: a caller
                    // passing new String[2] makes this 2, the implementation gets a two-slot
                    // array, and both slots travel back in the reply.
                    int responseLength = data.readInt();
                    String[] response = responseLength < 0 ? null : new String[responseLength];
                    int result = this.httpServiceGet(handle, uri, headers, body, response);
                    reply.writeNoException();
                    reply.writeInt(result);
                    // writeStringArray writes the length and then each element, so the reply
                    // carries the same array the stub allocated; a null array is written as length
                    // -1.
                    reply.writeStringArray(response);
                    return true;
                }
                case TRANSACTION_httpServiceGetStream: {
                    data.enforceInterface(DESCRIPTOR);
                    long handle = data.readLong();
                    String uri = data.readString();
                    String[] headers = data.createStringArray();
                    byte[] body = data.createByteArray();
                    // GetStream has no response array. The callback binder comes after the body,
                    // matching the proxy's write order.
                    IHttpServiceCallback cb =
                            IHttpServiceCallback.Stub.asInterface(data.readStrongBinder());
                    int result = this.httpServiceGetStream(handle, uri, headers, body, cb);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // This case has the same parameter layout as httpServiceGet; only the
                // implementation method called differs.
                case TRANSACTION_httpServiceGetWithHttpHeaderResponse: {
                    data.enforceInterface(DESCRIPTOR);
                    long handle = data.readLong();
                    String uri = data.readString();
                    String[] headers = data.createStringArray();
                    byte[] body = data.createByteArray();
                    int responseLength = data.readInt();
                    String[] response = responseLength < 0 ? null : new String[responseLength];
                    int result = this.httpServiceGetWithHttpHeaderResponse(handle, uri, headers, body, response);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeStringArray(response);
                    return true;
                }
                case TRANSACTION_httpServiceGetStreamWithHttpHeaderResponse: {
                    data.enforceInterface(DESCRIPTOR);
                    long handle = data.readLong();
                    String uri = data.readString();
                    String[] headers = data.createStringArray();
                    byte[] body = data.createByteArray();
                    IHttpServiceCallback cb =
                            IHttpServiceCallback.Stub.asInterface(data.readStrongBinder());
                    int result = this.httpServiceGetStreamWithHttpHeaderResponse(handle, uri, headers, body, cb);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_httpServicePut: {
                    data.enforceInterface(DESCRIPTOR);
                    long handle = data.readLong();
                    String uri = data.readString();
                    String[] headers = data.createStringArray();
                    byte[] body = data.createByteArray();
                    int responseLength = data.readInt();
                    String[] response = responseLength < 0 ? null : new String[responseLength];
                    int result = this.httpServicePut(handle, uri, headers, body, response);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeStringArray(response);
                    return true;
                }
                case TRANSACTION_httpServicePutStream: {
                    data.enforceInterface(DESCRIPTOR);
                    long handle = data.readLong();
                    String uri = data.readString();
                    String[] headers = data.createStringArray();
                    // PutStream carries no body. After the headers come the callback binder and
                    // then the response length, unlike Put, where the body precedes the length.
                    IHttpServiceCallback cb =
                            IHttpServiceCallback.Stub.asInterface(data.readStrongBinder());
                    int responseLength = data.readInt();
                    String[] response = responseLength < 0 ? null : new String[responseLength];
                    int result = this.httpServicePutStream(handle, uri, headers, cb, response);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeStringArray(response);
                    return true;
                }
                case TRANSACTION_httpServicePost: {
                    data.enforceInterface(DESCRIPTOR);
                    long handle = data.readLong();
                    String uri = data.readString();
                    String[] headers = data.createStringArray();
                    byte[] body = data.createByteArray();
                    int responseLength = data.readInt();
                    String[] response = responseLength < 0 ? null : new String[responseLength];
                    int result = this.httpServicePost(handle, uri, headers, body, response);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeStringArray(response);
                    return true;
                }
                case TRANSACTION_httpServicePostStream: {
                    data.enforceInterface(DESCRIPTOR);
                    long handle = data.readLong();
                    String uri = data.readString();
                    String[] headers = data.createStringArray();
                    IHttpServiceCallback cb =
                            IHttpServiceCallback.Stub.asInterface(data.readStrongBinder());
                    // This case uses the same layout as PutStream: headers, callback binder, then
                    // the response length.
                    int responseLength = data.readInt();
                    String[] response = responseLength < 0 ? null : new String[responseLength];
                    int result = this.httpServicePostStream(handle, uri, headers, cb, response);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeStringArray(response);
                    return true;
                }
                // Delete sends a body just like Put and Post and uses the same out-array path.
                case TRANSACTION_httpServiceDelete: {
                    data.enforceInterface(DESCRIPTOR);
                    long handle = data.readLong();
                    String uri = data.readString();
                    String[] headers = data.createStringArray();
                    byte[] body = data.createByteArray();
                    int responseLength = data.readInt();
                    String[] response = responseLength < 0 ? null : new String[responseLength];
                    int result = this.httpServiceDelete(handle, uri, headers, body, response);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeStringArray(response);
                    return true;
                }
                case TRANSACTION_checkLifeCycleControl: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.checkLifeCycleControl();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_registerInternallCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IInternalCallback callback =
                            IInternalCallback.Stub.asInterface(data.readStrongBinder());
                    // registerInternallCallback returns nothing, so only the no-exception header
                    // is written, and the proxy reads just that header.
                    this.registerInternallCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterInternallCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IInternalCallback callback =
                            IInternalCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterInternallCallback(callback);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above, such as framework dump requests, go to Binder.onTransact,
            // which returns false for any code it does not know either.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * This is the client-side implementation used when the service lives in another process.
         * Each method performs one synchronous transact on mRemote and converts the reply back
         * into Java values.
         */
        private static class Proxy implements ICcdiAidlRpc {
            /**
             * This is the remote service binder given to asInterface; it is set once in the
             * constructor and used by every call.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * It answers from the local constant without any transaction.
             */
            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public boolean isReady() throws RemoteException {
                // Both Parcels come from the platform pool and are recycled in finally, even when
                // transact or readException throws. The result is copied into a local first, since
                // a recycled Parcel must not be read.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    // The token goes first because the stub's enforceInterface reads it before any
                    // argument.
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Flags 0 makes the call synchronous: the thread blocks until the service's
                    // onTransact returns. If the service process has died, transact throws a
                    // RemoteException such as DeadObjectException.
                    mRemote.transact(Stub.TRANSACTION_isReady, data, reply, 0);
                    // readException consumes the header the stub wrote with writeNoException, or
                    // rethrows the exception the service reported. It must come before reading the
                    // result, which follows that header.
                    reply.readException();
                    result = 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public byte[] protoRpc(int pid, byte[] request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                byte[] result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // pid is written before request, the order in which onTransact reads them.
                    data.writeInt(pid);
                    data.writeByteArray(request);
                    mRemote.transact(Stub.TRANSACTION_protoRpc, data, reply, 0);
                    reply.readException();
                    // A null reply stays null here; createByteArray does not turn it into an empty
                    // array, so callers can tell the two apart.
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public int getLength(int pid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(pid);
                    mRemote.transact(Stub.TRANSACTION_getLength, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public byte[] getNext(int pid, int offset, int size) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                byte[] result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(pid);
                    // offset is written before size, the order the stub reads them in.
                    data.writeInt(offset);
                    data.writeInt(size);
                    mRemote.transact(Stub.TRANSACTION_getNext, data, reply, 0);
                    reply.readException();
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public int createEventQueue(ICcdiServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null callback is written as a null binder instead of calling asBinder on
                    // null.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_createEventQueue, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public int destroyEventQueue(ICcdiServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_destroyEventQueue, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public int getSdkVersionCode() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSdkVersionCode, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public String getSdkVersionName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSdkVersionName, data, reply, 0);
                    reply.readException();
                    // readString returns null if the service returned a null name.
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public boolean deletePicStream(String ftype) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null ftype is written as a null string and read back as null by the stub.
                    data.writeString(ftype);
                    mRemote.transact(Stub.TRANSACTION_deletePicStream, data, reply, 0);
                    reply.readException();
                    result = 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public boolean rotatePicStream(String first, String second) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(first);
                    data.writeString(second);
                    mRemote.transact(Stub.TRANSACTION_rotatePicStream, data, reply, 0);
                    reply.readException();
                    result = 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public long httpServiceCreate() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_httpServiceCreate, data, reply, 0);
                    reply.readException();
                    // The handle is read with readLong to match writeLong on the stub side.
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public int httpServiceDestroy(long handle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeLong(handle);
                    mRemote.transact(Stub.TRANSACTION_httpServiceDestroy, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public int httpServiceCancelRequest(long handle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeLong(handle);
                    mRemote.transact(Stub.TRANSACTION_httpServiceCancelRequest, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public int httpServiceGet(long handle, String uri, String[] headers, byte[] body,
                    String[] response) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeLong(handle);
                    data.writeString(uri);
                    data.writeStringArray(headers);
                    data.writeByteArray(body);
                    // Only the array's size crosses: null is sent as -1 and a non-null array as
                    // its length. Example: response = new String[1] sends 1; the stub allocates a
                    // one-slot array, the implementation fills slot 0, and readStringArray below
                    // copies that slot into response[0].
                    if (response == null) {
                        data.writeInt(-1);
                    } else {
                        data.writeInt(response.length);
                    }
                    mRemote.transact(Stub.TRANSACTION_httpServiceGet, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                    // readStringArray copies the reply into the caller's own array element by
                    // element, replacing its contents. Parcel throws if the length in the reply
                    // differs from response.length. The stub echoes the array it built from that
                    // length, so the two always match.
                    reply.readStringArray(response);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public int httpServiceGetStream(long handle, String uri, String[] headers, byte[] body,
                    IHttpServiceCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeLong(handle);
                    data.writeString(uri);
                    data.writeStringArray(headers);
                    data.writeByteArray(body);
                    // The callback binder is the last argument, after the body, which is where the
                    // stub reads it.
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_httpServiceGetStream, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public int httpServiceGetWithHttpHeaderResponse(long handle, String uri,
                    String[] headers, byte[] body, String[] response) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeLong(handle);
                    data.writeString(uri);
                    data.writeStringArray(headers);
                    data.writeByteArray(body);
                    if (response == null) {
                        data.writeInt(-1);
                    } else {
                        data.writeInt(response.length);
                    }
                    mRemote.transact(Stub.TRANSACTION_httpServiceGetWithHttpHeaderResponse, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                    // This is the same out-array path as httpServiceGet: after the call returns,
                    // the caller sees the service's strings in response.
                    reply.readStringArray(response);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public int httpServiceGetStreamWithHttpHeaderResponse(long handle, String uri,
                    String[] headers, byte[] body, IHttpServiceCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeLong(handle);
                    data.writeString(uri);
                    data.writeStringArray(headers);
                    data.writeByteArray(body);
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_httpServiceGetStreamWithHttpHeaderResponse, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public int httpServicePut(long handle, String uri, String[] headers, byte[] body,
                    String[] response) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeLong(handle);
                    data.writeString(uri);
                    data.writeStringArray(headers);
                    data.writeByteArray(body);
                    if (response == null) {
                        data.writeInt(-1);
                    } else {
                        data.writeInt(response.length);
                    }
                    mRemote.transact(Stub.TRANSACTION_httpServicePut, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                    reply.readStringArray(response);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public int httpServicePutStream(long handle, String uri, String[] headers,
                    IHttpServiceCallback cb, String[] response) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeLong(handle);
                    data.writeString(uri);
                    data.writeStringArray(headers);
                    // The callback goes first, then the response length, matching the stub's
                    // PutStream case; this call has no body to write.
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    if (response == null) {
                        data.writeInt(-1);
                    } else {
                        data.writeInt(response.length);
                    }
                    mRemote.transact(Stub.TRANSACTION_httpServicePutStream, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                    reply.readStringArray(response);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public int httpServicePost(long handle, String uri, String[] headers, byte[] body,
                    String[] response) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeLong(handle);
                    data.writeString(uri);
                    data.writeStringArray(headers);
                    data.writeByteArray(body);
                    if (response == null) {
                        data.writeInt(-1);
                    } else {
                        data.writeInt(response.length);
                    }
                    mRemote.transact(Stub.TRANSACTION_httpServicePost, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                    reply.readStringArray(response);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public int httpServicePostStream(long handle, String uri, String[] headers,
                    IHttpServiceCallback cb, String[] response) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeLong(handle);
                    data.writeString(uri);
                    data.writeStringArray(headers);
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    if (response == null) {
                        data.writeInt(-1);
                    } else {
                        data.writeInt(response.length);
                    }
                    mRemote.transact(Stub.TRANSACTION_httpServicePostStream, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                    // response is filled only after transact returns and readException does not
                    // throw. If an exception is rethrown, the caller's array keeps its old
                    // contents.
                    reply.readStringArray(response);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public int httpServiceDelete(long handle, String uri, String[] headers, byte[] body,
                    String[] response) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeLong(handle);
                    data.writeString(uri);
                    data.writeStringArray(headers);
                    data.writeByteArray(body);
                    if (response == null) {
                        data.writeInt(-1);
                    } else {
                        data.writeInt(response.length);
                    }
                    mRemote.transact(Stub.TRANSACTION_httpServiceDelete, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                    // The int result precedes the array in the reply, so these two reads must stay
                    // in this order.
                    reply.readStringArray(response);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public int checkLifeCycleControl() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_checkLifeCycleControl, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public void registerInternallCallback(IInternalCallback callback
                    ) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null callback is sent as a null binder. The call is synchronous like the
                    // others, so it returns only after the service's registerInternallCallback has
                    // finished.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerInternallCallback, data, reply, 0);
                    // Only an exception can come back; the stub writes no value after the header.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void unregisterInternallCallback(IInternalCallback callback
                    ) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // This is also sent with flags 0, so unregistering waits for the service
                    // before it returns.
                    mRemote.transact(Stub.TRANSACTION_unregisterInternallCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
