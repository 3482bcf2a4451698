package com.galdador.aop.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.galdador.aop.debug.L;
import com.galdador.aop.util.belvolia.Constants;
import com.galdador.aop.util.internal.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * SDK-wide definitions: the SDK version, the cloud's download root, the storage volumes and their
 * camera folders, and whether this is one of the vendor's own devices.
 */
public final class CcdSdkDefines {
    /**
     * Log tag for this class.
     */
    private static final String TAG = "CcdSdkDefines";

    /** The cloud's downloads (PicStream sends, update packages) go under its data root. */
    public static final String ACER_DOWNLOAD_PATH = Constants.DEFAULT_FOLDER_PATH;

    /**
     * Compared with Build.MANUFACTURER ignoring case, so "Acer" and "ACER" both match.
     */
    private static final String DEVICE_MANUFACTURER = "acer";
    /**
     * Relative to a volume root; getCameraFolder puts a "/" between the root and this.
     */
    private static final String CAMERA_FOLDER = Environment.DIRECTORY_DCIM + "/Camera";

    private CcdSdkDefines() {
    }

    public static String getSdkVersion() {
        return Version.AOP_SDK_VERSION_NAME;
    }

    public static boolean isAcerDevice() {
        return DEVICE_MANUFACTURER.equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static void createAcerCloudRootFolder() {
        File root = new File(ACER_DOWNLOAD_PATH);
        // The isDirectory check comes first because mkdirs returns false for a folder that already
        // exists. A failure is only logged and callers are not told.
        if (!root.isDirectory() && !root.mkdirs()) {
            L.w(TAG, "cannot create " + ACER_DOWNLOAD_PATH);
        }
    }

    /**
     * The roots of the removable volumes, in the order the system lists them (the built-in
     * storage is not among them).
     */
    public static HashSet<String> getExternalMounts(Context context) {
        // A LinkedHashSet keeps the system's order and drops a root that is listed twice.
        HashSet<String> mounts = new LinkedHashSet<String>();
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        // [0] is the built-in storage; each app folder ends in <root>/Android/data/<package>/files
        for (int i = 1; i < dirs.length; i++) {
            // An entry is null for a volume that is not available at the moment.
            if (dirs[i] != null) {
                String path = dirs[i].getAbsolutePath();
                int end = path.indexOf("/Android/data/");
                // A path without the marker is skipped. So is one where the marker would leave an
                // empty root.
                if (end > 0) {
                    mounts.add(path.substring(0, end));
                }
            }
        }
        return mounts;
    }

    /** The camera folders of the removable volumes. */
    public static ArrayList<String> getCameraFolder(Context context) {
        ArrayList<String> folders = new ArrayList<String>();
        for (String mount : getExternalMounts(context)) {
            // For a root "/storage/ABCD-1234" this gives "/storage/ABCD-1234/DCIM/Camera".
            folders.add(mount + "/" + CAMERA_FOLDER);
        }
        return folders;
    }

    /** The roots of every mounted storage: the built-in one and those SECONDARY_STORAGE lists. */
    public static HashSet<String> getMountStorageRootPath() {
        HashSet<String> roots = new LinkedHashSet<String>();
        // The built-in root is always added first.
        roots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(secondary)) {
            // The variable holds paths separated by colons. Only paths that exist as directories
            // are kept, and the set drops a repeat of the built-in root.
            for (String path : secondary.split(":")) {
                if (new File(path).isDirectory()) {
                    roots.add(path);
                }
            }
        }
        return roots;
    }
}
