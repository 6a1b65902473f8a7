package com.sec.app.screenrecorder.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.sec.app.screenrecorder.util.Dog;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes AudioRecorder's 16-bit mono 44100 Hz PCM to AAC and writes it through a
 * MediaMuxerWrapper into the given file. Every method is synchronized, since the recorder thread
 * offers chunks while another thread stops.
 */
public class AudioEncoder {
    private static final String TAG = AudioEncoder.class.getSimpleName();
    private static final String AUDIO_MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_COUNT = 1;
    private static final int BIT_RATE = 64000;
    private static final int MAX_INPUT_SIZE = 16384;
    private static final int TIMEOUT_US = 10000;
    /**
     * How many empty waits stop() allows for the end of stream, 10 ms each.
     */
    private static final int EOS_TRIES = 100;

    private final MediaMuxerWrapper mMuxer;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec mEncoder;
    private int mTrackIndex = -1;
    private long mFirstTimeNs = -1;
    private long mLastPtsUs = 0;
    private boolean mStopped = false;

    public AudioEncoder(String path) {
        mMuxer = new MediaMuxerWrapper(path);
        MediaFormat format = MediaFormat.createAudioFormat(AUDIO_MIME_TYPE, SAMPLE_RATE, CHANNEL_COUNT);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT_SIZE);
        try {
            mEncoder = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoder.start();
        } catch (IOException e) {
            Dog.e(TAG, e);
        }
    }

    /**
     * Queues one chunk of PCM, stamped with its System.nanoTime() capture time, and writes out
     * whatever the codec has encoded so far. Chunks after stop() are dropped.
     */
    public synchronized void offer2AudioEncoder(byte[] pcm, long presentationTime) {
        if (mEncoder == null || mStopped) {
            return;
        }
        if (mFirstTimeNs < 0) {
            mFirstTimeNs = presentationTime;
        }
        // Timestamps count from the first chunk and never go back, as the muxer wants.
        mLastPtsUs = Math.max(mLastPtsUs, (presentationTime - mFirstTimeNs) / 1000);
        queue(pcm, mLastPtsUs, 0);
        drain(false);
    }

    /**
     * Ends the stream, writes what the codec still holds and finishes the file.
     */
    public synchronized void stop() {
        if (mStopped) {
            return;
        }
        mStopped = true;
        try {
            if (mEncoder != null) {
                queue(new byte[0], mLastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
                mEncoder.stop();
            }
            mMuxer.release();
        } catch (RuntimeException e) {
            Dog.e(TAG, e);
        } finally {
            if (mEncoder != null) {
                mEncoder.release();
                mEncoder = null;
            }
        }
        Dog.i(TAG, "audio encoder stopped");
    }

    private void queue(byte[] pcm, long ptsUs, int flags) {
        int index = mEncoder.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            Dog.w(TAG, "no input buffer, " + pcm.length + " bytes dropped");
            return;
        }
        ByteBuffer input = mEncoder.getInputBuffer(index);
        input.clear();
        input.put(pcm);
        mEncoder.queueInputBuffer(index, 0, pcm.length, ptsUs, flags);
    }

    /**
     * Without endOfStream it returns once the codec has nothing ready; with it, it waits for the
     * end-of-stream buffer.
     */
    private void drain(boolean endOfStream) {
        int tries = 0;
        while (true) {
            int status = mEncoder.dequeueOutputBuffer(mBufferInfo, endOfStream ? TIMEOUT_US : 0);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++tries > EOS_TRIES) {
                    return;
                }
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
                mMuxer.start();
            } else if (status >= 0) {
                ByteBuffer output = mEncoder.getOutputBuffer(status);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config went to the muxer with the output format.
                    mBufferInfo.size = 0;
                }
                if (mBufferInfo.size > 0 && mMuxer.isStarted()) {
                    output.position(mBufferInfo.offset);
                    output.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, output, mBufferInfo);
                }
                mEncoder.releaseOutputBuffer(status, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }
}
