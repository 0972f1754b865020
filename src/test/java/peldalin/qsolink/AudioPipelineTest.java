/*
 * Drives MainActivity and NativeAudioIO under Robolectric with a paced fake microphone and a
 * listening speaker, to check how the pipeline starts, records, parks and stops. Every byte the
 * mic hands out is copied into spoken, and every byte written to any AudioTrack into played, so a
 * test can compare what went in with what came out. ParrotCore.micFrameSizes records the size of
 * each frame the core received. setUp resets ParrotCore and installs the source and the listener;
 * tearDown stops both pipelines and clears static flags, so threads and settings do not carry into
 * the next test.
 */
package peldalin.qsolink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import nativecore.ParrotCore;

@RunWith(RobolectricTestRunner.class)
public class AudioPipelineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists, because the pipeline's threads add to them while the test thread reads
     * them.
     */
    private final List<AudioRecord> recorders = new CopyOnWriteArrayList<>();
    private final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
    /**
     * Both streams are written from audio threads, so all access goes through a lock on the
     * stream.
     */
    private final ByteArrayOutputStream spoken = new ByteArrayOutputStream();
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Runs for each write to any track, recording the track for the attribute checks and appending
     * its bytes to played.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        tracks.add(track);
        synchronized (played) { played.writeBytes(data); }
    };
    private ActivityController<MainActivity> activity;
    private NativeAudioIO io;

    /** A microphone that gives a 20 ms frame of counting bytes per read, like the hardware's pace. */
    private final ShadowAudioRecord.AudioRecordSource mic = new ShadowAudioRecord.AudioRecordSource() {
        // The counter is shared across reads and wraps from 127 to -128, so consecutive frames
        // differ and a lost or reordered frame makes spoken and played differ.
        private byte next;

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // The 20 ms sleep paces reads like hardware. An interrupt returns 0 bytes, which lets
            // a stopping thread leave the read at once.
            try { Thread.sleep(20); } catch (InterruptedException e) { return 0; }
            for (int i = 0; i < size; i++) data[offset + i] = next++;
            // Only the bytes actually handed out are copied, so spoken holds exactly the mic
            // input.
            synchronized (spoken) { spoken.write(data, offset, size); }
            return size;
        }
    };

    @Before
    public void setUp() {
        // ParrotCore holds static state, so it is reset before each test.
        ParrotCore.reset();
        // Static flags outlive a test, so each test starts with the app in the background unless
        // it sets otherwise.
        MainActivity.isAppInForeground = false;
        // The provider is asked for a source by each recorder. The contains check stores each
        // recorder only once, so recorders.size() counts distinct recorders.
        ShadowAudioRecord.setSourceProvider(record -> {
            if (!recorders.contains(record)) recorders.add(record);
            return mic;
        });
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() {
        // Stops the test's own pipeline first. The activity's pipeline is stopped by its
        // onDestroy.
        if (io != null) io.stop();
        if (activity != null) activity.pause().stop().destroy();
        // A leftover busy flag would make later tests drop every frame.
        MainActivity.isHardwareBusy = false;
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
    }

    /**
     * Polls every 10 ms for up to 5000 ms. On a timeout the error carries ParrotCore.notices to
     * show what the core saw. It is static so SppBluetoothTest can reuse it.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " " + ParrotCore.notices);
            Thread.sleep(10);
        }
    }

    /**
     * True only when exactly two live threads match, one per name; a third left over from an
     * earlier start also makes this false.
     */
    private static boolean pipelineThreadsAlive() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().matches("QSOLink_(Mic|Spk)_Turbo")).count() == 2;
    }

    /**
     * The permission must be granted before setup, because onCreate either starts the activity's
     * pipeline or requests the permission.
     */
    private void launch(boolean micGranted) {
        if (micGranted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * The activity is launched without the mic, so its own pipeline stays off. The permission is
     * then granted to a separate NativeAudioIO that the test controls and that tearDown stops.
     */
    private NativeAudioIO ownPipeline() {
        launch(false);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        io = new NativeAudioIO(app);
        return io;
    }

    /**
     * Takes the same lock as the writers, so a snapshot never catches a write halfway through.
     */
    private byte[] bytes(ByteArrayOutputStream stream) {
        synchronized (stream) { return stream.toByteArray(); }
    }

    @Test
    public void startRunsServiceAndPipelineUntilDestroyed() throws Exception {
        launch(true);

        assertSame(activity.get(), MainActivity.instance);
        assertEquals(QsoLinkService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Checks that onCreate sets the instance, asks for QsoLinkService first, and brings up
        // both pipeline threads.
        waitFor("the pipeline threads", AudioPipelineTest::pipelineThreadsAlive);

        activity.pause().stop().destroy();
        activity = null;
        assertNull(MainActivity.instance);
        // The prefix matches any pipeline thread, so destroying the activity must end all of them.
        waitFor("the pipeline to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && t.getName().startsWith("QSOLink_")));
    }

    @Test
    public void pttFramesReachCoreAndPlayBackOnMediaPath() throws Exception {
        launch(true);

        MainActivity.m_isPttActive = true;
        // Five frames of 1920 bytes each: 9600 bytes.
        waitFor("five mic frames", () -> bytes(spoken).length >= 5 * 1920);
        MainActivity.m_isPttActive = false;
        // A zero-size frame is the park marker; its arrival means capture has ended.
        waitFor("the capture to end", () -> ParrotCore.micFrameSizes.contains(0));
        // All bytes are played once played matches spoken in length; the next assertion then
        // checks they are the same bytes in order.
        waitFor("playback", () -> bytes(played).length == bytes(spoken).length);

        assertArrayEquals(bytes(spoken), bytes(played));
        // Without forceVoip, capture uses the MIC source and playback the media usage.
        assertEquals(MediaRecorder.AudioSource.MIC, recorders.get(0).getAudioSource());
        assertEquals(AudioAttributes.USAGE_MEDIA, tracks.get(0).getAudioAttributes().getUsage());
    }

    @Test
    public void forceVoipRestartsOnVoiceCommunicationPath() throws Exception {
        NativeAudioIO pipeline = ownPipeline();
        pipeline.start();
        // The flag is set between two starts; the second start has to rebuild the pipeline for it
        // to take effect.
        pipeline.setForceVoip(true);
        pipeline.start();
        assertTrue(pipeline.isRunning());

        MainActivity.m_isPttActive = true;
        waitFor("a recorder", () -> !recorders.isEmpty());
        MainActivity.m_isPttActive = false;
        // Exactly one recorder asked for input, and it is on VOICE_COMMUNICATION, so the reads
        // came from the pipeline built after setForceVoip(true).
        assertEquals(1, recorders.size());
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, recorders.get(0).getAudioSource());
    }

    @Test
    public void withoutRecordAudioStartAbortsUntilGranted() throws Exception {
        launch(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        NativeAudioIO pipeline = new NativeAudioIO(app);
        // Without RECORD_AUDIO, start leaves the pipeline stopped and creates no threads.
        pipeline.start();
        assertFalse(pipeline.isRunning());
        assertFalse(pipelineThreadsAlive());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The permission result is delivered by hand; the activity then starts its own pipeline.
        activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor("the pipeline threads", AudioPipelineTest::pipelineThreadsAlive);
    }

    @Test
    public void recordsOnlyWhenAskedAndParksWithOneEmptyFrame() throws Exception {
        NativeAudioIO pipeline = ownPipeline();
        MainActivity.isAppInForeground = true;
        pipeline.start();
        // In the foreground the mic starts at once, then parks: PTT-only mode and no PTT.
        waitFor("the park", () -> ParrotCore.micFrameSizes.contains(0));
        // At 20 ms per read, 300 ms would give about fifteen frames, so a list holding only the
        // one empty frame proves the parked thread sends nothing more.
        Thread.sleep(300);
        assertEquals(List.of(0), ParrotCore.micFrameSizes);

        // Mode 0 records without PTT.
        ParrotCore.audioSourceMode = 0;
        waitFor("a frame in mode 0", () -> ParrotCore.micFrameSizes.contains(1920));
        ParrotCore.audioSourceMode = 1;
        // Back in mode 1, voice training keeps the mic recording.
        ParrotCore.voiceTraining = true;
        int before = ParrotCore.micFrameSizes.size();
        waitFor("frames in voice training", () -> ParrotCore.micFrameSizes.size() > before + 2);
        // Switching from mode 0 to voice training never parked: no empty frame appears after the
        // first.
        assertFalse(ParrotCore.micFrameSizes.subList(1, ParrotCore.micFrameSizes.size()).contains(0));
        ParrotCore.voiceTraining = false;
        waitFor("the second park", () -> ParrotCore.micFrameSizes.lastIndexOf(0) > 0);
        Thread.sleep(300);
        // Two parks give exactly two empty frames, one each.
        assertEquals(2, ParrotCore.micFrameSizes.stream().filter(size -> size == 0).count());
    }

    @Test
    public void framesAreDroppedWhileHardwareBusy() throws Exception {
        NativeAudioIO pipeline = ownPipeline();
        pipeline.start();
        MainActivity.isHardwareBusy = true;
        MainActivity.m_isPttActive = true;
        // Three frames, 5760 bytes, are read from the mic while the hardware is busy.
        waitFor("mic reads", () -> bytes(spoken).length >= 3 * 1920);
        MainActivity.m_isPttActive = false;
        waitFor("the park", () -> ParrotCore.micFrameSizes.contains(0));
        // Every busy frame was dropped, but the park still sent its empty frame.
        assertEquals(List.of(0), ParrotCore.micFrameSizes);
    }

    @Test
    public void restartEndsTheMicThreadLeftInTheBusyBackOff() throws Exception {
        NativeAudioIO pipeline = ownPipeline();
        pipeline.start();
        // Keeps the current mic thread so the test can check that it ends after the restart.
        Thread first = ReflectionHelpers.getField(pipeline, "recordThread");
        // The mic is held elsewhere: the recorder refuses to start and the thread backs off 500 ms.
        ReflectionHelpers.setField(ReflectionHelpers.getField(pipeline, "audioRecord"), "mState", AudioRecord.STATE_UNINITIALIZED);
        MainActivity.m_isPttActive = true;
        waitFor("the back-off", () -> ShadowLog.getLogsForTag("QSOLINK_IO").stream()
                .anyMatch(log -> log.msg.startsWith("Mic start failed")));
        // A second start while the old thread sleeps in its back-off must end that thread, not
        // leave it running beside the new one.
        pipeline.start();
        waitFor("the old mic thread to end", () -> !first.isAlive());
        MainActivity.m_isPttActive = false;
    }
}
