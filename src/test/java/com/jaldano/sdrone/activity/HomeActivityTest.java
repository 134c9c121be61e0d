/*
 * Checks that each home button opens its screen, and that the help screen shows its text. Each
 * click is read back as the next activity the home screen started, so every call to the click
 * helper consumes one started intent. The settings intent carries an FH extra that follows the
 * Wi-Fi name at the moment of the click. The start button's click sound follows the saved ring
 * setting, which is read again when home returns.
 */
package com.jaldano.sdrone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.jaldano.sdrone.R;
import com.jaldano.sdrone.TestHost;
import com.jaldano.sdrone.utils.SaveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static Intent click(HomeActivity home, int button) {
        home.findViewById(button).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void eachButtonOpensItsScreen() throws Exception {
        TestHost.joinWifi("FH-1234");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        assertEquals(HelpActivity.class.getName(), click(home, R.id.img_main_help).getComponent().getClassName());
        Intent settings = click(home, R.id.img_main_set);
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        // Under a Wi-Fi named FH-1234 the extra is true. After joining Drone-1234 it is false, and
        // the default of true makes a missing extra fail.
        assertTrue(settings.getBooleanExtra("FH", false));
        TestHost.joinWifi("Drone-1234");
        assertFalse(click(home, R.id.img_main_set).getBooleanExtra("FH", true));

        TestHost.sounds().clearPlayed();
        assertEquals(MainFHActivity.class.getName(), click(home, R.id.img_main_start).getComponent().getClassName());
        assertTrue(TestHost.sounds().wasResourcePlayed(R.raw.click));
        // ring is read again when Home comes back
        SaveData.setRing(false);
        // A full pause, stop, restart and resume brings home back, so the ring setting saved as
        // off takes effect and the next start click is silent.
        controller.pause().stop().restart().resume();
        TestHost.sounds().clearPlayed();
        click(home, R.id.img_main_start);
        assertFalse(TestHost.sounds().wasResourcePlayed(R.raw.click));
    }

    @Test
    public void helpShowsHowToFly() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(help.getString(R.string.help_text), ((TextView) help.findViewById(R.id.help_text)).getText().toString());
    }
}
