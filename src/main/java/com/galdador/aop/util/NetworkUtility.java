/*
 * Answers connectivity questions for one Context through the ConnectivityManager fetched in the
 * constructor. It reports whether any type in a fixed list, the active network, mobile data or
 * Wi-Fi is connected, and whether a route to a host can be requested. isAllowed3G combines these
 * checks into one rule for the caller's mobile-data switch. isWalledGardenConnection probes an
 * HTTP URL to detect a captive portal, and the static helpers return a local IP address and open
 * the Wi-Fi picker.
 */
package com.galdador.aop.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

public class NetworkUtility {
	
	private static final String TAG = "NetworkUtility";
	
    /**
     * Extra key asking the Wi-Fi picker to show its button bar; set by launchPicWifiActivity.
     */
    private static final String EXTRA_PREFS_SHOW_BUTTON_BAR = "extra_prefs_show_button_bar";
	
	private Context mContext;
	private ConnectivityManager mManager;
	/**
	 * Types scanned in order by isNetworkConnected; the first connected one ends the scan.
	 */
	private static final int[] NETWORK_TYPES = { 
		ConnectivityManager.TYPE_MOBILE,
        ConnectivityManager.TYPE_WIFI, 
        ConnectivityManager.TYPE_WIMAX, 
        ConnectivityManager.TYPE_BLUETOOTH,
        ConnectivityManager.TYPE_ETHERNET 
	};
	
	public NetworkUtility(Context context) {
		mContext = context;
		mManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	/**
	 * True when any type in NETWORK_TYPES reports connected, so it can be true even when that
	 * network is not the active one. The data-roaming setting stays 0 when the setting is missing;
	 * with roaming on, a roaming network is judged by its own connection state.
	 */
	public boolean isNetworkConnected() {
		int r = 0;
		try {
			r = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.DATA_ROAMING);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		for (int netType : NETWORK_TYPES) {
			NetworkInfo ni = mManager.getNetworkInfo(netType);
			if (ni != null) {
				if (r == 1) {
					if (ni.isRoaming()) {
						if (ni.isConnected()) {
							return true;
						}
						continue;
					}
				}	
				if (ni.isConnected()) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean isActiveNetworkConnected() {
		NetworkInfo ni = mManager.getActiveNetworkInfo();
		if (ni != null) {
			return ni.isConnected();
		}
		return false;
	}
	
	public boolean isRoaming() {
		NetworkInfo ni = mManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (ni != null) {
			return ni.isRoaming();
		}
		return false;
	}
	
	public boolean is3GConnected() {
		NetworkInfo ni = mManager.getActiveNetworkInfo();
		if (ni != null) {
			int type = ni.getType();
			// Every mobile variant counts, so a connection carried by an MMS or DUN network also
			// reads as 3G here.
			if (type == ConnectivityManager.TYPE_MOBILE || 
					type == ConnectivityManager.TYPE_MOBILE_DUN || 
					type == ConnectivityManager.TYPE_MOBILE_SUPL || 
					type == ConnectivityManager.TYPE_MOBILE_HIPRI || 
					type == ConnectivityManager.TYPE_MOBILE_MMS) {
				return ni.isConnected();
			}
		}
		return false;
	}
	
	public boolean isWifiConnected() {
		NetworkInfo ni = mManager.getActiveNetworkInfo();
		if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
			return ni.isConnected();
		} else {
			return false;
		}
	}
	
	/**
	 * Needs a connected active network, then requests a route on that network's type to the
	 * address packed by transferIPtoInt. An unresolvable host is passed as -1.
	 */
	public boolean isConnectionToHostAvailable(String hostAddress){
		NetworkInfo ni = mManager.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			return mManager.requestRouteToHost(ni.getType(), transferIPtoInt(hostAddress));
		}
		return false;
	}
	
	/**
	 * Wi-Fi always allows transfer; mobile data allows it only when is3GEnabled is true. Both
	 * cases need isNetworkConnected to pass first.
	 */
	public boolean isAllowed3G(boolean is3GEnabled) {
		if (isNetworkConnected()) {
			if (isWifiConnected()) {
				return true;
			} else if (is3GConnected() && is3GEnabled) {
				return true;
			}
		}
		return false;	
	}
	
	/**
	 * Resolving may do a DNS lookup. The first four address bytes are packed with the first byte
	 * lowest, so bytes 1, 2, 3, 4 give 0x04030201. A failed lookup returns -1.
	 */
	private int transferIPtoInt(String hostName) {
		int intaddr=-1;
		InetAddress addr;
		try {
			addr = InetAddress.getByName(hostName);
		} catch (UnknownHostException e) {
			return -1;
		}
		byte[] byteaddr=addr.getAddress();
		intaddr= byteaddr[0] & 0xFF;
		intaddr= intaddr | ((byteaddr[1] & 0xFF)<<8);
		intaddr= intaddr | ((byteaddr[2] & 0xFF)<<16 );
		intaddr= intaddr | ((byteaddr[3] & 0xFF)<<24 );
		return intaddr;
	}
	
    public static final String WIFI_WATCHDOG_WALLED_GARDEN_URL = "wifi_watchdog_walled_garden_url";

    private static final String DEFAULT_WALLED_GARDEN_URL = "http://clients3.google.com/generate_204";

    private static final String DEFAULT_GOOGLE_URL = "http://www.google.com";

    /**
     * Used for both the connect and the read timeout, so a stalled probe can block for about 20
     * seconds in total.
     */
    private static final int WALLED_GARDEN_SOCKET_TIMEOUT_MS = 10000;

    /**
     * Makes a blocking HTTP request, so on Android it must not run on the main thread. Redirects
     * are not followed, so a portal answering 302 gives a non-204 code and returns true. Only an
     * exact 204 returns false; any IOException, including a timeout, returns true.
     */
    public boolean isWalledGardenConnection() {

        HttpURLConnection urlConnection = null;
        boolean ret = false;

        String walledGardenUrl = getSettingsStr(mContext.getContentResolver(),
                WIFI_WATCHDOG_WALLED_GARDEN_URL, DEFAULT_WALLED_GARDEN_URL);
        Log.i(TAG, "walledGardenUrl = " + walledGardenUrl);

        try {
            URL url = new URL(walledGardenUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection
                    .setConnectTimeout(WALLED_GARDEN_SOCKET_TIMEOUT_MS);
            urlConnection.setReadTimeout(WALLED_GARDEN_SOCKET_TIMEOUT_MS);
            urlConnection.setUseCaches(false);
            urlConnection.getInputStream();

            Log.i(TAG, "urlConnection.getResponseCode() = "
                    + urlConnection.getResponseCode());

            // We got a valid response, but not from the real google
            if (urlConnection.getResponseCode() != 204) {
                ret = true;
            } else {
                ret = false;
            }

        } catch (IOException e) {
            Log.i(TAG,"isWalledGardenConnection: IOException > " + e.getMessage());
            ret = true;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return ret;
    }

    /**
     * Settings.Secure returns null when the setting is absent, so def is used instead.
     */
    private static String getSettingsStr(ContentResolver cr, String name,
            String def) {
        String val = Settings.Secure.getString(cr, name);
        return (val == null) ? def : val;
    }
	
	/**
	 * Reports whether the given type is connected, not merely enabled; a type with no NetworkInfo
	 * yields false.
	 */
	public boolean isConnectivityEnabled(int type) {
		boolean ret = false;
		NetworkInfo ni = mManager.getNetworkInfo(type);
		if (ni != null && ni.isConnected()) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Returns the first non-loopback address of the requested family, in interface enumeration
	 * order, upper-cased. For IPv6 the zone after '%' is dropped, so fe80::1%wlan0 becomes
	 * FE80::1. No match, or any exception, yields an empty string.
	 */
	public static String getIPAddress(boolean useIPv4) {
	    try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
	            for (InetAddress addr : addrs) {
	                if (!addr.isLoopbackAddress()) {
	                    String sAddr = addr.getHostAddress().toUpperCase();
	                    boolean isIPv4 = addr instanceof Inet4Address;
	                    if (useIPv4) {
	                        if (isIPv4) 
	                            return sAddr;
	                    } else {
	                        if (!isIPv4) {
	                            int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
	                            return delim<0 ? sAddr : sAddr.substring(0, delim);
	                        }
	                    }
	                }
	            }
	        }
	    } catch (Exception ex) { ex.printStackTrace(); }
	    return "";
	}
	
	/**
	 * No FLAG_ACTIVITY_NEW_TASK is added, so the context passed should be an Activity.
	 */
	public static void launchPicWifiActivity(Context mContext) {
		final Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
		intent.putExtra(EXTRA_PREFS_SHOW_BUTTON_BAR, true);
		mContext.startActivity(intent);
	}

}
