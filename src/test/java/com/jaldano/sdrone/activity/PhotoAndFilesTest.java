/*
 * Covers snapshots, the 3D split and the file list. With video, a photo tap saves one timestamped
 * 640-wide JPEG and plays the shutter sound. The JPEG's brightness must match the renderer's Y at
 * sampled points. The files screen lists the photo before an older, backdated video and opens it
 * through a readable content URI. Without video, the tests expect a not-ready toast, no snapshot
 * folder, a 3D tap that only toggles the overlay, and an empty file list.
 */
package com.jaldano.sdrone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.example.yeelens.network.GlThread;
import com.example.yeelens.network.YuvRenderer;
import com.jaldano.sdrone.R;
import com.jaldano.sdrone.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoAndFilesTest {

    /**
     * Both tests read the app's snapshot and recording folders under RuntopUFO in external storage
     * through this helper.
     */
    private static File folder(String name) {
        return new File(Environment.getExternalStorageDirectory(), "RuntopUFO/" + name);
    }

    @Test
    public void photoSavesTheShownFrameAndTheFilesScreenOpensIt() throws Exception {
        TestHost.joinWifi("Drone-1234");
        try (TestHost.Drone drone = new TestHost.Drone()) {
            try (ActivityController<MainFHActivity> flight = TestHost.startFlight(true)) {
                // An empty video dated one minute back gives the file list a second, older entry
                // to sort against the new photo.
                File video = new File(folder("phone_record"), "older.mp4");
                video.getParentFile().mkdirs();
                video.createNewFile();
                video.setLastModified(System.currentTimeMillis() - 60000);
                // Keeps the renderer the flight screen draws with, so photo pixels and the split
                // state can be compared with it.
                YuvRenderer renderer = GlThread.draw(flight.get());
                // Clearing the played sounds means the shutter check only sees this tap.
                TestHost.sounds().clearPlayed();
                flight.get().findViewById(R.id.ivFloatTakepic).performClick();
                assertTrue(TestHost.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 3000));
                assertEquals(flight.get().getString(R.string.take_picture_success), ShadowToast.getTextOfLatestToast());
                assertTrue(TestHost.sounds().wasResourcePlayed(R.raw.shutter));
                File[] photos = folder("phone_snapshot").listFiles();
                assertEquals(1, photos.length);
                // The name must be a timestamp: a four-digit field, then five two-digit fields,
                // joined by dashes.
                assertTrue(photos[0].getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.jpg"));
                BufferedImage photo = ImageIO.read(photos[0]);
                assertEquals(640, photo.getWidth());
                // the JPEG's brightness is the shown frame's Y: the bars, and the black floor
                for (int x = 40; x < 640; x += 80) {
                    for (int y : new int[]{10, 350}) {
                        int rgb = photo.getRGB(x, y);
                        // The 0.299/0.587/0.114 weights turn RGB back into luma; white (255, 255,
                        // 255) gives 255. The tolerance of 12 absorbs JPEG loss and rounding.
                        double brightness = 0.299 * (rgb >> 16 & 0xFF) + 0.587 * (rgb >> 8 & 0xFF) + 0.114 * (rgb & 0xFF);
                        assertEquals("at " + x + "," + y, GlThread.luma(renderer, x, y), brightness, 12);
                    }
                }

                // 3D with video: the renderer splits the picture and the 3D bar replaces the top one
                flight.get().findViewById(R.id.ivFloat3D).performClick();
                // The first 3D tap with video splits the picture; the ivFloat3D1 tap joins it
                // again.
                assertTrue(GlThread.isSplit(renderer));
                assertEquals(View.VISIBLE, flight.get().findViewById(R.id.ll_3d).getVisibility());
                assertEquals(View.INVISIBLE, flight.get().findViewById(R.id.top).getVisibility());
                assertEquals(View.GONE, flight.get().findViewById(R.id.fake_3d).getVisibility());
                flight.get().findViewById(R.id.ivFloat3D1).performClick();
                assertFalse(GlThread.isSplit(renderer));

                flight.get().findViewById(R.id.ivFloatPlayer).performClick();
                Intent pick = shadowOf(flight.get()).getNextStartedActivity();
                FileFromPickActivity files = Robolectric.buildActivity(FileFromPickActivity.class, pick).setup().get();
                ListView list = files.findViewById(R.id.file_list);
                // newest first
                assertEquals(2, list.getAdapter().getCount());
                assertEquals(photos[0].getName(), list.getAdapter().getItem(0));
                assertEquals("older.mp4", list.getAdapter().getItem(1));
                // Clicking position 0 with no view opens the first entry, the photo.
                list.performItemClick(null, 0, 0);
                Intent view = shadowOf(files).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                assertEquals("image/jpeg", view.getType());
                // The file is handed out as a content URI with a read grant, so the test reads it
                // back through the resolver and compares byte counts.
                assertEquals("content", view.getData().getScheme());
                assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
                try (java.io.InputStream in = files.getContentResolver().openInputStream(view.getData())) {
                    assertEquals(photos[0].length(), in.readAllBytes().length);
                }
            }
        }
    }

    @Test
    public void withoutVideoNothingIsSavedAnd3DOnlyShowsItsOverlay() {
        TestHost.joinWifi("Drone-1234");
        try (ActivityController<MainFHActivity> flight = TestHost.startFlight(false)) {
            flight.get().findViewById(R.id.ivFloatTakepic).performClick();
            TestHost.runFor(500);
            assertEquals(flight.get().getString(R.string.connect_not_ready), ShadowToast.getTextOfLatestToast());
            // listFiles gives null for a missing folder, so this proves the snapshot folder was
            // never created.
            assertNull(folder("phone_snapshot").listFiles());
            flight.get().findViewById(R.id.ivFloat3D).performClick();
            assertEquals(View.VISIBLE, flight.get().findViewById(R.id.fake_3d).getVisibility());
            // A 3D tap without video shows fake_3d but never splits the renderer; a second tap
            // hides it again.
            assertFalse(GlThread.isSplit(GlThread.draw(flight.get())));
            flight.get().findViewById(R.id.ivFloat3D).performClick();
            assertEquals(View.GONE, flight.get().findViewById(R.id.fake_3d).getVisibility());
        }
        // Opened with no intent and nothing saved, the file list must be empty.
        ListView list = Robolectric.buildActivity(FileFromPickActivity.class).setup().get().findViewById(R.id.file_list);
        assertEquals(0, list.getAdapter().getCount());
    }
}
