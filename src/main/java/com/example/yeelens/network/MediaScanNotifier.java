package com.example.yeelens.network;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.example.yeelens.event.MyEvent;

import de.greenrobot.event.EventBus;

import java.io.File;

final class MediaScanNotifier implements Runnable {
    private FrameRenderer renderer;
    private File file;

    MediaScanNotifier(FrameRenderer frameRenderer, File file) {
        renderer = frameRenderer;
        this.file = file;
    }

    public final void run() {
        // The tested literal is never empty, so the event is always posted.
        if ((!TextUtils.isEmpty(".jpg"))) {
            MyEvent event = new MyEvent("com.auvilink.short.success");
            EventBus.getDefault().post(event);
        }
        renderer.context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + file)));
    }
}
