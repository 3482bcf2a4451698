package com.galdador.aop.cache;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.galdador.aop.debug.L;

/*
 * use for internal data cache utility
 */
class InnerUtil {
	
    private final static String TAG = InnerUtil.class.getSimpleName();
    
    /**
     * True unless com.galdador.c5music is installed with a version code below 2320000; a missing
     * package counts as beyond, so callers get the full projection.
     */
    public static boolean isMusicBeyond2_3(Context c) {
        boolean isBeyond = true;
        
        // check is installed or not.
        PackageInfo packageInfo = null;
        try {
            packageInfo = c.getPackageManager().getPackageInfo("com.galdador.c5music",
                                PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "com.galdador.c5photo is not installed");
        }
        if (null != packageInfo) {
            // compare the installed VersionCode with a "target" 
            int target = 2320000;

            // For example 2319999 gives false, while 2320000 and above keep true.
            if (packageInfo.versionCode < target) {
                isBeyond = false;
            }
        } else {
          	L.d(TAG, "AcerMusic isn't installed.");
        }
        
        return isBeyond;
    }
	
}
