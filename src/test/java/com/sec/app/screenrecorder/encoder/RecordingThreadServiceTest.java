/*
 * Runs RecordingThreadService under Robolectric on a simulated device and checks how recordings
 * start, what they save and what stops them. setUpDevice() installs copying fake codecs that keep
 * their formats in configured, a size-capped encoder list, ample storage and a microphone fed from
 * the mic queue that notes its source in micSource. start() sets both options, sends ACTION_START
 * and waits for the microphone and the floating stop button. Tests then feed frames with encode(),
 * tick the timer, stop the recording, and call joinRecorderThreads() before checking files, media
 * store rows, notifications and toasts.
 */
package com.sec.app.screenrecorder.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Presentation;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;
import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.activity.PreviewActivity;
import com.sec.app.screenrecorder.common.Constant;
import com.sec.app.screenrecorder.util.SharePreference;
import com.sec.app.screenrecorder.view.FloatingButtonView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecordingThreadServiceTest {
    /**
     * The stored record_sound names; with MUTE no audio encoder is expected to be configured and
     * no microphone read.
     */
    private static final String MUTE = "mute", SYSTEM = "system_sound", MIC = "all_sounds_with_mic";
    /**
     * Permission the event receivers check: setUpDevice grants it, and the secure-view test denies
     * it for one broadcast.
     */
    private static final String EVENT_SENDER = "com.sec.app.screenrecorder.permission.SEND_RECORDING_EVENT";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Formats the fake codecs were configured with, keyed by MIME type; written on codec threads,
     * hence a concurrent map.
     */
    private final Map<String, MediaFormat> configured = new ConcurrentHashMap<>();
    /**
     * Chunks of 2048 bytes the fake microphone hands out in order.
     */
    private final BlockingQueue<byte[]> mic = new LinkedBlockingQueue<>();
    /**
     * Audio source of the last AudioRecord that read, -1 until one does; volatile because the
     * recording thread writes it and await() reads it.
     */
    private volatile int micSource = -1;
    private ServiceController<RecordingThreadService> controller;
    private RecordingThreadService service;
    /**
     * Incremented for each command so every startCommand gets its own start id.
     */
    private int startId;

    @Before
    public void setUpDevice() {
        // Registers 100000 total, free and available blocks so there is room to start; the
        // full-storage test re-registers 100.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // The system and the device's own apps that send the recording events hold the permission.
        shadowOf(app).grantPermissions(EVENT_SENDER);
        // APP_FOLDER is fixed when Constant loads, so tests of this class share one folder.
        new File(Constant.APP_FOLDER).mkdirs();
        // Files left by an earlier test would break the file counts the tests assert.
        for (File file : files()) {
            file.delete();
        }
        // A new app process has no floating button on the screen.
        ReflectionHelpers.setStaticField(FloatingButtonView.class, "isShowing", false);
        // The media store of the system-app device takes rows with a file path (Robolectric's
        // FakeMediaProvider, a scoped-storage store, rejects any _data).
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // Copies each input buffer unchanged to the output, so the bytes encode() queues are the
        // bytes written, and keeps each configured format by MIME type.
        ShadowMediaCodec.CodecConfig.Codec encoder = new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, android.view.Surface s, android.media.MediaCrypto c, int f) {
                configured.put(format.getString(MediaFormat.KEY_MIME), format);
            }
        };
        // Input and output buffers of 65536 bytes (1 << 16) for both types, so a frame queued by
        // encode() must fit in that.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, encoder));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, encoder));
        // The only listed AVC encoder is capped at 1024 by 576. The screen from @Config is 720 by
        // 1280 pixels (360 by 640 dp at xhdpi, twice dp), and the high case expects 576 by 1024,
        // the cap's values swapped.
        MediaFormat limits = MediaFormat.createVideoFormat("video/avc", 400, 400);
        limits.setInteger("max-width", 1024);
        limits.setInteger("max-height", 576);
        // The encoder advertises High profile at level 5.1 and surface input only.
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileHigh;
        level.level = CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(limits)
                        .setIsEncoder(true).setProfileLevels(new CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        // A microphone delivers 2048 bytes about every 23 ms: queued data first, then 'free' boxes.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // Runs on the recording thread: notes the audio source, takes a queued chunk if one
            // arrives in time, otherwise fills the read with a 'free' box of the requested size,
            // and always reports size bytes read.
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                micSource = record.getAudioSource();
                byte[] chunk = null;
                try {
                    chunk = mic.poll(23, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // The interrupt flag is set again so the calling thread still sees the
                    // interruption; this read then returns a 'free' box.
                    Thread.currentThread().interrupt();
                }
                System.arraycopy(chunk != null ? chunk : freeBox(size), 0, data, offset, size);
                return size;
            }
        });
    }

    /**
     * Builds an MP4 'free' box of exactly size bytes: a 4-byte big-endian length, the ASCII type,
     * then zeros. For example, 2048 gives 00 00 08 00, "free" and 2040 zeros; a size below 8 would
     * overflow the buffer.
     */
    private static byte[] freeBox(int size) {
        return ByteBuffer.allocate(size).putInt(size).put("free".getBytes()).array();
    }

    /**
     * Both options are saved before the service is created, and ACTION_START is sent as a start
     * command. The waits then cover the background start: the first microphone read unless muted,
     * and exactly one stop button.
     */
    private void start(String sound, String quality) {
        SharePreference.getInstance().saveStringState(app, "record_sound", sound);
        SharePreference.getInstance().saveStringState(app, "video_quality", quality);
        controller = Robolectric.buildService(RecordingThreadService.class,
                new Intent(app, RecordingThreadService.class).setAction(Constant.ACTION_START)).create();
        service = controller.get();
        command(controller.getIntent());
        if (!sound.equals(MUTE)) {
            await(() -> micSource >= 0);
        }
        await(() -> views().size() == 1);
    }

    /**
     * Idling after the command runs what it posted to the main looper before the caller checks
     * anything.
     */
    private void command(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    /** The recording is stopped within its first second. */
    private void stopShort() {
        // mRecordTime is static, so it is set directly; 0 sends the stop down the too-short path,
        // which keeps no file.
        RecordingThreadService.mRecordTime = 0;
        command(stopIntent());
    }

    private Intent stopIntent() {
        return new Intent(app, RecordingThreadService.class).setAction(Constant.ACTION_STOP);
    }

    /**
     * Reads a private field of the current service by reflection; the caller's target type decides
     * the cast.
     */
    private <T> T field(String name) {
        return ReflectionHelpers.getField(service, name);
    }

    /** The floating stop buttons on the screen. */
    private List<View> views() {
        // Copies the window manager's views so removeIf leaves the shadow's own list alone,
        // keeping only those that contain the stop button.
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(
                app.getSystemService(Context.WINDOW_SERVICE))).getViews());
        views.removeIf(v -> v.findViewById(R.id.stop_button) == null);
        return views;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls (bounded) while background threads of the app work, running the main looper. */
    private static void await(BooleanSupplier condition) {
        // Fails after 10 seconds; each round idles the main looper so results posted from
        // background threads arrive, then sleeps 5 ms.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits up to 10 seconds for the video and audio threads and fails if one lives on; a null
     * field is a thread never started, and idling afterwards runs what they posted.
     */
    private void joinRecorderThreads() throws InterruptedException {
        for (String name : new String[] {"mVideoRecorderThread", "mAudioRecorder"}) {
            Thread thread = field(name);
            if (thread != null) {
                thread.join(10000);
                assertFalse(thread.isAlive());
            }
        }
        idle();
    }

    /** What the screen shows reaches the encoder: here the codec input a surface would get. */
    private void encode(byte[] frame) {
        // Queues nothing before mMuxerStarted is set. The whole frame then goes into one input
        // buffer of the service's own encoder, with a 10000 µs dequeue timeout and flags 0. The
        // copying fake makes the output identical, and the length wait shows all of it reached the
        // video file.
        await(() -> this.<Boolean>field("mMuxerStarted"));
        MediaCodec codec = field("mEncoder");
        int index = codec.dequeueInputBuffer(10000);
        codec.getInputBuffer(index).put(frame);
        codec.queueInputBuffer(index, 0, frame.length, 0, 0);
        File video = new File(this.<String>field("mVideoPath"));
        await(() -> video.length() == frame.length);
    }

    /** Three seconds of the recording timer: its task runs once per second. */
    private void threeSecondsPass() {
        // Running the task directly counts three ticks with no real waiting, so a later stop is
        // not treated as too short.
        java.util.TimerTask tick = field("mTimerTask");
        for (int i = 0; i < 3; i++) {
            tick.run();
        }
    }

    /** The device's media metadata and first frame for the file the app will name. */
    private static void deviceKnowsSavedFile() {
        // The saved name carries the stop time to the second, which the test cannot know. So a
        // 3000 ms duration and an 8 by 8 frame are registered for all 13 names from 2 s before to
        // 10 s after now.
        SimpleDateFormat format = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.CHINA);
        long now = System.currentTimeMillis();
        for (int s = -2; s <= 10; s++) {
            String path = Constant.APP_FOLDER + "/" + Build.MODEL + format.format(new Date(now + s * 1000L)) + ".mp4";
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
            ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        }
    }

    private static File[] files() {
        // Only regular files in the app folder count; subfolders never do.
        return new File(Constant.APP_FOLDER).listFiles(File::isFile);
    }

    private static byte[] bits(String value) {
        // Removes spaces, appends a single 1 stop bit and pads with zeros to whole bytes. For
        // example, "1 1 011" becomes 110111, then 11011100, one byte 0xDC.
        StringBuilder b = new StringBuilder(value.replace(" ", "")).append('1');
        while (b.length() % 8 != 0) {
            b.append('0');
        }
        byte[] out = new byte[b.length() / 8];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(b.substring(8 * i, 8 * i + 8), 2);
        }
        return out;
    }

    private static byte[] mp4(Track track) throws Exception {
        Movie movie = new Movie();
        movie.addTrack(track);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // DefaultMp4Builder lays out the one-track movie and its container is written to memory.
        new DefaultMp4Builder().build(movie).writeContainer(Channels.newChannel(out));
        return out.toByteArray();
    }

    /** A 16x16 H.264 stream (SPS, PPS, IDR slices) in an MP4. */
    private static byte[] h264Mp4() throws Exception {
        ByteArrayOutputStream annexB = new ByteArrayOutputStream();
        // The array holds pairs of a byte group and a bits() payload; each pair follows a 4-byte
        // start code 00 00 00 01, giving an Annex B byte stream.
        byte[][] nals = {{0x67, 0x42, 0x00, 0x0A}, bits("1 1 011 010 0 1 1 1 1 0 0"), {0x68},
                bits("1 1 0 0 1 1 1 0 00 1 1 1 1 0 0"), {0x65}, bits("1 0001000 1 0000 1 0 0 1 010")};
        for (int i = 0; i < nals.length; i += 2) {
            annexB.write(new byte[] {0, 0, 0, 1});
            annexB.write(nals[i]);
            annexB.write(nals[i + 1]);
        }
        // Timescale 30 with a frame tick of 1 gives each sample 1/30 s.
        Track h264 = new H264TrackImpl(new MemoryDataSourceImpl(annexB.toByteArray()), "eng", 30, 1);
        // Only sample entry, durations and samples: isoparser 1.1.22 writes H264TrackImpl's
        // extra tables in a way its own reader rejects.
        return mp4(new AbstractTrack("video") {
            @Override
            public SampleDescriptionBox getSampleDescriptionBox() {
                return h264.getSampleDescriptionBox();
            }

            @Override
            public long[] getSampleDurations() {
                return h264.getSampleDurations();
            }

            @Override
            public TrackMetaData getTrackMetaData() {
                return h264.getTrackMetaData();
            }

            @Override
            public String getHandler() {
                return "vide";
            }

            @Override
            public List<Sample> getSamples() {
                return h264.getSamples();
            }

            @Override
            public void close() {
            }
        });
    }

    /** An M4A with ten AAC-LC ADTS frames, 44.1 kHz mono. */
    private static byte[] aacM4a() throws Exception {
        ByteArrayOutputStream adts = new ByteArrayOutputStream();
        for (int i = 0; i < 10; i++) {
            // Each frame is these 7 header bytes plus 9 zero bytes, 16 in all, so AACTrackImpl
            // parses a 160-byte stream.
            adts.write(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, 0x40, 0x02, 0x1F, (byte) 0xFC});
            adts.write(new byte[9]);
        }
        return mp4(new AACTrackImpl(new MemoryDataSourceImpl(adts.toByteArray())));
    }

    /** Queues the file for the microphone in 2048-byte reads, the last one filled up with a 'free' box. */
    private int micDelivers(byte[] file) {
        // Padding brings the total to a multiple of 2048, but a gap of 1 to 7 bytes cannot hold
        // the 8-byte box header, so 2048 more is added. Length 2045 gives pad 3, raised to 2051,
        // total 4096 in two chunks; length 5000 gives pad 1144, total 6144 in three. The returned
        // total lets the caller wait for all of it.
        int pad = (2048 - file.length % 2048) % 2048;
        pad = pad > 0 && pad < 8 ? pad + 2048 : pad;
        ByteBuffer all = ByteBuffer.allocate(file.length + pad).put(file);
        if (pad > 0) {
            all.put(freeBox(pad), 0, pad);
        }
        for (int i = 0; i < all.capacity(); i += 2048) {
            mic.add(Arrays.copyOfRange(all.array(), i, i + 2048));
        }
        return all.capacity();
    }

    /**
     * Columns: quality, sound, expected width, height, bit rate (8, 6 and 4 times 2^20), and
     * microphone audio source, -1 when muted and nothing reads.
     */
    @Test
    public void startAppliesQualityAndSoundShowsButtonNotificationAndBroadcastsOn() throws Exception {
        Object[][] cases = {{"high", MUTE, 576, 1024, 8388608, -1},
                {"medium", SYSTEM, 540, 960, 6291456, MediaRecorder.AudioSource.REMOTE_SUBMIX},
                {"low", MIC, 400, 640, 4194304, MediaRecorder.AudioSource.MIC}};
        for (Object[] c : cases) {
            // Per-case state is reset so a value left by the previous case cannot satisfy this
            // one.
            configured.clear();
            micSource = -1;
            shadowOf(app).clearBroadcastIntents();
            start((String) c[1], (String) c[0]);
            MediaFormat video = configured.get("video/avc");
            assertEquals(c[2], video.getInteger(MediaFormat.KEY_WIDTH));
            assertEquals(c[3], video.getInteger(MediaFormat.KEY_HEIGHT));
            assertEquals(c[4], video.getInteger(MediaFormat.KEY_BIT_RATE));
            assertEquals(c[5], micSource);
            // An audio encoder is expected only when sound is recorded.
            assertEquals(!MUTE.equals(c[1]), configured.containsKey("audio/mp4a-latm"));

            // Notification 1332 uses the recording panel layout and its tap sends ACTION_STOP to
            // this service; an ACTION_ON broadcast is expected at start.
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals(1332, shadowOf(service).getLastForegroundNotificationId());
            assertEquals(R.layout.recording_panel_controller, notification.contentView.getLayoutId());
            Intent stop = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(Constant.ACTION_STOP, stop.getAction());
            assertEquals(RecordingThreadService.class.getName(), stop.getComponent().getClassName());
            assertTrue(shadowOf(app).getBroadcastIntents().stream()
                    .anyMatch(i -> Constant.ACTION_ON.equals(i.getAction())));

            // Each case stops the short way and destroys the service, so the next case builds a
            // new one.
            stopShort();
            joinRecorderThreads();
            assertTrue(views().isEmpty());
            controller.destroy();
        }
    }

    @Test
    public void floatingButtonAfterThreeSecondsSavesMuteVideoToStorePreviewAndNotification() throws Exception {
        start(MUTE, "high");
        // The frame is a whole MP4; for a mute recording the saved file must equal it byte for
        // byte.
        byte[] frames = h264Mp4();
        encode(frames);
        threeSecondsPass();
        deviceKnowsSavedFile();
        // The floating button is expected to start the service with ACTION_STOP, which is then
        // delivered as a command.
        views().get(0).performClick();
        Intent tap = shadowOf(app).getNextStartedService();
        assertEquals(Constant.ACTION_STOP, tap.getAction());
        command(tap);
        joinRecorderThreads();
        // Idling one second of main-looper time also runs delayed posted work before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        File[] saved = files();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches(Build.MODEL + "_\\d{14}\\.mp4"));
        assertTrue(Arrays.equals(frames, Files.readAllBytes(saved[0].toPath())));
        String path = saved[0].getPath();
        // The first row holds the file path and the 3000 ms duration registered above. The preview
        // activity gets the same path, and notification 1334 carries share and delete actions, the
        // delete one with the path.
        ShadowContentResolver.InsertStatement insert =
                shadowOf(service.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(path, insert.getContentValues().getAsString(MediaStore.Video.Media.DATA));
        assertEquals("3000", insert.getContentValues().getAsString(MediaStore.Video.Media.DURATION));
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(path, preview.getStringExtra("path"));
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1334);
        assertNotNull(done);
        assertEquals(2, done.actions.length);
        assertEquals(app.getString(R.string.notification_share_btn_text), done.actions[0].title.toString());
        assertEquals(app.getString(R.string.notification_delete_btn_text), done.actions[1].title.toString());
        Intent delete = shadowOf(done.actions[1].actionIntent).getSavedIntent();
        assertEquals("delete", delete.getAction());
        assertEquals(path, delete.getStringExtra("path"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void notificationStopWithSoundMergesAudioAndVideoAndDeletesHiddenFiles() throws Exception {
        // The M4A is queued before start so the first microphone reads deliver it, followed by
        // 'free' boxes.
        int m4a = micDelivers(aacM4a());
        start(SYSTEM, "high");
        encode(h264Mp4());
        File audio = new File(this.<String>field("mAudioPath"));
        await(() -> audio.length() >= m4a);
        threeSecondsPass();
        deviceKnowsSavedFile();
        // Sending the notification's tap intent starts the service; that started intent is then
        // run as a command.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        command(shadowOf(app).getNextStartedService());
        joinRecorderThreads();
        // Merging runs in the background, so the wait ends once a single .mp4 is left in the
        // folder and a row exists; the separate video and audio files must be gone by then.
        await(() -> files().length == 1 && files()[0].getName().endsWith(".mp4")
                && !shadowOf(service.getContentResolver()).getInsertStatements().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        File merged = files()[0];
        assertTrue(merged.getName().matches(Build.MODEL + "_\\d{14}\\.mp4"));
        // The merged file must parse with exactly a video and a sound track, each with samples,
        // and its row must name AAC as audio codec.
        Movie movie = MovieCreator.build(merged.getPath());
        Set<String> handlers = new HashSet<>();
        for (Track track : movie.getTracks()) {
            handlers.add(track.getHandler());
            assertFalse(track.getSamples().isEmpty());
        }
        assertEquals(new HashSet<>(Arrays.asList("vide", "soun")), handlers);
        assertEquals("AAC", shadowOf(service.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString("audio_codec_info"));
        assertEquals(PreviewActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * For mute and system sound alike, a button click at record time 0 starts no service. The stop
     * command must then start no thread, show the too-short toast, keep no file and add no row.
     */
    @Test
    public void stopUnderThreeSecondsToastsAndKeepsNoFile() throws Exception {
        for (String sound : new String[] {MUTE, SYSTEM}) {
            start(sound, "high");
            encode(new byte[64]);
            RecordingThreadService.mRecordTime = 0;
            views().get(0).performClick();
            assertNull(shadowOf(app).getNextStartedService());
            ShadowToast.reset();
            // Threads alive before the stop are noted, so any thread the stop starts shows up in
            // the difference.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            command(stopIntent());
            joinRecorderThreads();
            Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
            started.removeAll(before);
            assertEquals("threads started after a short recording", new HashSet<>(), started);
            assertEquals(app.getString(R.string.record_time_is_too_short), ShadowToast.getTextOfLatestToast());
            assertEquals(0, files().length);
            assertTrue(shadowOf(service.getContentResolver()).getInsertStatements().isEmpty());
            assertTrue(shadowOf(service).isStoppedBySelf());
            controller.destroy();
        }
    }

    /**
     * Starts a low-quality recording, sends each event at record time 0 and reports whether the
     * button is gone. isStoppedBySelf must agree, and a recording still running is stopped short
     * so the next call starts clean.
     */
    private boolean stopsOn(String sound, Intent... events) throws Exception {
        start(sound, "low");
        for (Intent event : events) {
            RecordingThreadService.mRecordTime = 0;
            app.sendBroadcast(event);
            idle();
        }
        boolean stopped = views().isEmpty();
        assertEquals(stopped, shadowOf(service).isStoppedBySelf());
        if (!stopped) {
            stopShort();
        }
        joinRecorderThreads();
        controller.destroy();
        return stopped;
    }

    private static Intent event(String action, String key, int value) {
        return new Intent(action).putExtra(key, value);
    }

    /**
     * Shutdown, emergency reasons 2 and 3, a theme apply, a user switch away, and screen on with a
     * secure keyguard stop a mute recording. Reasons 4 and 5, camera start, and screen on without
     * a secure keyguard do not. Camera start does stop a microphone recording.
     */
    @Test
    public void systemEventsStopTheRecording() throws Exception {
        String emergency = Constant.ACTION_EMERGENCY_STATE_CHANGED;
        assertTrue(stopsOn(MUTE, new Intent(Intent.ACTION_SHUTDOWN)));
        assertTrue(stopsOn(MUTE, event(emergency, "reason", 2)));
        assertTrue(stopsOn(MUTE, event(emergency, "reason", 3)));
        assertFalse(stopsOn(MUTE, event(emergency, "reason", 4), event(emergency, "reason", 5),
                new Intent(Constant.ACTION_CAMERA_START), new Intent(Intent.ACTION_SCREEN_ON)));
        assertTrue(stopsOn(MUTE, new Intent(Constant.ACTION_THEME_APPLY_START)));
        assertTrue(stopsOn(MIC, new Intent(Constant.ACTION_CAMERA_START)));
        assertTrue(stopsOn(MUTE, event(Intent.ACTION_USER_BACKGROUND, Intent.EXTRA_USER_HANDLE, 10)));
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        assertTrue(stopsOn(MUTE, new Intent(Intent.ACTION_SCREEN_ON)));

        // Screen off stops only after a delay: the button is still there after 9 seconds of looper
        // time and gone at 10.
        start(MUTE, "low");
        RecordingThreadService.mRecordTime = 0;
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(1, views().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(views().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        joinRecorderThreads();
    }

    @Test
    public void oneHourLimitStopsWithToast() throws Exception {
        start(MUTE, "high");
        encode(new byte[64]);
        // One tick at 3600 s hits the one-hour limit, which stops with a toast yet still saves the
        // file.
        RecordingThreadService.mRecordTime = 3600;
        this.<java.util.TimerTask>field("mTimerTask").run();
        idle();
        assertEquals(app.getString(R.string.max_recording_time), ShadowToast.getTextOfLatestToast());
        assertTrue(views().isEmpty());
        joinRecorderThreads();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, files().length);
        // The file carries no duration for the device to read: the recorded time is stored.
        assertEquals(String.valueOf(RecordingThreadService.mRecordTime * 1000L), shadowOf(service.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Video.Media.DURATION));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void passwordInputShowsAndHidesSecureViewOnAddedDisplay() throws Exception {
        start(MUTE, "low");
        // A second display is added and its width and height then swapped; the secure view is
        // expected on that display.
        int display = ShadowDisplayManager.addDisplay("w320dp-h480dp");
        ShadowDisplayManager.changeDisplay(display, "w480dp-h320dp");
        idle();
        Intent password = new Intent("IME_PASSWORD_EDITOR");
        // The broadcast with the permission denied must not be heard. The same intent, extra still
        // true, is sent again once granted, and false then hides the view.
        shadowOf(app).denyPermissions(EVENT_SENDER);
        app.sendBroadcast(password.putExtra("passwrod_start_input", true));
        idle();
        Presentation secure = field("mSecureView");
        assertFalse("a sender without the permission is not heard", secure.isShowing());
        shadowOf(app).grantPermissions(EVENT_SENDER);
        app.sendBroadcast(password);
        idle();
        assertEquals(display, secure.getDisplay().getDisplayId());
        assertTrue(secure.isShowing());
        app.sendBroadcast(password.putExtra("passwrod_start_input", false));
        idle();
        assertFalse(secure.isShowing());
        stopShort();
        joinRecorderThreads();
        controller.destroy();
    }

    /** A microphone another app holds: recording does not start on it. */
    @Implements(AudioRecord.class)
    public static class ShadowTakenMicrophone {
        /**
         * Replaces AudioRecord natives: a fixed 4096-byte minimum buffer and a start that fails
         * with ERROR.
         */
        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            return 4096;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return AudioRecord.ERROR;
        }
    }

    /** A microphone the device could not set up. */
    @Implements(AudioRecord.class)
    public static class ShadowBrokenMicrophone extends ShadowTakenMicrophone {
        /**
         * Setup fails with ERROR while the inherited buffer-size and start shadows stay in effect;
         * the parameter list must match the platform method for Robolectric to apply it.
         */
        @Implementation
        protected int native_setup(Object self, Object attributes, int[] rate, int channelMask, int channelIndexMask,
                int format, int bufferSize, int[] session, android.os.Parcel source, long nativeRecord,
                int history, int flags) {
            return AudioRecord.ERROR;
        }
    }

    private void startIsRefused(String sound, int toast) throws Exception {
        // Exceptions on app threads are collected instead of ending the run and must be none; the
        // previous handler comes back in finally.
        Thread.UncaughtExceptionHandler crashes = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> thrown = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        try {
            // Only the sound option is set; quality stays whatever is stored.
            SharePreference.getInstance().saveStringState(app, "record_sound", sound);
            controller = Robolectric.buildService(RecordingThreadService.class,
                    new Intent(app, RecordingThreadService.class).setAction(Constant.ACTION_START)).create();
            service = controller.get();
            command(controller.getIntent());
            joinRecorderThreads();
            assertEquals(new ArrayList<>(), thrown);
            await(() -> shadowOf(service).isStoppedBySelf());
            assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
            assertNull(field("mVideoRecorderThread"));
            assertTrue(views().isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(crashes);
        }
    }

    @Test
    @Config(shadows = ShadowTakenMicrophone.class)
    public void takenMicrophoneOrFullStorageToastsAndStops() throws Exception {
        // The microphone case fails at start. Then 100 free and available blocks make the mute
        // case fail on storage instead.
        startIsRefused(MIC, R.string.unable_to_start_new_recording);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100, 100);
        startIsRefused(MUTE, R.string.storage_not_enough);
    }

    @Test
    @Config(shadows = ShadowBrokenMicrophone.class)
    public void microphoneThatFailsToSetUpToastsAndStops() throws Exception {
        startIsRefused(MIC, R.string.unable_to_start_new_recording);
    }
}
