package com.jaldano.sdrone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.example.yeelens.control.ControlRun;
import com.jaldano.sdrone.activity.HomeActivity;
import com.jaldano.sdrone.activity.MainFHActivity;
import com.jaldano.sdrone.utils.SoundPlayUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The host's part for tests and the start: the phone on the drone's Wi-Fi, storage mounted, the
 * main looper run in real time; and the stand-in drone run as its own process.
 */
public final class TestHost {

    /** Joins the phone to a Wi-Fi of that name whose gateway is this machine. */
    public static void joinWifi(String ssid) {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(ssid);
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Home -> Start, as the user goes there; with a drone running, waits for its video. */
    public static ActivityController<MainFHActivity> startFlight(boolean waitForVideo) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.img_main_start).performClick();
        ActivityController<MainFHActivity> flight =
                Robolectric.buildActivity(MainFHActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        View loadView = flight.get().findViewById(R.id.load_view);
        if (waitForVideo && !runUntil(() -> loadView.getVisibility() == View.GONE, 10000)) {
            throw new AssertionError("no video from the drone");
        }
        return flight;
    }

    /** What the app's sound player has played. */
    public static ShadowSoundPool sounds() throws ReflectiveOperationException {
        Field pool = SoundPlayUtils.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(null));
    }

    /** A finger at that share of the view's width and height. */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x * view.getWidth(), y * view.getHeight(), 0));
    }

    /** Runs the main looper in real time until the condition holds; false after maxMs without. */
    public static boolean runUntil(BooleanSupplier condition, long maxMs) {
        long start = System.currentTimeMillis();
        long done = 0;
        while (!condition.getAsBoolean()) {
            if (done >= maxMs) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            long elapsed = Math.min(maxMs, System.currentTimeMillis() - start);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed - done));
            done = elapsed;
        }
        return true;
    }

    public static void runFor(long ms) {
        runUntil(() -> false, ms);
    }

    /** The stand-in drone (stubs/DroneStandIn.java), with every line it prints. */
    public static final class Drone implements AutoCloseable {
        private final Process process;
        private final List<String> lines = new ArrayList<>();

        public Drone(String... args) throws IOException {
            List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                    "-cp", "target/classes", "stubs/DroneStandIn.java"));
            command.addAll(List.of(args));
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        synchronized (lines) {
                            lines.add(line);
                        }
                    }
                } catch (IOException e) {
                    // the stand-in stopped
                }
            });
            reader.setDaemon(true);
            reader.start();
            if (!runUntil(() -> !lines("drone stand-in on").isEmpty(), 20000)) {
                throw new AssertionError("stand-in did not start: " + lines(""));
            }
        }

        /** The printed lines that start with the prefix. */
        public List<String> lines(String prefix) {
            List<String> found = new ArrayList<>();
            synchronized (lines) {
                for (String line : lines) {
                    if (line.startsWith(prefix)) {
                        found.add(line);
                    }
                }
            }
            return found;
        }

        /** The payloads of the commands with that number the drone got, as bytes. */
        public List<int[]> commands(int cmd) {
            List<int[]> found = new ArrayList<>();
            for (String line : lines("cmd=" + cmd + " ")) {
                String hex = line.substring(line.indexOf("data=") + 5).trim();
                String[] parts = hex.isEmpty() ? new String[0] : hex.split(" ");
                int[] bytes = new int[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    bytes[i] = Integer.parseInt(parts[i], 16);
                }
                found.add(bytes);
            }
            return found;
        }

        /**
         * Waits until the latest control frame the drone got passes the check, and checks its
         * header, check byte and tail.
         */
        public int[] awaitFrame(Predicate<int[]> check) {
            int[][] last = new int[1][];
            boolean seen = runUntil(() -> {
                List<int[]> frames = commands(ControlRun.UCMDPLN_FLYCTRLPARAM_REQ);
                last[0] = frames.isEmpty() ? null : frames.get(frames.size() - 1);
                return last[0] != null && check.test(last[0]);
            }, 2500);
            int[] f = last[0];
            if (!seen || f.length != 8 || f[0] != 0x66 || f[6] != (f[1] ^ f[2] ^ f[3] ^ f[4] ^ f[5]) || f[7] != 0x99) {
                throw new AssertionError("last frame " + Arrays.toString(f));
            }
            return f;
        }

        /** Waits until the latest frame carries bytes 1 to 5 as given. */
        public void assertFrame(int... payload) {
            awaitFrame(f -> Arrays.equals(payload, Arrays.copyOfRange(f, 1, 6)));
        }

        /** Waits until the latest frame's flag byte is as given. */
        public void assertFlag(int flag) {
            awaitFrame(f -> f[5] == flag);
        }

        @Override
        public void close() throws InterruptedException {
            process.destroy();
            process.waitFor();
        }
    }
}
