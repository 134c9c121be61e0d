/*
 * Checks how the flight screen's mode buttons set and clear bits in the flag byte of the control
 * frames, using the ControlUtil bit constants and its static CONTROL_FLAG. The first two tests run
 * a drone process and wait for video before opening the panel, then watch the flag byte of the
 * frames it receives. The third test starts the flight screen without a drone process and without
 * waiting for video. It reads CONTROL_FLAG directly, after setting some bits itself.
 */
package com.jaldano.sdrone.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.example.yeelens.network.DeviceUtils;
import com.example.yeelens.network.GlThread;
import com.example.yeelens.network.YuvRenderer;
import com.jaldano.sdrone.R;
import com.jaldano.sdrone.TestHost;
import com.jaldano.sdrone.utils.ControlUtil;
import com.jaldano.sdrone.view.JoystickControlView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlightModesTest {
    private static final int LIGHT = ControlUtil.BYTE5_LIGHT;

    private static void click(ActivityController<MainFHActivity> flight, int id) {
        flight.get().findViewById(id).performClick();
    }

    @Test
    public void buttonsSetTheirBitsInTheFrames() throws Exception {
        TestHost.joinWifi("Drone-1234");
        try (TestHost.Drone drone = new TestHost.Drone()) {
            try (ActivityController<MainFHActivity> flight = TestHost.startFlight(true)) {
                click(flight, R.id.ivFloatOpen);
                // Opening the panel sends frames with only the light bit set. Each light click
                // toggles that bit.
                drone.assertFlag(LIGHT);
                click(flight, R.id.ivFloatLight);
                drone.assertFlag(0);
                click(flight, R.id.ivFloatLight);
                // one-shot bits go out for a while, then clear by themselves
                click(flight, R.id.ivFloatfly);
                // The two waits run in order: first a frame with the fly-up bit, then a later
                // frame without it, so the bit clears with no further click.
                drone.assertFlag(LIGHT | ControlUtil.BYTE5_FLY_UP);
                drone.assertFlag(LIGHT);
                click(flight, R.id.ivFloatFix);
                drone.assertFlag(LIGHT | ControlUtil.BYTE5_CALIBRATION);
                drone.assertFlag(LIGHT);
                click(flight, R.id.ivFloatIntell);
                // Headless gets no second wait here. It stays in every flag expected below until
                // stop.
                drone.assertFlag(LIGHT | ControlUtil.BYTE5_NO_HEAD);

                // return needs throttle above 40 of 100; moving the throttle stick cancels it
                click(flight, R.id.ivFloatflyback);
                // The throttle is still at the bottom, so the return click is refused and the
                // button stays unselected.
                TestHost.runFor(200);
                assertFalse(flight.get().findViewById(R.id.ivFloatflyback).isSelected());
                JoystickControlView throttle = flight.get().findViewById(R.id.iv_control_speed_and_turning);
                // A quarter from the top puts the throttle near 191 of 255, above 40 of 100. The
                // release leaves it there, because the throttle does not spring back.
                TestHost.touch(throttle, MotionEvent.ACTION_DOWN, 0.5f, 0.25f);
                TestHost.touch(throttle, MotionEvent.ACTION_UP, 0.5f, 0.25f);
                click(flight, R.id.ivFloatflyback);
                drone.assertFlag(LIGHT | ControlUtil.BYTE5_NO_HEAD | ControlUtil.BYTE5_FLY_BACK);
                // A new throttle touch, here slightly higher, clears the return bit.
                TestHost.touch(throttle, MotionEvent.ACTION_DOWN, 0.5f, 0.2f);
                drone.assertFlag(LIGHT | ControlUtil.BYTE5_NO_HEAD);
                // landing cancels return
                click(flight, R.id.ivFloatflyback);
                drone.assertFlag(LIGHT | ControlUtil.BYTE5_NO_HEAD | ControlUtil.BYTE5_FLY_BACK);
                click(flight, R.id.ivFloatdown);
                // Landing sends its own one-shot bit, and the return bit is already gone from that
                // frame.
                drone.assertFlag(LIGHT | ControlUtil.BYTE5_NO_HEAD | ControlUtil.BYTE5_FLY_DOWN);
                drone.assertFlag(LIGHT | ControlUtil.BYTE5_NO_HEAD);
                // stop drops headless and sends its own bit
                click(flight, R.id.ivFloatStop);
                // Only two bits are checked here: stop set and headless cleared. The other bits of
                // this frame are not.
                drone.awaitFrame(f -> (f[5] & ControlUtil.BYTE5_STOP) != 0 && (f[5] & ControlUtil.BYTE5_NO_HEAD) == 0);

                // rev goes out as 1, then 0, and the drone's picture turns upside down
                YuvRenderer renderer = GlThread.draw(flight.get());
                // The luma at row 350 of the rendered picture is read before any flip, for
                // comparison below.
                assertEquals(16, GlThread.luma(renderer, 10, 350));
                click(flight, R.id.ivFloatRev);
                click(flight, R.id.ivFloatRev);
                click(flight, R.id.ivFloatRev);
                // Three clicks send three rev commands. The first carries 1 and the second 0, and
                // after the odd count the picture is expected to be flipped.
                assertTrue(TestHost.runUntil(() -> drone.commands(DeviceUtils.UCMD_REV_REQ).size() == 3, 2000));
                List<int[]> rev = drone.commands(DeviceUtils.UCMD_REV_REQ);
                assertArrayEquals(new int[]{1}, rev.get(0));
                assertArrayEquals(new int[]{0}, rev.get(1));
                // frames already on their way come first
                assertTrue(TestHost.runUntil(() -> GlThread.draw(flight.get()) != null && GlThread.luma(renderer, 10, 10) == 16, 3000));
                assertTrue(GlThread.luma(renderer, 10, 350) > 16);
            }
        }
    }

    @Test
    public void rollFiresOnceInTheOuterQuarterAndDisarmingGivesTheSpeedBack() throws Exception {
        TestHost.joinWifi("Drone-1234");
        try (TestHost.Drone drone = new TestHost.Drone()) {
            try (ActivityController<MainFHActivity> flight = TestHost.startFlight(true)) {
                click(flight, R.id.ivFloatOpen);
                JoystickControlView direction = flight.get().findViewById(R.id.iv_control_four_directions);
                // a stop with no roll armed, then armed and disarmed by its button: the stick keeps
                // the range of speed 30
                click(flight, R.id.ivFloatStop);
                // A stop with nothing armed, then roll armed and disarmed, must leave the stick at
                // speed 30. The right edge still gives 166.
                click(flight, R.id.ivFloatRotate);
                click(flight, R.id.ivFloatRotate);
                TestHost.touch(direction, MotionEvent.ACTION_DOWN, 1f, 0.5f);
                drone.assertFrame(166, 128, 0, 128, LIGHT);
                TestHost.touch(direction, MotionEvent.ACTION_UP, 0.5f, 0.5f);

                click(flight, R.id.ivFloatRotate);
                // At 0.6 across, the finger is not in the outer quarter, so after 300 ms
                // CONTROL_FLAG still lacks the roll bit.
                TestHost.touch(direction, MotionEvent.ACTION_DOWN, 0.6f, 0.5f);
                TestHost.runFor(300);
                assertEquals(0, ControlUtil.CONTROL_FLAG & ControlUtil.BYTE5_ROLL);
                // into the outer quarter: the snapped roll goes out, then the roll disarms
                TestHost.touch(direction, MotionEvent.ACTION_MOVE, 0.9f, 0.5f);
                // At 0.9 across, the offset is 0.8 of the half-width. The roll frame snaps across
                // to 255 with the roll bit. Frames after it carry 128 plus 0.8 of 38, about 158,
                // without the bit.
                drone.assertFrame(255, 128, 0, 128, LIGHT | ControlUtil.BYTE5_ROLL);
                drone.assertFrame(158, 128, 0, 128, LIGHT);
                // Firing disarms the roll button, whose tag then reads FALSE.
                assertEquals(Boolean.FALSE, flight.get().findViewById(R.id.ivFloatRotate).getTag());
            }
        }
    }

    @Test
    public void withoutVideoTheModesAreRefusedAndPauseClearsThem() {
        TestHost.joinWifi("Drone-1234");
        // No drone process runs and video is not awaited, so the screen treats the connection as
        // not ready.
        try (ActivityController<MainFHActivity> flight = TestHost.startFlight(false)) {
            // Return and headless are set directly, so any change made by the refused clicks would
            // show in CONTROL_FLAG.
            ControlUtil.setFlyBack(true);
            ControlUtil.setFlyNoHead(true);
            int flag = ControlUtil.CONTROL_FLAG;
            for (int id : new int[]{R.id.ivFloatIntell, R.id.ivFloatRotate, R.id.ivFloatStop, R.id.ivFloatflyback}) {
                click(flight, id);
                assertEquals(flag, ControlUtil.CONTROL_FLAG);
            }
            assertEquals(flight.get().getString(R.string.connect_not_ready), ShadowToast.getTextOfLatestToast());
            // calibration only while no stick is touched
            View direction = flight.get().findViewById(R.id.iv_control_four_directions);
            TestHost.touch(direction, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
            // Calibration is refused while a finger is on the direction stick.
            click(flight, R.id.ivFloatFix);
            assertEquals(flag, ControlUtil.CONTROL_FLAG);
            TestHost.touch(direction, MotionEvent.ACTION_UP, 0.5f, 0.5f);

            flight.pause();
            // FLY_DOWN is masked out, so this checks only that pausing clears return and headless
            // and keeps the light. Whether pause sets FLY_DOWN is not checked.
            assertEquals(LIGHT, ControlUtil.CONTROL_FLAG & ~ControlUtil.BYTE5_FLY_DOWN);
        }
    }
}
