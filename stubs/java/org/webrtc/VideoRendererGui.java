/*
 * Stand-in for the WebRTC library, which is served only with Android-only native code: only the
 * members this app calls. A renderer without GL: it has no frames to draw and no EGL context;
 * the view counts as ready once it has been handed over and the main loop runs.
 */
package org.webrtc;

import android.opengl.EGLContext;
import android.opengl.GLSurfaceView;

public class VideoRendererGui {
    public enum ScalingType {
        SCALE_ASPECT_FIT
    }

    private VideoRendererGui() {
    }

    public static void setView(GLSurfaceView view, Runnable onReady) {
        view.post(onReady);
    }

    /** A render target at x, y, width, height (percent of the view); it draws nothing. */
    public static VideoRenderer.Callbacks create(int x, int y, int width, int height,
            ScalingType scalingType, boolean mirror) {
        return new VideoRenderer.Callbacks() {
        };
    }

    public static void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
            ScalingType scalingType) {
    }

    /** Null: this renderer has no GL context. */
    public static EGLContext getEGLContext() {
        return null;
    }
}
