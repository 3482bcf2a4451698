package com.galdador.aop.util.belvolia;

import android.os.Environment;

/**
 * Folders on the device's built-in shared storage: the cloud data root ("AcerCloud/", with its
 * CameraRoll/ and cache/), and the camera and screenshot folders that PicStream uploads from.
 */
public class Constants {
    /**
     * Read once, when the class loads; a later change of the storage directory is not seen.
     */
    private static final String STORAGE_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Ends in "/"; CcdSdkDefines.ACER_DOWNLOAD_PATH is this same string.
     */
    public static final String DEFAULT_FOLDER_PATH = STORAGE_ROOT + "/AcerCloud/";
    public static final String CAMERA_FOLDER_PATH = STORAGE_ROOT + "/" + Environment.DIRECTORY_DCIM + "/Camera";
    public static final String SCREENSHOT_FOLDER_PATH = STORAGE_ROOT + "/" + Environment.DIRECTORY_PICTURES + "/Screenshots";
}
