package com.jaldano.sdrone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start, not a test: runs the app's launcher activity in Robolectric, its host, for the
 * seconds given, and prints the activity in front as it changes. It does the host's part only:
 * the phone's Wi-Fi joined to the drone (its DHCP gateway is this machine, where the stand-in
 * listens), external storage mounted, the activities the app starts brought to the front and the
 * main looper run in real time.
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
        TestHost.joinWifi("Drone-1234");
        Application app = RuntimeEnvironment.getApplication();
        Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        stack.push(launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
        TestHost.runUntil(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                stack.peek().pause().stop();
                stack.push(launch(next));
            } else if (stack.peek().get().isFinishing()) {
                stack.pop().close();
                if (!stack.isEmpty()) {
                    stack.peek().restart().resume();
                    System.out.println("front: " + stack.peek().get().getClass().getSimpleName());
                }
            }
            return stack.isEmpty();
        }, Long.parseLong(System.getProperty("start.seconds")) * 1000);
        System.out.println("stopped");
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            System.out.println("front: " + type.getSimpleName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
