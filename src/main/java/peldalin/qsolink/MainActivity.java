package peldalin.qsolink;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

/**
 * The app's entry point. The radio itself (network client, codec, main UI) lives in the native
 * core; this activity loads it, keeps the foreground service and the audio pipeline running, and
 * is the static bridge the widget, the services and the audio pipeline call into.
 */
public class MainActivity extends Activity {
    private static final String TAG = "QSOLink_Main";
    private static final int REQUEST_RECORD_AUDIO = 1;

    public static MainActivity instance;
    /**
     * Shared across threads: the pipeline and the car screen read it. It is volatile so a write is
     * seen without locking.
     */
    public static volatile boolean m_isPttActive = false;
    public static volatile boolean isAppInForeground = false;
    /** Set by the core while the audio hardware is taken; mic frames are then dropped. */
    public static volatile boolean isHardwareBusy = false;

    // Held so the effects stay attached to the recorder's session.
    private static AcousticEchoCanceler echoCanceler;
    private static NoiseSuppressor noiseSuppressor;

    private NativeAudioIO audioIO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The native methods below bind to this library, so it has to be loaded before anything
        // calls into the core.
        System.loadLibrary("qsolink");
        instance = this;

        QsoLinkService.startService(this);

        audioIO = new NativeAudioIO(this);
        // Without RECORD_AUDIO the pipeline is not started here. onRequestPermissionsResult starts
        // it once the permission is granted.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            audioIO.start();
        } else {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was cancelled. The pipeline then stays stopped until
        // the next onCreate asks again.
        if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            audioIO.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isAppInForeground = true;
    }

    @Override
    protected void onPause() {
        isAppInForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (audioIO != null) audioIO.stop();
        // Only the instance being destroyed clears the bridge. A newer activity that has already
        // taken its place is kept.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * Attaches the platform's echo canceller and noise suppressor to a new recorder session, where
     * the device has them.
     */
    public static synchronized void enableHardwareAudioFix(int audioSessionId) {
        // The old effects belong to the previous session. They are released first so only one pair
        // stays attached.
        if (echoCanceler != null) echoCanceler.release();
        if (noiseSuppressor != null) noiseSuppressor.release();
        // Either effect may be missing on the device. The field is then left null, and the null
        // checks below skip it.
        echoCanceler = AcousticEchoCanceler.isAvailable() ? AcousticEchoCanceler.create(audioSessionId) : null;
        noiseSuppressor = NoiseSuppressor.isAvailable() ? NoiseSuppressor.create(audioSessionId) : null;
        if (echoCanceler != null) echoCanceler.setEnabled(true);
        if (noiseSuppressor != null) noiseSuppressor.setEnabled(true);
        Log.d(TAG, "AUDIO_FIX: AEC " + (echoCanceler != null) + ", NS " + (noiseSuppressor != null));
    }

    // --- Bridge into the native core ---
    public static native List<String> getNetworkNames();
    public static native void handleWidgetPtt();
    public static native void handleWidgetNetworkChange(int index);
    public static native boolean isVoiceTrainingMode();
    public static native int getAudioSourceMode();
}
