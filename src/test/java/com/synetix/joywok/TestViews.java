package com.synetix.joywok;

import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Helpers several job tests share: a view of a type under a root, a backend call in a session, voice clips. */
public final class TestViews {
    private TestViews() {
    }

    /** The first view of the type in the tree under root, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Asks the backend replacement on the port in the session of token, and answers its JSON. */
    public static JsonObject ask(int port, String token, String path) throws Exception {
        URL url = new URL("http://127.0.0.1:" + port + path + (path.contains("?") ? "&" : "?") + "access_token=" + token);
        InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8);
        try {
            return new JsonParser().parse(in).getAsJsonObject();
        } finally {
            in.close();
        }
    }

    /** Holds a "Hold to talk" button a little over two seconds (the shortest clip the app sends), then lets go. */
    public static void holdToTalk(View button) throws InterruptedException {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Thread.sleep(2200);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 2200, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** The clip the app's player (AudioPlayer) plays, once it has started; else null. */
    public static DataSource playing() {
        MediaPlayer player = ReflectionHelpers.getField(AudioPlayer.shareAudioPlayer(), "mediaPlayer");
        ShadowMediaPlayer shadow = (player == null) ? null : Shadows.shadowOf(player);
        return (shadow != null && shadow.getState() == ShadowMediaPlayer.State.STARTED) ? shadow.getDataSource() : null;
    }
}
