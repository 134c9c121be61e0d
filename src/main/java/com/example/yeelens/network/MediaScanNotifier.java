/*
 * Runnable that posts a MyEvent with a fixed action string on the default EventBus, then
 * broadcasts a media-scanner request for a file URI. The renderer constructors take the renderer's
 * context and pass it to the Context constructor.
 */
package com.example.yeelens.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.example.yeelens.event.MyEvent;

import de.greenrobot.event.EventBus;

import java.io.File;

final class MediaScanNotifier implements Runnable {
    private Context context;
    private File file;

    MediaScanNotifier(FrameRenderer frameRenderer, File file) {
        this(frameRenderer.context, file);
    }

    MediaScanNotifier(YuvRenderer yuvRenderer, File file) {
        this(yuvRenderer.context, file);
    }

    MediaScanNotifier(Context context, File file) {
        this.context = context;
        this.file = file;
    }

    public final void run() {
        if ((!TextUtils.isEmpty(".jpg"))) {
            MyEvent event = new MyEvent("com.auvilink.short.success");
            EventBus.getDefault().post(event);
        }
        context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + file)));
    }
}
