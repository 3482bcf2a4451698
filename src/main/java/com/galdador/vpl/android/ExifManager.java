/*
 * Reads the EXIF DateTime tag of an image file through ExifInterface and logs each step.
 */
package com.galdador.vpl.android;

import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public class ExifManager {

    private static final String logTag = "ExifManager";

    private ExifManager() {
    }

    public static String getDateTimeTag(String image_filepath) {

        String ext_date_time = null;

        Log.i(logTag, "Parsing " + image_filepath);
        try {
            ExifInterface exif = new ExifInterface(image_filepath);
            ext_date_time = exif.getAttribute(ExifInterface.TAG_DATETIME);
            Log.i(logTag, "TAG_DATETIME:" + ext_date_time);
        } catch (IOException e) {
            Log.e(logTag, "creating ExifInterface fail");
        }
        // Null when the file cannot be opened for EXIF reading or has no DateTime tag; otherwise
        // the value is the raw tag text.
        return ext_date_time;
    }

}
