/*
 * Listens for connectivity changes and for storage media being mounted or ejected, and hands each
 * event to a new worker thread so onReceive returns at once. Each worker stops early when the
 * portal is enabled and the app is not running under the fixed package name. It also stops when
 * RcsManager does not rank this package as the best one, and the connectivity and thumbnail
 * workers additionally need a logged-in account. A worker that passes builds an intent with a
 * bundle_process_type code and passes it to Utils.launchBackgroundTask. The two static fields
 * remember the last connectivity seen, so checkNeedToReport can tell a real network change from a
 * repeat broadcast.
 */
package com.galdador.aop.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.cache.RcsManager;
import com.galdador.aop.debug.L;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.belvolia.Utils;

public class SystemReceiver extends BroadcastReceiver {

	private static final String TAG	= "SystemReceiver";

	/**
	 * Network kinds produced by getActiveNetwork; they are only compared for equality in
	 * checkNeedToReport, so the values just need to differ.
	 */
	private static final int NETWORK_NONE = 0;

	private static final int NETWORK_WIFI = 1;

	private static final int NETWORK_ETHERNET = 2;

	private static final int NETWORK_MOBILE = 3;

	private static final int NETWORK_BLUETOOTH = 4;

	/**
	 * Kept static so the last seen state outlives each receiver instance; it starts as no
	 * connectivity, so the first connected broadcast is reported.
	 */
	private static boolean sCurrentNoConnectivity = true;

	private static int sCurrentActiveNetwork = NETWORK_NONE;

	/**
	 * Dispatches on the action and starts threads; a null or unlisted action is only logged.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		L.i(TAG, "action: " + action);
		if (null != action) {
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				Log.i(TAG, "receive ConnectivityManager.CONNECTIVITY_ACTION");
				new ConnectivityChangeThread(context, intent).start();
			}
			else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				// The mount point is the path of the intent's data URI and is passed on to the
				// thumbnail thread.
				String path = intent.getData().getPath();
				Log.i(TAG, "receive Intent.ACTION_MEDIA_MOUNTED, path = " + path);
				// A mount starts two independent threads with no ordering between them, while an
				// eject starts only the thumbnail thread, with eject set to true.
				new DatasetRobustnessThread(context).start();
				new ChangeMmThumbnailLocationThread(context, false, path).start();
			}
			else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
				String path = intent.getData().getPath();
				Log.i(TAG, "receive Intent.ACTION_MEDIA_EJECT, path = " + path);
				new ChangeMmThumbnailLocationThread(context, true, path).start();
			}
			else {
				Log.e(TAG, "Ignoring unknown action: " + action);
			}
		} else {
			Log.e(TAG, "invalid intent action, ignore this intent");
		}
	}

	/**
	 * Decides whether the change is worth reporting and records it as the new current state. It
	 * reports when we go from no connectivity to connected, or when we stay connected but the
	 * network kind changes. For example, stored (no connectivity) and a Wi-Fi broadcast gives
	 * true; stored Wi-Fi (1) and a mobile broadcast (3) gives true; Wi-Fi again gives false; any
	 * broadcast with EXTRA_NO_CONNECTIVITY set gives false.
	 */
	private boolean checkNeedToReport(Context context, Intent intent) {
	    ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
	    int activeNetwork = getActiveNetwork(connManager.getActiveNetworkInfo());
	    boolean needToReport = false;
	    L.i(TAG,"noConnectivity: " + noConnectivity +
	            ", activeNetwork: " + activeNetwork +
	            ", sCurrentNoConnectivity: " + sCurrentNoConnectivity +
	            ", sCurrentActiveNetwork: " + sCurrentActiveNetwork);

	    if (!noConnectivity && sCurrentNoConnectivity) {
	        needToReport = true;
	    } else if (!noConnectivity && !sCurrentNoConnectivity && activeNetwork != sCurrentActiveNetwork) {
	        needToReport = true;
	    }
	    Log.i(TAG, "need to report different network ? " + needToReport);

	    // State is overwritten on every call, even when nothing is reported, so the next broadcast
	    // is compared against this one.
	    sCurrentNoConnectivity = noConnectivity;
        sCurrentActiveNetwork = activeNetwork;
	    return needToReport;
	}

	/**
	 * Maps the platform network type onto the four kinds: all mobile variants and WiMAX count as
	 * mobile, and a null info or any unlisted type gives NETWORK_NONE.
	 */
	private int getActiveNetwork(NetworkInfo info) {
	    int result = NETWORK_NONE;
        if (info == null) {
            L.w(TAG, "info is null");
            return result;
        }
        switch(info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                result = NETWORK_WIFI;
                break;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            case ConnectivityManager.TYPE_WIMAX:
                result = NETWORK_MOBILE;
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                result = NETWORK_ETHERNET;
                break;
            case ConnectivityManager.TYPE_BLUETOOTH:
                result = NETWORK_BLUETOOTH;
                break;
        }

        return result;
	}

	/**
	 * Handles a connectivity broadcast off the main thread and keeps the intent so
	 * checkNeedToReport can read its no-connectivity extra.
	 */
	private class ConnectivityChangeThread extends Thread {
		private Context mContext;
		private Intent mIntent;

		public ConnectivityChangeThread(Context context, Intent intent) {
		    mContext = context;
		    mIntent = intent;
		}

		@Override
		public void run() {
			// The same gate opens all three threads: with the portal enabled, only the app running
			// under the fixed package name continues.
			boolean isUsePortal = Utils.isUsePortal(mContext);
            if (isUsePortal && !"com.galdador.ccd".equals(mContext.getPackageName())) {
                L.i(TAG, "isUsePortal is true and application is not portal, skip ConnectivityChangeThread.");
                return;
            }
            AccountApi accountApi = new AccountApi(mContext);
            if (!accountApi.isLoggedIn()) {
                L.w(TAG, "No account exists, skip to report network change");
                return;
            }
			NetworkUtility networkUtility = new NetworkUtility(mContext);
			// Only the connected branch calls checkNeedToReport, so the static state moves only
			// when this package passes every check.
			if (networkUtility.isNetworkConnected()) {
				Log.i(TAG, "processConnectivityChange() valid connectivity exists!");
				RcsManager rcsManager = new RcsManager(mContext);
				if (rcsManager.isBestRcs(mContext.getApplicationInfo().packageName)) {
					boolean needToReport = SystemReceiver.this.checkNeedToReport(mContext, mIntent);
					Intent intent = new Intent();
	                // The background task gets process type 179 together with the flag saying
	                // whether the network differs.
	                intent.putExtra("bundle_process_type", 179);
	                intent.putExtra("com.galdador.aop.extra.EXTRA_NEED_TO_REPORT_DIFFERENT_NETWORK", needToReport);
	                Utils.launchBackgroundTask(mContext, isUsePortal, intent);
				} else {
					L.w(TAG, "Application is not the best Rcs.");
				}
			}
			else {
                // Marking no connectivity here makes the next connected broadcast report, by the
                // first rule in checkNeedToReport.
                SystemReceiver.sCurrentNoConnectivity = true;
			    Intent intent = new Intent("com.galdador.ccd.BROADCAST_MESASGE_REMOVE_DEVICE_STATE_DELAYED");
			    mContext.sendBroadcast(intent);
			}
		}

	}

	// Reports a mounted or ejected media path to the background task
	private class ChangeMmThumbnailLocationThread extends Thread {
		private Context mContext;
		private boolean mEject;
		private String mMountPoint;

		public ChangeMmThumbnailLocationThread(Context context, boolean eject, String mountPoint) {
			mContext = context;
			mEject = eject;
			mMountPoint = mountPoint;
		}

		@Override
		public void run() {
			boolean isUsePortal = Utils.isUsePortal(mContext);
	        if (isUsePortal && !"com.galdador.ccd".equals(mContext.getPackageName())) {
	            L.i(TAG, "isUsePortal is true and application is not portal, skip ConnectivityChangeThread.");
	            return;
	        }
	        AccountApi accountApi = new AccountApi(mContext);
	        if (!accountApi.isLoggedIn()) {
                L.w(TAG, "No account exists, skip to change mm thumbnail");
	            return;
	        }
			RcsManager rcsManager = new RcsManager(mContext);
			if (rcsManager.isBestRcs(mContext.getApplicationInfo().packageName)) {
				Intent intent = new Intent();
				// Process type 171 carries the eject flag and the mount point from the broadcast,
				// so one task code serves both mount and eject.
				intent.putExtra("bundle_process_type", 171);
				intent.putExtra("com.galdador.ccd.extra.EXTRA_MEDIA_EJECT", mEject);
				intent.putExtra("com.galdador.ccd.extra.EXTRA_MEDIA_MOUNT_POINT", mMountPoint);
	            Utils.launchBackgroundTask(mContext, isUsePortal, intent);
			} else {
				L.w(TAG, "Application is not the best Rcs.");
			}
		}
	}

	/**
	 * Started only on mount; unlike the other threads it sends process type 166 without checking
	 * for a logged-in account.
	 */
	private class DatasetRobustnessThread extends Thread {

		private Context mContext;

		private DatasetRobustnessThread(Context context) {
			mContext = context;
		}

		@Override
		public void run() {
			boolean isUsePortal = Utils.isUsePortal(mContext);
            if (isUsePortal && !"com.galdador.ccd".equals(mContext.getPackageName())) {
                L.i(TAG, "isUsePortal is true and application is not portal, skip ConnectivityChangeThread.");
                return;
            }
			RcsManager rcsManager = new RcsManager(mContext);
			if (rcsManager.isBestRcs(mContext.getApplicationInfo().packageName)) {
				Intent intent = new Intent();
				intent.putExtra("bundle_process_type", 166);
                Utils.launchBackgroundTask(mContext, isUsePortal, intent);
			} else {
				L.w(TAG, "Application is not the best Rcs.");
			}
		}
	}
}
