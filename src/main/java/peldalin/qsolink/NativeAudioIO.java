/*
 * Moves 16-bit mono PCM at 48 kHz between Android audio hardware and native code. A microphone
 * thread reads 1920-byte frames from an AudioRecord and passes them to native code. A speaker
 * thread asks native code for frames and writes them to an AudioTrack. start builds both objects
 * for either a voice-call or a media hardware path, chosen by setForceVoip, and then launches the
 * threads; stop clears the shared running flag, waits briefly for the threads and releases the
 * hardware. On each pass the microphone thread re-reads MainActivity state to decide whether the
 * mic should be recording or parked.
 */
package peldalin.qsolink;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

public class NativeAudioIO {
    private static final String TAG = "QSOLINK_IO";

    // Native Bridge
    public native void onJavaMicrophoneData(byte[] data, int size);
    /**
     * The speaker thread treats the return value as the number of bytes written into buffer, at
     * most maxSize; zero or less means nothing to play yet.
     */
    public native int onJavaNeedSpeakerData(byte[] buffer, int maxSize);
    /**
     * Consulted only in start, to decide whether recording begins immediately.
     */
    public native boolean isRadioReceivingNative();

    private AudioRecord audioRecord;
    private AudioTrack audioTrack;
    /**
     * Written by start and stop and read as the loop condition of both worker threads; volatile so
     * the threads see stop's false without taking the lock.
     */
    private volatile boolean isRunning = false;

    private Thread recordThread;
    private Thread playThread;

    private final int SAMPLE_RATE = 48000;
    /**
     * 1920 bytes is 960 two-byte mono samples, which is 20 ms at 48000 Hz; each thread moves one
     * frame per pass, and both hardware buffers hold ten frames (19200 bytes, 200 ms).
     */
    private final int FRAME_SIZE_BYTES = 1920;

    /**
     * Read only in start, so a change applies at the next start.
     */
    private volatile boolean mUseVoipPath = false;

    public NativeAudioIO(Context context) {}

    /**
     * Does not rebuild the pipeline; the caller must call start again for the new path to be used.
     */
    public void setForceVoip(boolean enable) {
        mUseVoipPath = enable;
        android.util.Log.d(TAG, "IO_CONFIG: Hardware path set to " + (enable ? "COMMUNICATION (Source 7)" : "MEDIA (Source 1)"));
    }

    /**
     * Synchronized so two starts cannot build pipelines at once. A running pipeline is stopped
     * first, with a 150 ms pause before new hardware objects are built. Without an activity
     * instance or the record permission it returns with isRunning still false.
     */
    @SuppressLint("MissingPermission")
    public synchronized void start() {
        if (isRunning) {
            stop();
            try { Thread.sleep(150); } catch (InterruptedException e) {}
        }

        // The activity instance is needed both for the permission check and for setting the volume
        // stream below.
        if (MainActivity.instance == null) return;

        if (MainActivity.instance.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            android.util.Log.e(TAG, "ABORT: Microphone permission missing!");
            return;
        }

        // --- LOGIQUE DE BASCULE MATÉRIELLE ---
        int audioSource;
        int streamType;
        int usage;
        int contentType;

        // All four values are picked together so the recorder source and the track attributes sit
        // on the same path: VOICE_COMMUNICATION with voice-call usage, or MIC with media usage.
        if (mUseVoipPath) {
            // Mode TALKIE R1 : On utilise le chemin Téléphone (SCO)
            audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            streamType = android.media.AudioManager.STREAM_VOICE_CALL;
            usage = AudioAttributes.USAGE_VOICE_COMMUNICATION;
            contentType = AudioAttributes.CONTENT_TYPE_SPEECH;
        } else {
            // Mode RADIO MOBILE : On utilise le chemin Média
            audioSource = MediaRecorder.AudioSource.MIC;
            streamType = android.media.AudioManager.STREAM_MUSIC;
            usage = AudioAttributes.USAGE_MEDIA;
            contentType = AudioAttributes.CONTENT_TYPE_MUSIC;
        }

        try {
            int minInBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is the larger of the platform minimum and ten frames, so it is never
            // below 19200 bytes.
            audioRecord = new AudioRecord(audioSource, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minInBuf, FRAME_SIZE_BYTES * 10));

            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(contentType)
                    .setLegacyStreamType(streamType)
                    .build();

            audioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(attrs)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(FRAME_SIZE_BYTES * 10)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();

            // Either constructor can return an object that is not initialized instead of throwing;
            // the exception sends that case to the catch block.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                throw new Exception("Hardware Audio Pipeline Init Failed");
            }

            // Set before the threads start, since their loops exit as soon as they see false.
            isRunning = true;
            audioTrack.play();

            // The mic starts at once only while PTT is active, or while the app is in the
            // foreground and the radio is not receiving; otherwise the record thread wakes it when
            // its own conditions hold.
            if (MainActivity.m_isPttActive || (MainActivity.isAppInForeground && !isRadioReceivingNative())) {
                audioRecord.startRecording();
            }

            startRecordThread();
            startPlayThread();

            // On force Android à obéir pour les boutons de volume
            MainActivity.instance.setVolumeControlStream(streamType);
            // The session id passed is the recorder's, not the track's.
            MainActivity.enableHardwareAudioFix(audioRecord.getAudioSessionId());

            android.util.Log.e(TAG, "┌───────────────────────────────────────────┐");
            android.util.Log.e(TAG, "│ AUDIO_PATH ENGAGED: " + (mUseVoipPath ? "SCO/VOIP" : "MEDIA/RADIO") + "   │");
            android.util.Log.e(TAG, "└───────────────────────────────────────────┘");

        } catch (Exception e) {
            android.util.Log.e(TAG, "FATAL_AUDIO_ERROR: " + e.getMessage());
            stop(); // also releases whatever was built
        }
    }

    private void startRecordThread() {
        // Each start replaces recordThread, and the loop condition checks it against the running
        // thread, so an older thread that is still alive exits on its next pass.
        recordThread = new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            byte[] buffer = new byte[FRAME_SIZE_BYTES];
            android.util.Log.d(TAG, "START_RECORD_THREAD: High-Priority Mic pipeline active.");

            // A thread left over from an earlier start (say, asleep in the busy back-off) ends
            // here rather than sharing the new recorder.
            while (isRunning && recordThread == Thread.currentThread()) {
                try {
                    // These flags are re-read on every pass, so a PTT or mode change takes effect
                    // within one 20 ms frame or one 80 ms idle sleep.
                    boolean pttActive = MainActivity.m_isPttActive;
                    boolean voiceTraining = MainActivity.isVoiceTrainingMode();
                    int audioSourceMode = MainActivity.getAudioSourceMode();
                    // Recording is wanted for PTT, voice training, or audio source mode 0 or 2.
                    // For example, mode 1 with PTT and training off gives false, and the mic is
                    // parked.
                    boolean shouldRecord = pttActive ||
                                           voiceTraining ||
                                           audioSourceMode == 0 ||
                                           audioSourceMode == 2;

                    if (shouldRecord) {
                        // startRecording throws IllegalStateException when the device cannot start
                        // recording; the thread waits 500 ms and retries on the next pass.
                        if (audioRecord != null && audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                            try {
                                audioRecord.startRecording();
                                android.util.Log.w(TAG, "HARDWARE: Mic Awake");
                            } catch (IllegalStateException e) {
                                android.util.Log.e(TAG, "Mic start failed (Busy): " + e.getMessage());
                                Thread.sleep(500);
                                continue;
                            }
                        }

                        if (audioRecord != null) {
                            // A positive read is forwarded unless the hardware is flagged busy, in
                            // which case the frame is read and dropped. A negative value is an
                            // error code and causes a 100 ms back-off; zero does nothing.
                            int read = audioRecord.read(buffer, 0, FRAME_SIZE_BYTES);
                            if (read > 0) {
                                if (!MainActivity.isHardwareBusy) onJavaMicrophoneData(buffer, read);
                            } else if (read < 0) {
                                android.util.Log.e(TAG, "Mic read technical error: " + read);
                                Thread.sleep(100);
                            }
                        }
                    } 
                    else {
                        // Runs only on the transition out of recording. The recorder is stopped
                        // and native code receives one empty frame of size 0.
                        if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            try {
                                audioRecord.stop();
                                android.util.Log.d(TAG, "HARDWARE: Mic parked (Power-Saving Mode)");
                                onJavaMicrophoneData(new byte[0], 0);
                            } catch (Exception e) {
                                android.util.Log.e(TAG, "Mic stop error: " + e.getMessage());
                            }
                        }
                        // An interrupt during the idle sleep ends the loop.
                        try { Thread.sleep(80); } catch (InterruptedException e) { break; }
                    }
                } catch (Exception e) {
                    // Any other failure is logged, followed by a 200 ms pause, and the loop keeps
                    // going.
                    android.util.Log.e(TAG, "Record thread exception: " + e.getMessage());
                    try { Thread.sleep(200); } catch (Exception ignored) {}
                }
            }
            android.util.Log.d(TAG, "START_RECORD_THREAD: Pipeline terminated safely.");
        }, "QSOLink_Mic_Turbo");
        recordThread.start();
    }

    private void startPlayThread() {
        playThread = new Thread(() -> {
            // Runs at urgent-audio priority, like the mic thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            byte[] netData = new byte[FRAME_SIZE_BYTES];
            android.util.Log.d(TAG, "START_PLAY_THREAD: High-Priority Speaker pipeline active.");

            while (isRunning) {
                try {
                    if (audioTrack != null) {
                        // If the track has left the playing state, it is restarted before the next
                        // write.
                        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                            android.util.Log.w(TAG, "RECOVERY: Re-starting AudioTrack after background...");
                            audioTrack.play();
                        }

                        // A blocking write returns only once the data is queued, which paces the
                        // loop to the playback rate; with no data the loop polls every 15 ms.
                        int length = onJavaNeedSpeakerData(netData, FRAME_SIZE_BYTES);
                        if (length > 0) {
                            audioTrack.write(netData, 0, length, AudioTrack.WRITE_BLOCKING);
                        } else {
                            Thread.sleep(15);
                        }
                    }
                } catch (Exception e) {
                    // Unlike the mic thread, any exception ends the speaker thread until the next
                    // start.
                    android.util.Log.e(TAG, "Speaker Playback Error: " + e.getMessage());
                    break;
                }
            }
            android.util.Log.d(TAG, "START_PLAY_THREAD: Pipeline terminated safely.");
        }, "QSOLink_Spk_Turbo");
        playThread.start();
    }

    /**
     * Clears the flag first so both loops exit, waits up to 100 ms for each thread, then releases
     * the hardware under the lock. It can be called when nothing was built.
     */
    public void stop() {
        isRunning = false;
        try {
            if (recordThread != null) recordThread.join(100);
            if (playThread != null) playThread.join(100);
        } catch (InterruptedException ignored) {}

        synchronized (this) {
            if (audioRecord != null) {
                // stop throws if the recorder or track was never started; the error is ignored so
                // release always runs.
                try { audioRecord.stop(); } catch (Exception ignored) {}
                audioRecord.release();
                audioRecord = null;
            }
            if (audioTrack != null) {
                try { audioTrack.stop(); } catch (Exception ignored) {}
                audioTrack.release();
                audioTrack = null;
            }
            // With the field cleared, any record thread still alive fails its identity check and
            // exits.
            recordThread = null;
            playThread = null;
        }
    }

    public boolean isRunning() { return isRunning; }
}
