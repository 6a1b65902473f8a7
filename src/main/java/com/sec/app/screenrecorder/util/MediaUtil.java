/*
 * Wraps platform media services for a screen recorder. It clamps a requested capture size to what
 * an encoder for a given MIME type supports, builds a dimmed preview frame of a saved video, and
 * posts or clears the completion notification with view, share, optional edit and delete actions.
 * It also registers the video with the media store and scanner. The two-argument constructor must
 * be used before getSupportedWidthHeight if clamping is wanted, and the notification methods
 * lazily share one NotificationManager so cancelNotification clears the same IDs that
 * sendCompletionNotification posts.
 */
package com.sec.app.screenrecorder.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SemStatusBarManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;

import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.activity.NotificationActivity;
import com.sec.app.screenrecorder.common.Constant;
import com.sec.app.screenrecorder.common.Feature;
import com.sec.app.screenrecorder.receiver.Receiver;

import java.io.File;
import java.io.IOException;

public class MediaUtil {

    private static final String TAG = MediaUtil.class.getSimpleName();
    private Context mContext;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * Null when built with the one-argument constructor or when no matching encoder is found;
     * getSupportedWidthHeight then returns its input unchanged.
     */
    private MediaCodecInfo.VideoCapabilities mVideoCapability;

    public MediaUtil(Context context) {
        mContext = context;
    }

    public MediaUtil(Context context, String mime) {
        this.mContext = context;
        // The codec list is scanned once here, so the capability reflects the MIME type given at
        // construction for the lifetime of this object.
        mVideoCapability = getVideoCapability(mime);
    }

    public static void updateGallery(final Context context, final String fullPath) {
        // A null MIME type lets the scanner infer the type from the file; the callback only logs,
        // so callers get no signal when the scan finishes.
        MediaScannerConnection.scanFile(context, new String[] { fullPath },
                                        null,
                                        new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                Dog.i(TAG, "onScanCompleted(), system media library had been updated");
            }
        });
    }

    /**
     * Only encoders are considered. The first encoder that lists the MIME type
     * (case-insensitively) ends the search, and its video capabilities are returned even when they
     * are null. Returns null when no encoder matches.
     */
    private MediaCodecInfo.VideoCapabilities getVideoCapability(String mime) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(mime)) {
                    MediaCodecInfo.CodecCapabilities capabilitiesForType = codecInfo.getCapabilitiesForType(type);
                    MediaCodecInfo.VideoCapabilities videoCapabilities = capabilitiesForType.getVideoCapabilities();
                    if (videoCapabilities != null) {
                        Dog.v(TAG, "BitrateRange = " + videoCapabilities.getBitrateRange());
                        Dog.v(TAG, "FrameRate = " + videoCapabilities.getSupportedFrameRates());
                        Dog.v(TAG, "SupportedHeights = " + videoCapabilities.getSupportedHeights());
                        Dog.v(TAG, "SupportedWidths = " + videoCapabilities.getSupportedWidths());
                    }

                    return videoCapabilities;
                }
            }
        }

        return null;
    }

    /**
     * Plain width/height pair returned by getSupportedWidthHeight; its constructor is
     * package-private, so callers outside this package only read it.
     */
    public static class ScreenInfo {
        int width;
        int height;

        ScreenInfo(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Rounds down to a multiple of alignment by integer division, e.g. 1081 with alignment 16
     * gives 67 * 16 = 1072.
     */
    private int getAligned(int original, int alignment) {
        int quotient = original / alignment;
        int aligned = quotient * alignment;

        return aligned;
    }

    /**
     * Each side is first rounded down to the encoder's alignment and then clamped. The shorter
     * side is limited to the smaller of the two supported ranges, and the longer side to the
     * larger one. For example, with widths 16..1920 and heights 16..1088, a portrait 1440x3040
     * becomes 1088x1920, and a landscape 3040x1440 becomes 1920x1088. The aspect ratio is not
     * kept.
     */
    public ScreenInfo getSupportedWidthHeight(int width, int height) {
        int finalWidth = width;
        int finalHeight = height;
        if (mVideoCapability != null) {
            finalWidth = getAligned(width, mVideoCapability.getWidthAlignment());
            finalHeight = getAligned(height, mVideoCapability.getHeightAlignment());

            // Smaller of the two upper bounds; used for the short side.
            int maxSupportWidth = mVideoCapability.getSupportedWidths().getUpper() <
                                  mVideoCapability.getSupportedHeights().getUpper()
                                      ? mVideoCapability.getSupportedWidths().getUpper()
                                      : mVideoCapability.getSupportedHeights().getUpper();
            // Smaller of the two lower bounds; paired with maxSupportWidth to form the short-side
            // range.
            int minSupportWidth = mVideoCapability.getSupportedWidths().getLower() <
                                  mVideoCapability.getSupportedHeights().getLower()
                                      ? mVideoCapability.getSupportedWidths().getLower()
                                      : mVideoCapability.getSupportedHeights().getLower();
            // Larger of the two upper bounds; used for the long side.
            int maxSupportHeight = mVideoCapability.getSupportedHeights().getUpper() >
                                   mVideoCapability.getSupportedWidths().getUpper()
                                       ? mVideoCapability.getSupportedHeights().getUpper()
                                       : mVideoCapability.getSupportedWidths().getUpper();
            // Larger of the two lower bounds; paired with maxSupportHeight to form the long-side
            // range.
            int minSupportHeight = mVideoCapability.getSupportedHeights().getLower() >
                                   mVideoCapability.getSupportedWidths().getLower()
                                       ? mVideoCapability.getSupportedHeights().getLower()
                                       : mVideoCapability.getSupportedWidths().getLower();

            // Portrait: width is the short side. Equal sides fall to the landscape branch, which
            // gives width the long-side range.
            if (width < height) {
                if (finalWidth > maxSupportWidth) {
                    finalWidth = maxSupportWidth;
                    Dog.i(TAG, "force set width as: " + finalWidth + "(supported maximum width)");
                } else if (finalWidth < minSupportWidth) {
                    finalWidth = minSupportWidth;
                    Dog.i(TAG, "force set width as: " + finalWidth + "(supported minimum width)");
                }

                if (finalHeight > maxSupportHeight) {
                    finalHeight = maxSupportHeight;
                    Dog.i(TAG, "force set height as: " + finalHeight + "(supported maximum height)");
                } else if (finalHeight < minSupportHeight) {
                    finalHeight = minSupportHeight;
                    Dog.i(TAG, "force set height as: " + finalHeight + "(supported minimum height)");
                }
            } else {
                // Landscape or square: the long-side range applies to width and the short-side
                // range to height.
                if (finalWidth > maxSupportHeight) {
                    finalWidth = maxSupportHeight;
                    Dog.i(TAG, "force set width as: " + finalWidth + "(supported maximum width)");
                } else if (finalWidth < minSupportHeight) {
                    finalWidth = minSupportHeight;
                    Dog.i(TAG, "force set width as: " + finalWidth + "(supported minimum width)");
                }

                if (finalHeight > maxSupportWidth) {
                    finalHeight = maxSupportWidth;
                    Dog.i(TAG, "force set height as: " + finalHeight + "(supported maximum height)");
                } else if (finalHeight < minSupportWidth) {
                    finalHeight = minSupportWidth;
                    Dog.i(TAG, "force set height as: " + finalHeight + "(supported minimum height)");
                }
            }
        }

        return new ScreenInfo(finalWidth, finalHeight);
    }

    /**
     * Returns a representative frame of the video at path, or null when the path is rejected with
     * IllegalArgumentException. The retriever is released in every case.
     */
    public Bitmap createBitmap(String path) {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(path);
            return metaRetriever.getFrameAtTime();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } finally {
            try {
                metaRetriever.release();
            } catch (IOException e) {
                Dog.e(TAG, e);
            }
        }

        return null;
    }

    /**
     * Draws the frame back onto itself through a filter with saturation 0.25, then paints a
     * translucent black layer given as an ARGB constant. This yields a muted, darkened picture for
     * the big-picture notification. The frame is modified in place and returned, or null is
     * returned if no frame could be read.
     */
    private Bitmap getNotificationPreviewBitmap(String path) {
        Bitmap filtered = createBitmap(path);

        if (filtered == null) {
            Dog.e(TAG, "notification preview bitmap is null!!", true);
        } else {
            Paint paint = new Paint();
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0.25f);
            Canvas canvas = new Canvas(filtered);
            paint.setAlpha(255);
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
            canvas.drawBitmap(filtered, 0, 0, paint);
            final int cover = 0x4C000000;
            canvas.drawColor(cover);
            // Detaches the canvas from the bitmap so the bitmap is no longer held as a drawing
            // target.
            canvas.setBitmap(null);
        }

        return filtered;
    }

    /**
     * Called on every completion notification; the ID is fixed, so repeated calls address the same
     * low-importance channel rather than creating new ones.
     */
    public static String createNotificationChannelAndGetChannelId(Context context) {
        String channelId = "CHANNEL_ID_RECORDING_SCREEN";
        String channelName = context.getString(R.string.record_screen);
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }

    private interface StatusBar {
        public void setIndicatorBgColor(int color);

        public void collapsePanels();
    }

    private static class StatusBarImpl implements StatusBar {
        private final SemStatusBarManager mStatusBarManager;

        StatusBarImpl(Context context) {
            // The service name is a string literal, not a Context constant; the cast assumes the
            // device provides this manager.
            mStatusBarManager = (SemStatusBarManager) context.getSystemService("sem_statusbar");
        }

        @Override
        public void setIndicatorBgColor(int color) {
            // The color is applied only when the feature flag is set; otherwise the call does
            // nothing.
            if (Feature.SET_INDICATOR_BG){
                mStatusBarManager.setIndicatorBgColor(color);
            }
        }

        @Override
        public void collapsePanels() {
            mStatusBarManager.collapsePanels();
        }
    }

    /**
     * color is a resource ID, resolved here without a theme before being passed to the status bar.
     */
    public void setStatusBarColor(Context context, int color) {
        StatusBar statusBar = new StatusBarImpl(context);
        statusBar.setIndicatorBgColor(context.getResources().getColor(color, null));
    }

    /**
     * Posts under NOTIFICATION_FINISH, which is the same ID cancelNotification clears. Any earlier
     * completion notification is removed first.
     */
    public void sendCompletionNotification(Context context, String path) {
        // Lazily shared with cancelNotification so both use the same manager.
        if (mNotifyManager == null) {
            mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        mNotifyManager.cancel(Constant.NOTIFICATION_FINISH);

        // Tapping the notification body opens NotificationActivity with action "view" and the
        // video path.
        Intent viewIntent = new Intent(mContext, NotificationActivity.class)
                .setAction("view")
                .putExtra("path", path);
        // Fired once when the user dismisses the notification, so Receiver can react to the
        // swipe-away.
        Intent cancelIntent = new Intent(mContext, Receiver.class);
        cancelIntent.setAction("com.sec.app.screenrecorder.NOTIFICATION_CANCEL");
        // The builder is kept in a field but rebuilt on each call, so actions from an earlier
        // notification do not carry over.
        mNotificationBuilder = new NotificationCompat.Builder(context, createNotificationChannelAndGetChannelId(context))
                .setContentTitle(mContext.getResources().getString(R.string.notification_recording_done_title))
                .setContentText(mContext.getResources().getString(R.string.notification_recording_done_content))
                .setSmallIcon(R.drawable.notify_record_screen_done)
                .setAutoCancel(true)
                .setColor(context.getColor(R.color.colorPrimary))
                .setContentIntent(PendingIntent.getActivity(mContext, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setDeleteIntent(PendingIntent.getBroadcast(mContext, 0, cancelIntent, PendingIntent.FLAG_ONE_SHOT));

        Bitmap filtered = getNotificationPreviewBitmap(path);
        // without a preview bitmap no notification is posted
        if (filtered == null) {
            return;
        }
        NotificationCompat.BigPictureStyle notificationStyle = new NotificationCompat.BigPictureStyle().bigPicture(filtered);
        mNotificationBuilder.setStyle(notificationStyle);

        Intent shareIntent = new Intent(mContext, NotificationActivity.class)
                .setAction("share")
                .putExtra("path", path);
        // All activity PendingIntents here use request code 0, but their actions differ, so they
        // stay distinct. FLAG_UPDATE_CURRENT refreshes the path extra when an intent with the same
        // action already exists.
        PendingIntent sharePendingIntent = PendingIntent.getActivity(mContext, 0, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotificationBuilder.addAction(0, context.getString(R.string.notification_share_btn_text), sharePendingIntent);

        // Set by PackageUtil.init when an editor package is installed.
        if (Feature.SUPPORT_VIDEO_EDITOR) {
            Intent editIntent = new Intent(mContext, NotificationActivity.class)
                    .setAction("edit")
                    .putExtra("path", path);
            PendingIntent editPendingIntent = PendingIntent.getActivity(mContext, 0, editIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mNotificationBuilder.addAction(0, context.getString(R.string.edit), editPendingIntent);
        }

        Intent deleteIntent = new Intent(mContext, NotificationActivity.class)
                .setAction("delete")
                .putExtra("path", path);
        PendingIntent deletePendingIntent = PendingIntent.getActivity(mContext, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotificationBuilder.addAction(0, context.getString(R.string.notification_delete_btn_text), deletePendingIntent);

        // The stored path and flag record which file the visible notification refers to.
        // cancelNotification later overwrites the path.
        mNotifyManager.notify(Constant.NOTIFICATION_FINISH, mNotificationBuilder.build());
        SharePreference.getInstance().saveStringState(mContext, "last_saved_notified_file", path);
        SharePreference.getInstance().saveBooleanState(mContext, "is_notification_cancelled", false );
    }


    /**
     * Clears both the completion notification and the recording notification. The path preference
     * is set to the literal text "null", not a null value, so readers must compare against that
     * string.
     */
    public void cancelNotification() {
        Dog.i(TAG, "cancelNotification");
        if (mNotifyManager == null) {
            mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        mNotifyManager.cancel(Constant.NOTIFICATION_FINISH);
        mNotifyManager.cancel(Constant.NOTIFICATION_RECORDING);
        SharePreference.getInstance().saveStringState(mContext, "last_saved_notified_file", "null");
    }

    public Uri getVideoContentUri(String path) {
        Uri videoContentUri = null;
        try (Cursor cursor = mContext.getContentResolver().query(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Video.Media._ID },
                            MediaStore.Video.Media.DATA + " = ? ", new String[] { path }, null)) {

            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                cursor.close();
                return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);
            } else {
                Dog.w(TAG, "[Warning] This should NOT happen! Can not get content uri successfully");
            }

            videoContentUri =  Uri.fromFile(new File(path));
        } catch (Exception e) {
            Dog.e(TAG, e);
            videoContentUri = Uri.fromFile(new File(path));
        }

        return videoContentUri;
    }

    /**
     * Builds one MediaStore video row. The size is read from the file at call time, so the file
     * must already be fully written. "recordingtype", "video_codec_info" and "audio_codec_info"
     * are extra columns written by name, and the audio codec is set only when hasAudio is true.
     */
    public void insertToDB(String saveName, long time, String path, int width, int height, boolean hasAudio, long duration) {
        ContentValues videoValues = new ContentValues();
        videoValues.put(MediaStore.Video.Media.TITLE, saveName);
        videoValues.put(MediaStore.MediaColumns.DISPLAY_NAME, saveName + ".mp4");
        videoValues.put(MediaStore.Video.Media.DATE_TAKEN, time);
        videoValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        videoValues.put(MediaStore.Video.Media.DATA, path);
        videoValues.put("recordingtype", -1);
        videoValues.put(MediaStore.MediaColumns.SIZE, new File(path).length());
        videoValues.put(MediaStore.Video.Media.RESOLUTION, width + "x" + height);
        videoValues.put(MediaStore.Video.Media.WIDTH, width);
        videoValues.put(MediaStore.Video.Media.HEIGHT, height);
        videoValues.put("video_codec_info", "H.264");

        if (hasAudio) {
            videoValues.put("audio_codec_info", "AAC");
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Dog.i(TAG, "insert DB start: [" + path + "/" + width + "x" + height + "/" +
                                        (hasAudio ? "has sound" : "mute") + "/"+
                                        duration + "ms" + "]");
            retriever.setDataSource(path);
            // A missing or "0" duration from the file, or a file that cannot be opened, falls
            // back to the caller's duration in milliseconds.
            String extracted = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (extracted != null && !extracted.equals("0")) {
                // The extracted duration is stored as the retriever's string, while the fallback
                // stores the caller's long.
                videoValues.put(MediaStore.Video.Media.DURATION, extracted);
            } else {
                Dog.w(TAG, "extracted duration is zero!");
                videoValues.put(MediaStore.Video.Media.DURATION, duration);
            }
        } catch (IllegalArgumentException ex) {
            Dog.i(TAG, ex.getMessage());
            videoValues.put(MediaStore.Video.Media.DURATION, duration);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Dog.e(TAG, e);
            }
        }

        // The return value of insert is discarded, so a failed insert is not reported to the
        // caller.
        mContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoValues);
    }

    /**
     * Returns true when free space on primary external storage is under 50 MB. The size is floored
     * to whole megabytes: for example, 12000 free blocks of 4096 bytes give 49,152,000 bytes,
     * which is 46 MB, so the result is true.
     */
    public boolean checkMemoryOverFlow() {
        File file = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(file.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        final long freeSize = availableBlocks * blockSize / 1024 / 1024;
        Dog.i(TAG, "free size: " + freeSize + "MB");
        return freeSize < 50;
    }

    public static int dp2px(Context context, float dp) {
        // The cast truncates toward zero, e.g. 10 dp at density 2.75 gives 27.5 and then 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static boolean isNightMode(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        int currentNightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Only UI_MODE_NIGHT_YES counts as night; UI_MODE_NIGHT_UNDEFINED and any other value
        // return false.
        switch (currentNightMode) {
        case Configuration.UI_MODE_NIGHT_YES:
            return true;
        case Configuration.UI_MODE_NIGHT_NO:
        default:
            return false;
        }
    }
}
