package com.jaldano.sdrone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start, not a test: runs the app's launcher activity in Robolectric, its host, for the
 * seconds given, and prints the activity in front as it changes. It does the host's part only:
 * the phone's Wi-Fi joined to the drone (SSID, and the DHCP gateway at this machine, where the
 * stand-in listens), external storage mounted, the activities the app starts brought to the front
 * and the main looper run in real time.
 *   mvn -B -q test-compile exec:exec@start -Dseconds=30
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.seconds", args.length > 0 ? args[0] : "30");
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("Drone-1234");
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        stack.push(launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
        long total = Long.parseLong(System.getProperty("start.seconds", "30")) * 1000;
        long start = System.currentTimeMillis();
        long done = 0;
        while (done < total && !stack.isEmpty()) {
            Thread.sleep(10);
            long elapsed = Math.min(total, System.currentTimeMillis() - start);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed - done));
            done = elapsed;
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                stack.peek().pause().stop();
                stack.push(launch(next));
            } else if (stack.peek().get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.peek().restart().resume();
                    System.out.println("front: " + stack.peek().get().getClass().getSimpleName());
                }
            }
        }
        System.out.println("stopped after " + done / 1000 + " s at " + SystemClock.elapsedRealtime() + " ms host time");
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        System.out.println("front: " + type.getSimpleName());
        return controller;
    }
}
