/*
 * The constructors capture the renderer's context, frame array and size when the task is built.
 * run() converts that array with YuvBitmapConverter, writes the JPEG, and only then notifies.
 */
package com.example.yeelens.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the frame a renderer shows as a JPEG to <external storage>path+filename+extension, then
 * gives the media-scan notice and success event of MediaScanNotifier.
 */
final class FrameSaveTask implements Runnable {
    private final Context context;
    private final byte[] frame;
    private final int width;
    private final int height;
    private final String fileName;

    FrameSaveTask(YuvRenderer renderer, String path, String filename, String extension) {
        // Reads the renderer's displayFrame and size now. The name is plain concatenation, so path
        // should start and end with a separator, as the "/dir/" from DeviceUtils.saveImg does.
        this(renderer.context, renderer.displayFrame, renderer.frameWidth, renderer.frameHeight, path + filename + extension);
    }

    FrameSaveTask(FrameRenderer renderer, String path, String filename, String extension) {
        this(renderer.context, renderer.frameData, renderer.frameWidth, renderer.frameHeight, path + filename + extension);
    }

    private FrameSaveTask(Context context, byte[] frame, int width, int height, String fileName) {
        this.context = context;
        this.frame = frame;
        this.width = width;
        this.height = height;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        Bitmap bitmap = YuvBitmapConverter.toBitmap(frame, width, height);
        // fileName is appended to the storage root with no separator between, so it has to begin
        // with one.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + fileName);
        // If mkdirs fails, opening the stream below throws FileNotFoundException, an IOException,
        // and that exception is caught.
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // 100 is the highest JPEG quality setting.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                // Closing in finally releases the stream even when compress throws.
                out.close();
            }
        } catch (IOException e) {
            Log.e("FrameSaveTask", "saving " + file + " failed", e);
            // Returning here skips the notice, so the success event follows only a file that was
            // written.
            return;
        }
        new MediaScanNotifier(context, file).run();
    }
}
