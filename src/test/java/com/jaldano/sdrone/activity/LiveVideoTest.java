/*
 * Checks the live video cycle of the flight screen, reached through the home screen's start button
 * on a joined Wi-Fi. A proxy around the static FHVGAActivity callback records what the screen is
 * told. With no drone, the test expects loading reports at zero frame rate and a visible loading
 * view. While a drone is open, it expects load done, non-zero rates, hidden loading and no-video
 * views, and audio bytes. After the drone closes, it expects a return to zero fps and loading.
 */
package com.jaldano.sdrone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.example.yeelens.network.AudioPlayer;
import com.jaldano.sdrone.R;
import com.jaldano.sdrone.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {

    @Test
    public void startShowsTheDroneVideoUntilTheDroneStops() throws Exception {
        TestHost.joinWifi("Drone-1234");
        int[] soundBytes = new int[1];
        // Adds up the bytes written to any shadowed AudioTrack; the one-element array lets the
        // lambda change the count.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> soundBytes[0] += data.length);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.img_main_start).performClick();
        // Replaying the intent the start button fired gives the flight screen the same extras the
        // app would send.
        Intent started = shadowOf(home).getNextStartedActivity();
        ActivityController<MainFHActivity> flight = Robolectric.buildActivity(MainFHActivity.class, started).setup();
        // what the base reports to the screen, recorded on the way
        List<String> reports = new CopyOnWriteArrayList<>();
        // Read after the flight screen is set up, so the proxy wraps whichever handler is
        // installed at that point.
        FHVGAActivity.OnChidCallBack screen = FHVGAActivity.callback;
        FHVGAActivity.callback = (FHVGAActivity.OnChidCallBack) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FHVGAActivity.OnChidCallBack.class}, (proxy, method, args) -> {
                    // onMessageCallback is logged as "fps " plus its third argument, and every
                    // other callback by its name. The call is then forwarded so the screen still
                    // reacts.
                    reports.add(method.getName().equals("onMessageCallback") ? "fps " + args[2] : method.getName());
                    return method.invoke(screen, args);
                });
        View loadView = flight.get().findViewById(R.id.load_view);
        try {
            TestHost.runFor(2500);
            assertTrue("no drone yet: loading", reports.contains("onLoading") && reports.contains("fps 0"));
            assertEquals(View.VISIBLE, loadView.getVisibility());
            try (TestHost.Drone drone = new TestHost.Drone()) {
                assertTrue(TestHost.runUntil(() -> reports.contains("onLoadDone"), 8000));
                // Clearing here limits the fps check below to reports made after loading finished.
                reports.clear();
                TestHost.runFor(2500);
                // Every fps report in this window must be non-zero; the failure message prints the
                // whole list.
                assertTrue(reports.toString(), reports.stream().filter(r -> r.startsWith("fps ")).allMatch(r -> !r.equals("fps 0")));
                assertEquals(View.GONE, loadView.getVisibility());
                assertEquals(View.GONE, flight.get().findViewById(R.id.no_video).getVisibility());
                assertTrue(soundBytes[0] > 0);
            }
            reports.clear();
            // Closing the drone, at the end of the try block, must bring back fps 0 and the
            // loading view within 8 s.
            assertTrue(TestHost.runUntil(() -> reports.contains("fps 0") && loadView.getVisibility() == View.VISIBLE, 8000));
        } finally {
            // Closing in finally tears the screen down even when an assertion fails.
            flight.close();
        }
        // the player stopped with the screen; a second stop, as on a repeated teardown, is harmless
        AudioPlayer player = new AudioPlayer();
        player.start();
        player.stop();
        player.stop();
    }
}
