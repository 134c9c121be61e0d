package com.runtop.utils;

import android.content.Context;
import android.os.Binder;
import android.util.Log;

import com.example.yeelens.network.DeviceUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * The device's commands that get an answer, handed out by RtDeviceService. Each request opens its
 * own connection to DeviceUtils.CMD_PORT at the Wi-Fi gateway; request and answer are a big-endian
 * int command, an int length and that many bytes.
 */
public class RtDeviceCmdUtils extends Binder {
    /** Answer: int error, long bytes used, long bytes in all. */
    public static final int UCMD_SD_SPACE_REQ = 20040;
    /** Answer: int error. */
    public static final int UCMD_SD_FORMAT_REQ = 20042;
    public static final int SD_NO_CARD = 0x3;
    public static final int SD_WRONG_TYPE = 0x10;
    private static final int TIMEOUT = 5000;

    public interface OnAnswerListener {
        /** Called on the request's own thread. */
        void onAnswer(ByteBuffer answer);
    }

    private final Context context;

    public RtDeviceCmdUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Sends the command on a new thread; an unreachable device gives no answer. */
    public void request(final int cmd, final OnAnswerListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String host = DeviceUtils.getDeviceHost(context);
                if (host == null) {
                    return;
                }
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(host, DeviceUtils.CMD_PORT), TIMEOUT);
                    socket.setSoTimeout(TIMEOUT);
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    out.writeInt(cmd);
                    out.writeInt(0);
                    out.flush();
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    in.readInt();
                    byte[] answer = new byte[in.readInt()];
                    in.readFully(answer);
                    listener.onAnswer(ByteBuffer.wrap(answer));
                } catch (IOException e) {
                    Log.d("RtDeviceCmdUtils", "command " + cmd + " failed: " + e);
                } finally {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        Log.d("RtDeviceCmdUtils", "close: " + e);
                    }
                }
            }
        }, "device-cmd").start();
    }
}
