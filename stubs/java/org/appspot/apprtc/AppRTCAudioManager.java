/*
 * Stand-in for the AppRTC demo classes, which no registry serves: only the members this app
 * calls. Puts the device's audio into call mode for the length of a call and reports the audio
 * state once when it starts.
 */
package org.appspot.apprtc;

import android.content.Context;
import android.media.AudioManager;

public class AppRTCAudioManager {
    private final AudioManager audioManager;
    private final Runnable onStateChange;
    private int savedMode;
    private boolean initialized;

    private AppRTCAudioManager(Context context, Runnable onStateChange) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.onStateChange = onStateChange;
    }

    public static AppRTCAudioManager create(Context context, Runnable onStateChange) {
        return new AppRTCAudioManager(context, onStateChange);
    }

    public void init() {
        if (initialized) {
            return;
        }
        savedMode = audioManager.getMode();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        initialized = true;
        if (onStateChange != null) {
            onStateChange.run();
        }
    }

    public void close() {
        if (!initialized) {
            return;
        }
        audioManager.setMode(savedMode);
        initialized = false;
    }
}
