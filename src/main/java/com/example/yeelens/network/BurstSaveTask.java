/*
 * Captures a burst of frames on a background thread and hands them to the owner for saving. Each
 * pass converts the owner's current displayFrame to a Bitmap, names it from the local time, and
 * sleeps 200 ms, so shots are roughly 200 ms apart. The whole set goes to saveBitmaps with the
 * handler, and the owner's capturing flag is cleared only after that returns.
 */
package com.example.yeelens.network;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.format.Time;

final class BurstSaveTask implements Runnable {
   private YuvRenderer owner;
   private int count;
   private Handler handler;

   BurstSaveTask(YuvRenderer yuvRenderer, int cnt, Handler handler) {
      this.owner = yuvRenderer;
      this.count = cnt;
      this.handler = handler;
   }

   @Override
   public final void run() {
      Bitmap[] bitmaps = new Bitmap[this.count];
      String[] names = new String[this.count];

      for(int index = 0; index < this.count; ++index) {
         bitmaps[index] = YuvBitmapConverter.toBitmap(this.owner.displayFrame, this.owner.frameWidth, this.owner.frameHeight);
         Time time = new Time();
         time.setToNow();
          // Fields are zero-padded to a fixed width; the trailing index keeps names distinct within
          // one burst.
          names[index] = time.format("%Y%m%d%H%M%S") + index;
          try {
            Thread.sleep(200L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      this.owner.saveBitmaps(bitmaps, names, this.handler);
      // Cleared here and not in captureBurst, because captureBurst returns as soon as this thread
      // starts.
      this.owner.capturing = false;
   }
}
