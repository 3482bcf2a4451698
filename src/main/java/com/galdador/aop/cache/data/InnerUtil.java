/*
 * Adds or strips a string suffix, comparing case-insensitively under US locale rules; a null
 * source or suffix returns the source unchanged.
 */
package com.galdador.aop.cache.data;

import java.util.Locale;

class InnerUtil {

    public static String includeTrailingString(String source, String appendString) {
        if (source == null || appendString == null) {
            return source;
        }

        // E.g. photo.JPG with .jpg stays as is; photo with .jpg becomes photo.jpg.
        if (!source.toLowerCase(Locale.US).endsWith(appendString.toLowerCase(Locale.US))) {
            source += appendString;
        }
        return source;
    }

    public static String excludeTrailingString(String source, String removeString) {
        if (source == null || removeString == null) {
            return source;
        }
        // E.g. photo.JPG with .jpg gives photo.
        if (source.toLowerCase(Locale.US).endsWith(removeString.toLowerCase(Locale.US))) {
            int pos = source.toLowerCase(Locale.US).lastIndexOf(removeString.toLowerCase(Locale.US));
            if (pos != -1) {
                source = source.substring(0, pos);
            }
        }
        return source;
    }
}
