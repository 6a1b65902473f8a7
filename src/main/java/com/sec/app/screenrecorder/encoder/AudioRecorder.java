/*
 * Captures 16-bit mono PCM at 44100 Hz on its own thread, from the remote submix when the sound
 * type is "system_sound" and from the microphone otherwise, and passes each chunk with its
 * System.nanoTime value to an AudioEncoder built from the output path. run() opens the source,
 * reports once to the listener whether capture started, reads until stopAudioRecording clears the
 * flag, then stops and releases the AudioRecord.
 */
package com.sec.app.screenrecorder.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.sec.app.screenrecorder.util.Dog;

import java.util.Arrays;

public class AudioRecorder extends Thread {
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final String TAG = "AudioRecorder";

    /**
     * Reported by run() when capture could not start; ERROR_NONE_READY is what it reports when
     * capture did start.
     */
    public static final int ERROR_MIC_TAKEN = 1;
    public static final int ERROR_NONE_READY = 2;
    /**
     * Volatile because stopAudioRecording writes it from another thread while the run loop reads
     * it.
     */
    private volatile boolean isRecording = false;
    private boolean available = true;
    private AudioStateChangedListener mAudioStateChangedListener;
    private String mSoundType;
    private AudioEncoder mAudioEncoder;
    int bufferReadResult = 0;
    /**
     * Bytes per read: at 16-bit mono, 2048 bytes are 1024 samples, about 23 ms at 44100 Hz.
     */
    public int sampleFrame = 2048;

    public AudioRecorder(String path, String soundType, AudioStateChangedListener audioStateChangedListener) {
        this.mSoundType = soundType;
        this.mAudioStateChangedListener = audioStateChangedListener;
        mAudioEncoder = new AudioEncoder(path);

    }
    @Override
    public void run() {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG,
                AUDIO_FORMAT);
        AudioRecord audioRecord = new AudioRecord(
                mSoundType.equals("system_sound")
                        ? MediaRecorder.AudioSource.REMOTE_SUBMIX
                        : MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);
        // An AudioRecord that failed to initialize cannot start: it is reported as taken.
        if(audioRecord.getState() != AudioRecord.STATE_INITIALIZED
                || audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
            available = false;
        } else {
            audioRecord.startRecording();
        }
        int micRecordState = audioRecord.getRecordingState();
        Dog.i(TAG, "mic record stata: " + micRecordState);
        if(micRecordState != AudioRecord.RECORDSTATE_RECORDING) {
            available = false;
        }
        if(!available) {
            mAudioStateChangedListener.onAudioStateChanged(ERROR_MIC_TAKEN);
        } else {
            mAudioStateChangedListener.onAudioStateChanged(ERROR_NONE_READY);
        }
        // If capture did not start, the loop is skipped and the AudioRecord is released at once.
        isRecording = available;
        while (isRecording) {
            // A fresh array each pass, since a full read hands this array itself to the encoder
            // rather than a copy.
            byte[] pcmByteBuffer = new byte[sampleFrame];
            long presentationTimeUs = System.nanoTime();

            bufferReadResult = audioRecord.read(pcmByteBuffer, 0, sampleFrame);
            // Every error code is negative; a short read hands on only the bytes read.
            if (bufferReadResult < 0) {
                Dog.e(TAG, "Read audio buffer error!", true);
                // A failed read is skipped and reading retries for as long as the flag stays set.
                continue;
            }
            if (audioRecord == null) {
                continue;
            }
            mAudioEncoder.offer2AudioEncoder(bufferReadResult < sampleFrame
                    ? Arrays.copyOf(pcmByteBuffer, bufferReadResult) : pcmByteBuffer, presentationTimeUs);
        }


        if (!isRecording && audioRecord != null) {
            Dog.i(TAG, "stop audio recording");
            audioRecord.setRecordPositionUpdateListener(null);
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.stop();
            }
            audioRecord.release();
        }
    }

    /**
     * The loop ends only after its current read returns, and the AudioRecord is released on the
     * run thread, whereas the encoder is stopped here at once.
     */
    public void stopAudioRecording() {
        isRecording=false;
        mAudioEncoder.stop();
    }

    public interface AudioStateChangedListener {
        void onAudioStateChanged(int state);
    }
}
