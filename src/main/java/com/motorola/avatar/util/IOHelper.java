package com.motorola.avatar.util;

import android.os.StatFs;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.jar.JarFile;

public class IOHelper {
    private static final String TAG = IOHelper.class.getSimpleName();

    /**
     * Closes one or more {@link Closeable}s.
     *
     * @param closeables
     *            The list of closeables to close.
     */
    public static void close(Closeable... closeables) {
        // Null entries are skipped and close failures are swallowed, so one failing stream never
        // stops the rest from closing.
        for (Closeable c : closeables) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    // ignore it
                }
            }
        }
    }

    /**
     * Closes one or more {@link JarFile}s.
     *
     * @param files
     *            The list of jar files to close.
     */
    public static void close(JarFile... files) {
        // Same contract as the Closeable overload: nulls are skipped and errors are ignored.
        for (JarFile file : files) {
            if (file != null) {
                try {
                    file.close();
                } catch (Exception e) {
                    // ignore it
                }
            }
        }
    }

    /**
     * Calculate the MD5 hash of a file. Returns an empty {@link String} if it fails.
     *
     * @param file
     *            The file to hash
     * @return The hexadecimal string of the file
     */
    public static String verifyMD5(File file) {
        DigestInputStream dis = null;
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            InputStream is = new FileInputStream(file);
            dis = new DigestInputStream(is, md);
            byte[] buffer = new byte[1024];
            // Reading to end of stream is what feeds every byte into the digest. The buffer
            // content itself is never used.
            while (dis.read(buffer) != -1) {
            }

        } catch (Exception e) {
            // Any failure, such as a missing algorithm or an unreadable file, gives "" instead of
            // a hash. Callers comparing against an expected hash should treat "" as a mismatch.
            return "";
        } finally {
            close(dis);
        }

        return StringUtil.toHex(md.digest());
    }

    /**
     * Deletes or removes the file provided, recursively if its a folder.
     *
     * @param fileOrDirectory
     *            The files or directory to remove
     */
    public static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory != null) {

            if (fileOrDirectory.exists()) {
                if (fileOrDirectory.isDirectory()) {
                    // Children are deleted first, because a directory can only be removed once it
                    // is empty.
                    for (File child : fileOrDirectory.listFiles()) {
                        deleteRecursively(child);
                    }
                }
                // The result of delete() is ignored, so a failed removal is silent.
                fileOrDirectory.delete();
            }
        }
    }

    /**
     * Copies the data from one stream to another. The streams are <b>NOT</b> closed on exit.
     *
     * @param input
     *            The stream to read from
     * @param output
     *            The stream to write to
     * @throws IOException
     *             Thrown if there is a problem completing the reads and writes
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        // Only bytesRead bytes are written, because the final read usually fills only part of the
        // buffer.
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }


    public interface CopyControl {
        /**
         * @return true if the copy should continue, false if it is desired to cancel the copy
         * operation
         */
        public boolean shouldContinueCopy();
    }

    /**
     * Copies the data from one stream to another. The streams are <b>NOT</b> closed on exit.
     *
     * @param input
     *            The stream to read from
     * @param output
     *            The stream to write to
     * @param control
     *            Asked before the copy and after every 1MB whether the copy should continue
     * @throws IOException
     *             Thrown if there is a problem completing the reads and writes, or if the
     *             control cancels the copy
     */
    public static void copy(InputStream input, OutputStream output, CopyControl control) throws IOException {
        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        int bytesSinceCheck = 0;

        // The control is asked once before any data moves, so a cancelled download writes nothing.
        if (!control.shouldContinueCopy()) {
            throw new IOException("Control canceled copy");
        }

        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);

            bytesSinceCheck += bytesRead;
            // This acts as a throttle and only allows one check per 1MB of data
            if (bytesSinceCheck > (1024 * 1024)) {
                bytesSinceCheck = 0;
                if (!control.shouldContinueCopy()) {
                    throw new IOException("Control canceled copy");
                }
            }
        }
    }

    /**
     * Returns true only when free space is strictly greater than the request. Any StatFs failure,
     * such as a bad path, gives false.
     */
    public static boolean isStorageSpaceAvailable(final String path, final long spaceRequested) {
        // Determine how much space is available
        boolean storageAvailable = false;
        try {
            StatFs statfs = new StatFs(path);
            long blocks = statfs.getAvailableBlocks();
            long blockSize = statfs.getBlockSize();
            // available space in bytes
            long spaceAvail = blocks * blockSize;
            if (spaceAvail > spaceRequested) {
                storageAvailable = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in storage check", e);
        }
        return storageAvailable;
    }
}
