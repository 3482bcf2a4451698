package com.galdador.android_services;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.galdador.aopR2.easysetup.EasySetupHelper;
import com.galdador.vpl.android.NsdUtilityListener;

import belvolia.gvm.pb.CcdiRpc;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The daemon stand-in's service discovery on the local network, done as the native daemon does it
 * through the Java helper NsdUtilityListener: while the daemon runs it discovers the IoT modules'
 * service (EasySetupHelper.SERVICE_TYPE) with NsdManager, resolves each one found and holds the
 * names of those resolved until they are lost. A linked device of such a name is online on the
 * LAN (ListLinkedDevices' lan_connection_status). NsdUtilityListener's natives come here by the
 * listener's handle (ShadowNsdUtilityListener in stubs/hosts).
 */
final class CcdLan {
    private static final Map<Long, CcdLan> sLans = new ConcurrentHashMap<>();
    private static final AtomicLong sHandles = new AtomicLong(0x6e000000L);

    private final long mHandle = sHandles.incrementAndGet();
    private final Context mContext;
    private final Set<String> mResolved = ConcurrentHashMap.newKeySet();
    private NsdUtilityListener mListener;

    CcdLan(Context context) {
        mContext = context;
    }

    private NsdManager nsd() {
        return (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);
    }

    synchronized void start() {
        if (mListener == null) {
            mListener = new NsdUtilityListener(mHandle);
            sLans.put(mHandle, this);
            nsd().discoverServices(EasySetupHelper.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mListener.mDiscoveryListener);
        }
    }

    synchronized void stop() {
        if (mListener != null) {
            try {
                nsd().stopServiceDiscovery(mListener.mDiscoveryListener);
            } catch (IllegalArgumentException e) {
                // the discovery had already ended
            }
            sLans.remove(mHandle);
            mListener = null;
            mResolved.clear();
        }
    }

    CcdiRpc.DeviceConnectionStatus status(String deviceName) {
        return CcdiRpc.DeviceConnectionStatus.newBuilder().setState(mResolved.contains(deviceName)
                ? CcdiRpc.DeviceConnectionState_t.DEVICE_CONNECTION_ONLINE : CcdiRpc.DeviceConnectionState_t.DEVICE_CONNECTION_OFFLINE).build();
    }

    // ---- NsdUtilityListener's natives ----

    static void found(long handle, NsdServiceInfo service) {
        CcdLan lan = sLans.get(handle);
        NsdUtilityListener listener = lan == null ? null : lan.mListener;
        if (listener != null) {
            lan.nsd().resolveService(service, listener.getResolveListener());
        }
    }

    static void resolved(long handle, NsdServiceInfo service) {
        CcdLan lan = sLans.get(handle);
        if (lan != null) {
            lan.mResolved.add(service.getServiceName());
        }
    }

    static void lost(long handle, NsdServiceInfo service) {
        CcdLan lan = sLans.get(handle);
        if (lan != null) {
            lan.mResolved.remove(service.getServiceName());
        }
    }
}
