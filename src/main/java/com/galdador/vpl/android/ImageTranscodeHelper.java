/*
 * Reads an image file, shrinks it if needed to fit inside dst_width by dst_height while keeping
 * its aspect ratio, and returns it re-encoded as JPEG or PNG bytes at quality 100. With
 * ImageType_Original the output type follows the decoded MIME type. Images already inside the box
 * are not enlarged. Null is returned for a missing file, an unreadable size, a failed scale, or an
 * output type other than JPEG or PNG.
 */
package com.galdador.vpl.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ImageTranscodeHelper {
    public static final int ImageType_JPG = 0;
    public static final int ImageType_PNG = 1;
    public static final int ImageType_TIFF = 2;
    public static final int ImageType_BMP = 3;
    public static final int ImageType_GIF = 4;
    public static final int ImageType_Original = 5;

    private static final String LOG_TAG = "ImageTranscodeHelper";

    private ImageTranscodeHelper() {
    }

    public static byte[] scaleImage(String filepath, int dst_width, int dst_height, int type) {
        File f = new File(filepath);
        if (!f.exists()) {
            Log.e(LOG_TAG, "File does not exist: " + filepath);
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This is a full decode, not just bounds: the same call supplies the bitmap and fills
        // outWidth, outHeight and outMimeType.
        options.inJustDecodeBounds = false;

        Bitmap src_bitmap = BitmapFactory.decodeFile(filepath, options);
        int org_width = options.outWidth;
        int org_height = options.outHeight;

        float scale_x = org_width / (float) dst_width;
        float scale_y = org_height / (float) dst_height;
        float scale_max = Math.max(scale_x, scale_y);

        // A file that could not be decoded has no MIME type.
        if (type == ImageType_Original && options.outMimeType != null) {
            Log.i(LOG_TAG, "options.outMimeType: " + options.outMimeType);
            // TIFF, BMP and GIF sources resolve to types the switch below does not encode, so they
            // end with null. Unknown MIME types fall back to JPEG.
            if (options.outMimeType.equalsIgnoreCase("image/jpeg")) {
                type = ImageType_JPG;
            } else if (options.outMimeType.equalsIgnoreCase("image/png")) {
                type = ImageType_PNG;
            } else if (options.outMimeType.equalsIgnoreCase("image/bmp")) {
                type = ImageType_BMP;
            } else if (options.outMimeType.equalsIgnoreCase("image/tiff")) {
                type = ImageType_TIFF;
            } else if (options.outMimeType.equalsIgnoreCase("image/gif")) {
                type = ImageType_GIF;
            } else {
                Log.w(LOG_TAG, "Unknown image type, transcode to JPG.");
                type = ImageType_JPG;
            }
        }

        if (org_width == 0 || org_height == 0) {
            Log.e(LOG_TAG, "Failed to get original image size, org_width = " + org_width + ", org_height = " + org_height);
            return null;
        }

        Bitmap bitmap;
        // Only when both sides already fit is the decoded bitmap kept at its own size.
        if (dst_width >= org_width && dst_height >= org_height) {
            bitmap = src_bitmap;
        } else {
            // Ratios are height over width. Example: 4000x3000 into 800x800 gives srcRatio 0.75
            // against dstRatio 1, so the width limits and the result is 800x600. For 1000 wide by
            // 3000 high into 800x600, the ratios are 3 against 0.75, so the height limits and the
            // result is 200x600.
            double srcRatio = (double)org_height / org_width;
            double dstRatio = (double)dst_height / dst_width;

            // Both branches fit the width when srcRatio < dstRatio and the height when it is
            // greater. At equal ratios either choice gives dst_width by dst_height.
            if (srcRatio < 1) {
                if (srcRatio <= dstRatio) {
                    bitmap = Bitmap.createScaledBitmap(src_bitmap, dst_width, (int)Math.round((double)dst_width * srcRatio), false);
                } else {
                    bitmap = Bitmap.createScaledBitmap(src_bitmap, (int)Math.round((double)dst_height / srcRatio), dst_height, false);
                }
            } else {
                if (srcRatio >= dstRatio) {
                    bitmap = Bitmap.createScaledBitmap(src_bitmap, (int)Math.round((double)dst_height / srcRatio), dst_height, false);
                } else {
                    bitmap = Bitmap.createScaledBitmap(src_bitmap, dst_width, (int)Math.round((double)dst_width * srcRatio), false);
                }
            }
        }
        // Null here when decoding produced no bitmap, the size check still passed and no scaling
        // was needed.
        if (bitmap == null) {
            Log.e(LOG_TAG, "Failed to scale image: " + filepath);
            return null;
        }

        switch (type) {
            case ImageType_JPG:
                ByteArrayOutputStream jpg_output = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpg_output);
                return jpg_output.toByteArray();

            case ImageType_PNG:
                ByteArrayOutputStream png_output = new ByteArrayOutputStream();
                // PNG is lossless and ignores the quality argument.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png_output);
                return png_output.toByteArray();
            default:
                Log.e(LOG_TAG, "Unsupported format.");
                return null;
        }
    }
}
