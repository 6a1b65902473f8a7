package com.sec.app.screenrecorder.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.sec.app.screenrecorder.util.Dog;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Wraps one MediaMuxer writing an MPEG-4 file. Every method is synchronized so several encoder
 * threads can share it.
 */
public class MediaMuxerWrapper {
    private static final String TAG = MediaMuxerWrapper.class.getSimpleName();

    private MediaMuxer mMediaMuxer;
    private boolean mIsStarted = false;
    private String mPath;

    public MediaMuxerWrapper(final String path) {
        setMuxer(path);
    }

    /**
     * On IOException the failure is only printed, and mMediaMuxer keeps its previous value.
     */
    synchronized void setMuxer(final String path) {
        try {
            mPath = path;
            mMediaMuxer = new MediaMuxer(mPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    synchronized boolean isStarted() {
        return mIsStarted;
    }

    /**
     * Calling this again leaves a running muxer alone and returns true.
     */
    synchronized boolean start() {
        if (!mIsStarted) {
            mMediaMuxer.start();
            mIsStarted = true;
            Dog.i(TAG, "MediaMuxer is started: " + mPath);
        }
        return mIsStarted;
    }

    /**
     * add a track for the given format; only allowed before the muxer is started
     * @param format
     * @return index of the added track
     */
    synchronized int addTrack(final MediaFormat format) {
        if (mIsStarted) {
            throw new IllegalStateException("muxer already started");
        }
        // Pass this index to writeSampleData for samples of this format.
        final int trackIx = mMediaMuxer.addTrack(format);
        Dog.i(TAG, "add track[" + trackIx + "]: " + format);
        return trackIx;
    }

    synchronized void writeSampleData(final int trackIndex, final ByteBuffer byteBuf, final MediaCodec.BufferInfo bufferInfo) {
        mMediaMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
    }

    /**
     * Only a started muxer is stopped; an unstarted one is only released. The reference is then
     * null, so a second call only logs.
     */
    synchronized void release() {
        Dog.i(TAG, "release MediaMuxer (" + mPath +  ")");
        if (mMediaMuxer != null) {
            if (mIsStarted) {
                mMediaMuxer.stop();
            }
            mMediaMuxer.release();
            mMediaMuxer = null;
        }
    }
}
