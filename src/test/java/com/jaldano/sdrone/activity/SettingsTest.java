/*
 * Checks the settings screen, opened from home after binding RtDeviceService through Robolectric.
 * It covers the app version, toggles stored in SaveData, and reset to default trims and speed. The
 * right-hand setting must swap the stick columns on the flight screen. SD card space is read from
 * the drone and must update after a format. An answer that arrives after the screen closes must be
 * dropped. A missing card, a wrong card type and an FH-named Wi-Fi each give their own toast.
 */
package com.jaldano.sdrone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldano.sdrone.R;
import com.jaldano.sdrone.TestHost;
import com.jaldano.sdrone.utils.SaveData;
import com.runtop.service.RtDeviceService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Home -> settings on a Wi-Fi of that name, the host binding the service as Android would. */
    private static ActivityController<SettingActivity> openSettings(String ssid) {
        // The Wi-Fi name decides the drone kind; "FH-1234" below takes a different card path from
        // "Drone-1234".
        TestHost.joinWifi(ssid);
        Application app = RuntimeEnvironment.getApplication();
        RtDeviceService service = Robolectric.setupService(RtDeviceService.class);
        // Registering this service's binder makes the screen's bindService connect to this
        // instance, as Android would.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RtDeviceService.class), service.onBind(null));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.img_main_set).performClick();
        return Robolectric.buildActivity(SettingActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    private static TextView label(ActivityController<SettingActivity> settings) {
        return settings.get().findViewById(R.id.tv_tfInfo);
    }

    @Test
    public void switchesResetVersionAndBack() {
        ActivityController<SettingActivity> settings = openSettings("Drone-1234");
        SettingActivity screen = settings.get();
        assertEquals("V1.0.0", ((TextView) screen.findViewById(R.id.tv_appVersion)).getText().toString());
        // The starting auto-save value is read first, so the test only relies on the click
        // flipping it.
        boolean autoSave = SaveData.getAutoSave();
        screen.findViewById(R.id.ll_save).performClick();
        assertEquals(!autoSave, SaveData.getAutoSave());
        // These checks expect ring on, and right hand and 720p off, before the clicks.
        screen.findViewById(R.id.swc_ring).performClick();
        assertFalse(SaveData.getRing());
        screen.findViewById(R.id.ll_right_hand).performClick();
        assertTrue(SaveData.getRightHand());
        screen.findViewById(R.id.ll_720p).performClick();
        assertTrue(SaveData.getView720p());

        // Values away from the defaults make the reset visible: both trims and the SP trim must go
        // back to 20, and speed to 30.
        SaveData.setCsbhLR(3);
        SaveData.setCsbhUD(39);
        SaveData.setSpeed(100);
        screen.findViewById(R.id.ll_reset).performClick();
        assertEquals(20, SaveData.getCsbhLR());
        assertEquals(20, SaveData.getCsbhUD());
        assertEquals(20, SaveData.getCsbhSP());
        assertEquals(30, SaveData.getSpeed());
        screen.findViewById(R.id.back).performClick();
        assertTrue(screen.isFinishing());
        settings.close();

        // the flight screen swaps the sticks' columns for the right hand
        ActivityController<MainFHActivity> flight = TestHost.startFlight(false);
        // The short run gives the flight screen time to lay out, so getX reflects the swapped
        // columns.
        TestHost.runFor(100);
        LinearLayout left = flight.get().findViewById(R.id.ll_leftStick);
        LinearLayout right = flight.get().findViewById(R.id.ll_rightStick);
        // With right hand on, the left stick's column sits to the right of the right stick's.
        assertTrue(left.getX() > right.getX());
        flight.close();
    }

    @Test
    public void cardSpaceShowsAndFormatEmptiesTheCard() throws Exception {
        File card = temp.newFolder("card");
        try (RandomAccessFile video = new RandomAccessFile(new File(card, "video.avi"), "rw")) {
            // A file of 1 << 30 bytes (1 GiB) makes the used space read 1.00 GB on a drone given
            // "4", shown as 4.00 GB.
            video.setLength(1L << 30);
        }
        try (TestHost.Drone drone = new TestHost.Drone(card.getPath(), "4")) {
            ActivityController<SettingActivity> settings = openSettings("Drone-1234");
            assertTrue(TestHost.runUntil(() -> label(settings).getText().toString().equals("1.00 GB/4.00 GB"), 3000));
            settings.get().findViewById(R.id.tf_format).performClick();
            assertTrue(TestHost.runUntil(() -> label(settings).getText().toString().equals("0.00 GB/4.00 GB"), 3000));
            // The format must empty the card folder as well as reset the label.
            assertEquals(0, card.list().length);
            settings.close();

            // an answer that comes after the screen has closed is dropped
            ShadowToast.reset();
            ActivityController<SettingActivity> closed = openSettings("Drone-1234");
            closed.close();
            TestHost.runFor(1000);
            // The drone logs three cmd=20040 lines over this session, so the closed screen's query
            // still went out; the empty label shows its answer was not applied.
            assertEquals(3, drone.lines("cmd=20040").size());
            assertEquals("", label(closed).getText().toString());
        }
    }

    @Test
    public void missingOrWrongCardsAndFhDronesGiveToasts() throws Exception {
        File notAFolder = temp.newFile("card");
        // A path that does not exist must give please_input_sdcard, and a plain file must give
        // sd_card_type_error; the string is looked up by name below.
        String[][] cases = {{temp.getRoot() + "/none", "please_input_sdcard"}, {notAFolder.getPath(), "sd_card_type_error"}};
        for (String[] c : cases) {
            try (TestHost.Drone drone = new TestHost.Drone(c[0], "4")) {
                ShadowToast.reset();
                ActivityController<SettingActivity> settings = openSettings("Drone-1234");
                assertTrue(TestHost.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 3000));
                int message = settings.get().getResources().getIdentifier(c[1], "string", settings.get().getPackageName());
                assertEquals(settings.get().getString(message), ShadowToast.getTextOfLatestToast());
                settings.close();
            }
        }

        ShadowToast.reset();
        ActivityController<SettingActivity> settings = openSettings("FH-1234");
        // On an FH network the card failure toast must not appear by 900 ms but must appear by
        // 1100 ms.
        TestHost.runFor(900);
        assertNull(ShadowToast.getTextOfLatestToast());
        TestHost.runFor(200);
        assertEquals(settings.get().getString(R.string.sd_find_faile), ShadowToast.getTextOfLatestToast());
        // On an FH drone, format fails at once with format_fail.
        settings.get().findViewById(R.id.tf_format).performClick();
        assertEquals(settings.get().getString(R.string.format_fail), ShadowToast.getTextOfLatestToast());
        settings.close();
    }
}
