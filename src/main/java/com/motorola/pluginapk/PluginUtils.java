/*
 * Decodes a bitmap from a path used as-is when it is absolute and exists, otherwise resolved under
 * dataDir; returns null for a null or empty path, a missing file, or a failed decode.
 */
package com.motorola.pluginapk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class PluginUtils {
    public static Bitmap loadBitmap(String dataDir, String bitmapPathName) {
        if (bitmapPathName == null || bitmapPathName.length() == 0) {
            return null;
        }
        File file = new File(bitmapPathName);
        if (!(file.exists() && file.isAbsolute())) {
            file = new File(dataDir, bitmapPathName);
            if (!file.exists()) {
                return null;
            }
        }
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(file.getCanonicalPath());
        } catch (Exception e) {
            // ignore
        }
        return bitmap;
    }
}
