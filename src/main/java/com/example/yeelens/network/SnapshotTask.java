/*
 * Takes count snapshots of the renderer's current frame 200 ms apart on a worker thread, names
 * each by timestamp and index, passes them to saveBitmaps with the handler, then clears the
 * renderer's saving flag.
 */
package com.example.yeelens.network;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.format.Time;

final class SnapshotTask
        implements Runnable {
    private int count;
    private FrameRenderer renderer;
    private Handler handler;

    SnapshotTask(FrameRenderer renderer, int count, Handler handler) {
        this.renderer = renderer;
        this.count = count;
        this.handler = handler;
    }


    public final void run() {
        Bitmap[] bitmaps = new Bitmap[count];
        String[] names = new String[count];
        for (int ix = 0; ix < count; ++ix) {
            // Each conversion reads frameData and its size fields at that moment, so successive
            // snapshots can show different frames.
            bitmaps[ix] = YuvBitmapConverter.toBitmap(renderer.frameData, renderer.frameWidth, renderer.frameHeight);
            Time time = new Time();
            time.setToNow();
            // Time fields are zero-padded to a fixed width, without separators. The trailing index
            // keeps names within one run distinct.
            names[ix] = time.format("%Y%m%d%H%M%S") + ix;
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        renderer.saveBitmaps(bitmaps, names, handler);
        renderer.saving = false;
    }
}
