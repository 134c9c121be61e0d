/*
 * Drives the flight screen's control panel against a separate drone process and checks the control
 * frames that process receives. Before each test, the phone joins the drone's Wi-Fi, the process
 * starts, the flight screen opens once video arrives, and the panel is opened. After each test,
 * the screen closes before the process stops. Bytes 1 to 5 of a frame are read as direction
 * across, direction up, throttle, turn and flag. Every assertion waits for the latest frame to
 * match, so a test checks where the sticks settle rather than each frame in between.
 */
package com.jaldano.sdrone.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.example.yeelens.control.ControlRun;
import com.jaldano.sdrone.R;
import com.jaldano.sdrone.TestHost;
import com.jaldano.sdrone.utils.SaveData;
import com.jaldano.sdrone.view.JoystickControlView;
import com.jaldano.sdrone.view.SeekBarControlView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControlFramesTest {
    /**
     * A new process is started for each test, so its recorded lines begin with that test's
     * commands.
     */
    private TestHost.Drone drone;
    private ActivityController<MainFHActivity> flight;

    @Before
    public void openPanel() throws Exception {
        TestHost.joinWifi("Drone-1234");
        drone = new TestHost.Drone();
        flight = TestHost.startFlight(true);
        flight.get().findViewById(R.id.ivFloatOpen).performClick();
    }

    @After
    public void close() throws Exception {
        // The screen closes first, so it has stopped sending by the time the drone process is
        // destroyed.
        flight.close();
        drone.close();
    }

    /**
     * Returns a sibling of a trim seek bar in its parent layout. For R.id.csbh2, child 2 steps the
     * trim up and child 0 steps it down, as the trim test shows.
     */
    private View trimButton(int trim, int child) {
        return ((ViewGroup) flight.get().findViewById(trim).getParent()).getChildAt(child);
    }

    @Test
    public void panelFramesFollowTheSticksAndStopWhenClosed() {
        // centred direction stick, throttle at the bottom, light on
        drone.assertFrame(128, 128, 0, 128, 0x40);
        // The first menu command after the panel opens carries 1, 0, 0, 0. Closing the panel later
        // sends 0, 0, 0, 0.
        assertArrayEquals(new int[]{1, 0, 0, 0}, drone.commands(ControlRun.SETUCMDPLN_FLYCTRLMENU_REQ).get(0));
        JoystickControlView direction = flight.get().findViewById(R.id.iv_control_four_directions);
        // At the top-right corner, both direction bytes go to the top of the speed-30 range.
        TestHost.touch(direction, MotionEvent.ACTION_DOWN, 1f, 0f);
        // speed 30: the direction stick spans 89..166
        drone.assertFrame(166, 166, 0, 128, 0x40);
        TestHost.touch(direction, MotionEvent.ACTION_UP, 1f, 0f);
        drone.assertFrame(128, 128, 0, 128, 0x40);

        JoystickControlView throttle = flight.get().findViewById(R.id.iv_control_speed_and_turning);
        TestHost.touch(throttle, MotionEvent.ACTION_DOWN, 0.5f, 0.25f);
        // A quarter from the top is 0.75 of 255, which gives about 191 on the throttle byte.
        drone.assertFrame(128, 128, 191, 128, 0x40);
        // released, the throttle stays where it was; only the turn springs back
        TestHost.touch(throttle, MotionEvent.ACTION_MOVE, 0f, 0.25f);
        drone.assertFrame(128, 128, 191, 0, 0x40);
        TestHost.touch(throttle, MotionEvent.ACTION_UP, 0f, 0.25f);
        drone.assertFrame(128, 128, 191, 128, 0x40);
        // with hold on, it springs back to the middle
        flight.get().findViewById(R.id.ivFloatPlace).performClick();
        // ivFloatPlace has just turned hold on, so this press and release tests the spring-back.
        TestHost.touch(throttle, MotionEvent.ACTION_DOWN, 0.5f, 0.1f);
        TestHost.touch(throttle, MotionEvent.ACTION_UP, 0.5f, 0.1f);
        drone.assertFrame(128, 128, 128, 128, 0x40);

        flight.get().findViewById(R.id.ivFloatOpen).performClick();
        // Gives the closing menu command time to arrive before the last one is read.
        TestHost.runFor(300);
        List<int[]> menu = drone.commands(ControlRun.SETUCMDPLN_FLYCTRLMENU_REQ);
        assertArrayEquals(new int[]{0, 0, 0, 0}, menu.get(menu.size() - 1));
        // The frame count taken now must not grow over the next 500 ms, which shows that closing
        // the panel stops the repeated frames.
        int sent = drone.commands(ControlRun.UCMDPLN_FLYCTRLPARAM_REQ).size();
        TestHost.runFor(500);
        assertEquals(sent, drone.commands(ControlRun.UCMDPLN_FLYCTRLPARAM_REQ).size());
    }

    @Test
    public void turnHasADeadZoneAroundItsMiddle() {
        JoystickControlView throttle = flight.get().findViewById(R.id.iv_control_speed_and_turning);
        // the turn is read on 0..319; 128..192 of it gives 128, above it shifts down by 64
        float[] places = {0.3f, 0.6f, 0.7f, 1f};
        // 0.3 of 319 is about 96, below the zone, and is sent as is. 0.6 gives about 191, inside
        // the zone, so 128. 0.7 gives about 223, and 223 less 64 is 159. The edge, 319, less 64 is
        // 255.
        int[] turns = {96, 128, 159, 255};
        for (int i = 0; i < places.length; i++) {
            // Each press is on the bottom edge, so the throttle stays 0 and only the turn changes.
            TestHost.touch(throttle, MotionEvent.ACTION_DOWN, places[i], 1f);
            drone.assertFrame(128, 128, 0, turns[i], 0x40);
        }
    }

    @Test
    public void trimsStepWhileHeldAndSpeedWidensTheStick() throws Exception {
        SeekBarControlView leftRight = flight.get().findViewById(R.id.csbh2);
        // Clearing the played sounds means the step and centre sounds checked below come from
        // these presses only.
        TestHost.sounds().clearPlayed();
        TestHost.touch(trimButton(R.id.csbh2, 2), MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        // Holding the plus button for 450 ms repeats the step. The test accepts 3 to 5 steps
        // rather than an exact count.
        TestHost.runFor(450);
        TestHost.touch(trimButton(R.id.csbh2, 2), MotionEvent.ACTION_UP, 0.5f, 0.5f);
        TestHost.runFor(150);
        // Progress 20 is the centre, so the steps are the progress above 20. The across byte moves
        // from 128 by the same count, and the saved trim follows.
        int steps = leftRight.getCurrentProgress() - 20;
        assertTrue("steps " + steps, steps >= 3 && steps <= 5);
        drone.assertFrame(128 + steps, 128, 0, 128, 0x40);
        assertEquals(20 + steps, SaveData.getCsbhLR());
        assertTrue(TestHost.sounds().wasResourcePlayed(R.raw.trim_step));
        assertFalse(TestHost.sounds().wasResourcePlayed(R.raw.trim_centre));

        // the trim stops at its end, 20 below the centre
        TestHost.touch(trimButton(R.id.csbh2, 0), MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        // Four seconds on the minus button runs the trim down to progress 0, which sends 128 less
        // 20, or 108.
        TestHost.runFor(4000);
        TestHost.touch(trimButton(R.id.csbh2, 0), MotionEvent.ACTION_UP, 0.5f, 0.5f);
        TestHost.runFor(150);
        assertEquals(0, leftRight.getCurrentProgress());
        drone.assertFrame(108, 128, 0, 128, 0x40);
        assertTrue(TestHost.sounds().wasResourcePlayed(R.raw.trim_centre));

        // 30 -> 60 -> 100: the full stick range, where the trim would go below 0
        ImageView speed = flight.get().findViewById(R.id.ivFloatSpeed);
        speed.performClick();
        // The first click moves speed from 30 to 60, shown by the page_six image. The second click
        // moves it to 100.
        assertEquals(R.mipmap.page_six, shadowOf(speed.getDrawable()).getCreatedFromResId());
        speed.performClick();
        JoystickControlView direction = flight.get().findViewById(R.id.iv_control_four_directions);
        TestHost.touch(direction, MotionEvent.ACTION_DOWN, 0f, 0f);
        // At speed 100, the top-left corner gives 0 across and 255 up. With the trim at minus 20,
        // the across byte would fall below 0, and it is sent as 0.
        drone.assertFrame(0, 255, 0, 128, 0x40);
        speed.performClick();
        assertEquals(R.mipmap.page_three, shadowOf(speed.getDrawable()).getCreatedFromResId());
        // Back at speed 30 with the finger still on the corner, across is the low end 89 less 20,
        // which is 69, and up stays 166.
        drone.assertFrame(69, 166, 0, 128, 0x40);

        // a press that the system cancels stops stepping as a release does
        TestHost.touch(trimButton(R.id.csbh2, 2), MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        TestHost.touch(trimButton(R.id.csbh2, 2), MotionEvent.ACTION_CANCEL, 0.5f, 0.5f);
        TestHost.runFor(150);
        // The progress read 150 ms after the cancel must not change over the next 450 ms.
        int progress = leftRight.getCurrentProgress();
        TestHost.runFor(450);
        assertEquals(progress, leftRight.getCurrentProgress());
    }
}
