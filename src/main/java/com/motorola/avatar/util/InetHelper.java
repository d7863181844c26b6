package com.motorola.avatar.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class InetHelper {
    private static String TAG = InetHelper.class.getSimpleName();

    /**
     * Download a file as an asset with resume capabilities. You should verify the asset after this
     * step as this does not verify the asset.
     *
     * @param downloadUrl
     *            The URL of the asset to download
     * @param localFile
     *            The location to save the asset.
     * @param control
     *            The {@link IOHelper.CopyControl} that sets whether the download should continue or not.
     * @throws IOException
     *             Thrown if any part of the download or saving of the asset fails. Please note
     *             that canceling out of a file download <b>will</b> throw an {@link IOException}.
     */
    public static void downloadAsset(final String downloadUrl, final File localFile, final IOHelper.CopyControl control)
            throws IOException {
        long resumeFrom = 0;
        // An existing partial file sets the resume offset. A 0-byte file means a full download.
        if (localFile.exists()) {
            resumeFrom = localFile.length();
        }

        Log.i(TAG, "Downloading URL " + downloadUrl + " resumeFrom is " + resumeFrom);
        URL url;
        HttpURLConnection httpconn;
        BufferedInputStream stream = null;
        boolean resume = false;
        FileOutputStream localFileStream = null;

        try {
            url = new URL(downloadUrl);
            httpconn = (HttpURLConnection) url.openConnection();
            if (resumeFrom > 0) {
                // Asks for bytes from resumeFrom to the end. For example, 5000 bytes on disk sends
                // "bytes=5000-".
                httpconn.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
            }
            // A 200 response means the server sent the whole file, so the file is overwritten
            // rather than appended to. This also covers a server that ignored the Range header.
            if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                resume = false;
            } else if (httpconn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                // A 206 answers the Range itself; it needs no Accept-Ranges header.
                resume = true;
            } else {
                IOException error = new IOException("Could not download from " + downloadUrl +
                        " Response: (" + httpconn.getResponseCode() + ") " + httpconn.getResponseMessage());
                httpconn.disconnect();
                throw error;
            }

            stream = new BufferedInputStream(httpconn.getInputStream());
            // The second argument selects append mode, which is used only when resuming.
            localFileStream = new FileOutputStream(localFile, resume);

            // A cancel from the control surfaces here as an IOException, and the partial file
            // stays on disk for a later resume.
            IOHelper.copy(stream, localFileStream, control);

        } finally {
            // Ensure we close our streams even if there is an exception
            IOHelper.close(stream, localFileStream);
        }
    }
}
