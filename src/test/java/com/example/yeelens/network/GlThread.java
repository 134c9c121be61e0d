package com.example.yeelens.network;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import com.jaldano.sdrone.R;

import java.lang.reflect.Field;

/**
 * Does the GL thread's part, which the host's GLSurfaceView never does: draws the frame that
 * waits in the flight screen's renderer.
 */
public final class GlThread {

    public static YuvRenderer draw(Activity flight) {
        return draw((YuvRenderer) field(GLSurfaceView.class, "mRenderer", flight.findViewById(R.id.video_surface)));
    }

    public static YuvRenderer draw(YuvRenderer renderer) {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 360);
        renderer.onDrawFrame(null);
        return renderer;
    }

    /** The Y of the shown frame's pixel. */
    public static int luma(YuvRenderer renderer, int x, int y) {
        return renderer.displayFrame[y * renderer.frameWidth + x] & 0xFF;
    }

    /** The matrix the shader draws with. */
    public static float[] matrix(YuvRenderer renderer) {
        return (float[]) field(YuvRenderer.class, "mvpMatrix", renderer);
    }

    public static boolean isSplit(YuvRenderer renderer) {
        return (Boolean) field(YuvRenderer.class, "splitMode", renderer);
    }

    private static Object field(Class<?> type, String name, Object owner) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
