/*
 * Sends the SD-space and format commands through RtDeviceCmdUtils, reads the space answer on the
 * request thread and posts the result to the main looper. setRtDeviceCmdUtils must be called
 * before either request.
 */
package com.runtop.presenter;

import android.os.Handler;
import android.os.Looper;

import com.runtop.presenter.inter.SettingMemoryView;
import com.runtop.utils.RtDeviceCmdUtils;

import java.nio.ByteBuffer;

/**
 * Asks the device about its SD card and hands the answer to the view on the main thread, unless
 * the view has been detached by then.
 */
public class SettingMemoryPresenter {
    private static final double GB = 1024.0 * 1024 * 1024;

    private SettingMemoryView view;
    private RtDeviceCmdUtils rtDeviceCmdUtils;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SettingMemoryPresenter(SettingMemoryView view) {
        this.view = view;
    }

    public void setRtDeviceCmdUtils(RtDeviceCmdUtils rtDeviceCmdUtils) {
        this.rtDeviceCmdUtils = rtDeviceCmdUtils;
    }

    public void getSDSpace() {
        rtDeviceCmdUtils.request(RtDeviceCmdUtils.UCMD_SD_SPACE_REQ, new RtDeviceCmdUtils.OnAnswerListener() {
            @Override
            public void onAnswer(ByteBuffer answer) {
                final int error = answer.getInt();
                long used = answer.getLong();
                long total = answer.getLong();
                // Used share in percent; e.g. 3 GiB used of 12 gives 25.0. A zero total gives 0
                // instead of dividing by zero.
                final double space = total > 0 ? used * 100.0 / total : 0;
                // Converts bytes to GiB by dividing by 1024^3, so 16,000,000,000 bytes give about
                // 14.9.
                final double totalSpace = total / GB;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the post runs, so a view detached after the answer arrived
                        // gets nothing.
                        if (view != null) {
                            view.getSDSpaceCallBack(error, space, totalSpace);
                        }
                    }
                });
            }
        });
    }

    /** The device formats its card; then the space is asked again. */
    public void formatSD() {
        rtDeviceCmdUtils.request(RtDeviceCmdUtils.UCMD_SD_FORMAT_REQ, new RtDeviceCmdUtils.OnAnswerListener() {
            @Override
            public void onAnswer(ByteBuffer answer) {
                // The format answer is not read; the fresh space request reports the card's state.
                getSDSpace();
            }
        });
    }

    public void dettach() {
        view = null;
    }
}
