package com.sec.app.screenrecorder.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * MediaScanner will scan the special file to generate the Uri, otherwise the file just like a hidden file
 * And we can access the file by MediaStore
 *
 * MediaScanner simple method just like:
 * 1. new a object
 *      MediaScanner mediaScanner = new MediaScanner(getApplicationContext());
 * 2. specify the file path
 *      mediaScanner.scanFile("/mnt/sdcard/DCIM/camera.jpg");
 * 3. MediaStore used:
 *      ContentResolver resolver = mContext.getContentResolver();
 *      resolver.delete(uri, null, null);
 */
public class MediaScanner {
    private static final String TAG = MediaScanner.class.getSimpleName();
 
    private MediaScannerConnection mConn = null;
    private ScannerClient mClient;
    private String mFilePath;

    public MediaScanner(Context context) {
        if (mClient == null) {
            mClient = new ScannerClient();
        }
        if (mConn == null) {
            // The connection is bound to the context given here for this instance's lifetime.
            mConn = new MediaScannerConnection(context, mClient);
        }
    }

    /**
     * @param file: the path of the file to be scanned
     */
    public void scanFile(String file) {
        // Only one path is pending. A second call before connection replaces it, since the scan
        // reads mFilePath once connected.
        mFilePath = file;
        mConn.connect();
    }

    /**
     *  Scans the file once the scan service is connected and disconnects when the scan is completed.
     */

    private class ScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
        @Override
        public void onMediaScannerConnected() {
            Dog.i(TAG, "scan "+mFilePath);
            // A null MIME type lets the scanner infer it from the file extension.
            mConn.scanFile(mFilePath, null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            Dog.i(TAG, "scan completed! Uri = "+uri);
            // Disconnects after the first completion, so each scanFile call runs its own connect,
            // scan and disconnect cycle.
            mConn.disconnect();
        }
    }
}
