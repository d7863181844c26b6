package com.motorola.avatar;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Field;

public class Utils {

    private static final String TAG = Avatar.TAG + "-" + Utils.class.getSimpleName();

    //! Note that these flags may not be available in SDK used for building the APP
    //! in some systems and thus access to them should be hidden behind functions
    //! As of now only few things are exposed its a hack.
    private static int FLAG_DISABLE_PIXELPIPE=0;

    public static File findFile(File root, String filename) {
        return findFile(root, filename, Integer.MAX_VALUE);
    }

    /**
     * Depth-first search for the first file whose name contains filename as a substring. Depth 1
     * checks only root; depth 2 also checks its direct children. An exception while scanning a
     * directory is logged, and that directory yields nothing.
     */
    public static File findFile(File root, String filename, int depth) {
        File fn = null;

        if (depth <= 0)
            return fn;

        if (root.isFile() && root.getName().contains(filename))
            return root;

        if (root.isDirectory()) {
            try {
                File [] children = root.listFiles();
                for (File child : children) {
                    fn = findFile(child, filename, depth - 1);
                    if (fn != null)
                        return fn;
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Got exception " + e);
            }
        }

        return null;
    }

    //! Hack if not able to get the latest SDK
    public static void disablePixelPipe(WindowManager.LayoutParams params) {
        // The value is cached after a successful lookup. If the field is absent the flag stays 0,
        // the lookup repeats on every call, and OR-ing 0 leaves flags unchanged.
        if (FLAG_DISABLE_PIXELPIPE == 0) {
            try {
                Field field = WindowManager.LayoutParams.class.getField("FLAG_DISABLE_PIXELPIPE");
                if (field != null)
                    FLAG_DISABLE_PIXELPIPE = field.getInt(null);
            } catch (Exception e) {}
        }
        params.flags |= FLAG_DISABLE_PIXELPIPE;
    }

    public static Bitmap loadBitmap(String bitmapPathName) {
        // With no application context there is no data dir to resolve against, so no bitmap.
        if (Application.getContext() == null) {
            return null;
        }
        String dataDir = Application.getContext().getApplicationInfo().dataDir;
        return (loadBitmap(dataDir, bitmapPathName));
    }

    public static Bitmap loadBitmap(String dataDir, String bitmapPathName) {
        if (bitmapPathName == null || bitmapPathName.length() == 0) {
            return null;
        }

        Bitmap bitmap = null;
        File file;

        file = new File(bitmapPathName);
        // An existing absolute path is used as given. Otherwise the name is resolved under
        // dataDir: "icons/a.png" becomes dataDir/icons/a.png.
        if (!file.exists() || !file.isAbsolute()) {
            file = new File(dataDir, bitmapPathName);
            if (!file.exists()) {
                return null;
            }
        }

        try {
            // Decode failures and undecodable files both yield null.
            bitmap = BitmapFactory.decodeFile(file.getCanonicalPath());
        } catch (Exception e) {}

        return bitmap;
    }

    public enum MemoryClass {
        MC_1GB,
        MC_2GB,
        MC_3GB,
        MC_4GB,
    }

    //! \brief maps the total RAM reported by the system to a memory class.
    //!
    //! Anything above the highest threshold is clamped to MC_4GB,
    //! anything at or below the lowest one is MC_1GB.
    public static MemoryClass getDeviceMemoryClass() {
        ActivityManager actManager =
                (ActivityManager) Application.getContext().getSystemService("activity");

        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);

        // The trailing L makes the last multiply long; 3596 * 1024 * 1024 in int overflows. Limits
        // are strict. A 3072 MiB device gives MC_3GB.
        return (memInfo.totalMem > (3596 * 1024 * 1024L) ? MemoryClass.MC_4GB :
                (memInfo.totalMem > (2572 * 1024 * 1024L) ? MemoryClass.MC_3GB :
                        (memInfo.totalMem > (1548 * 1024 * 1024L) ? MemoryClass.MC_2GB :
                                MemoryClass.MC_1GB)));
    }
}
