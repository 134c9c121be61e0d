/*
 * Checks YuvRenderer under Robolectric: snapshots and bursts saved as image files with an EventBus
 * notice and a media-scan broadcast, and the refusal of bad names and unmounted storage. It also
 * checks that each renderer keeps its own frames, the zoom and pan matrix, and FileTime's hour.
 * Every test starts with storage mounted, this class registered on the default EventBus and a
 * renderer already showing a small grey frame.
 */
package com.example.yeelens.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Environment;

import com.example.yeelens.event.MyEvent;
import com.jaldano.sdrone.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class RendererSavesTest {
    /**
     * onEvent may run on the thread that posts the event while the test thread reads the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private YuvRenderer renderer;

    public void onEvent(MyEvent event) {
        events.add(event.get_event());
    }

    @Before
    public void showAFrame() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EventBus.getDefault().register(this);
        renderer = new YuvRenderer(0, RuntimeEnvironment.getApplication(), 0);
        // An 8x4 frame in 4:2:0 layout holds 32 luma bytes and 16 chroma bytes, 48 in all; 128
        // everywhere gives mid grey.
        byte[] frame = new byte[8 * 4 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        renderer.receiveFrame(frame, 8, 4);
        // Drawing once at 640x360 leaves the renderer with a shown frame to save.
        GlThread.draw(renderer);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    private static File external(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    private List<String> scanned() {
        List<String> files = new CopyOnWriteArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) {
                files.add(intent.getData().getPath());
            }
        }
        return files;
    }

    @Test
    public void snapshotAndBurstWriteJpegsAndPostTheScanNotice() throws Exception {
        renderer.saveSnapshot("last");
        File snapshot = external("AuviLink/LastBmp/last");
        // The save finishes off the test's thread, so this waits up to 3 s for its notice.
        assertTrue(TestHost.runUntil(() -> events.size() == 1, 3000));
        assertEquals("com.auvilink.short.success", events.get(0));
        assertEquals(8, ImageIO.read(snapshot).getWidth());
        assertTrue(scanned().contains(snapshot.getPath()));

        renderer.captureBurst(2);
        assertTrue(TestHost.runUntil(() -> !renderer.capturing, 3000));
        // Runs the looper for a further 100 ms so that work posted as the burst ended is done
        // before the files are counted.
        TestHost.runFor(100);
        File[] burst = external("drone").listFiles();
        assertEquals(2, burst.length);
        assertEquals(4, ImageIO.read(burst[0]).getHeight());
        // The burst's scan broadcast names the folder, not each file.
        assertTrue(scanned().contains(external("drone").getPath()));
    }

    @Test
    public void badNamesAndUnmountedStorageSaveNothing() {
        renderer.saveSnapshot("a/b");
        renderer.saveSnapshot("..");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        renderer.saveSnapshot("fine");
        renderer.captureBurst(1);
        // None of the four calls starts anything: a name with a separator or "..", and any save on
        // unmounted storage, are refused.
        assertFalse(renderer.capturing);
        TestHost.runFor(500);
        assertFalse(external("AuviLink").exists());
        assertFalse(external("drone").exists());
        assertEquals(List.of(), events);
    }

    @Test
    public void eachRendererShowsItsOwnFrames() {
        YuvRenderer[] renderers = {renderer, new YuvRenderer(0, RuntimeEnvironment.getApplication(), 0),
                new YuvRenderer(0, RuntimeEnvironment.getApplication(), 1)};
        int[] lumas = {50, 100, 200};
        for (int i = 0; i < renderers.length; i++) {
            byte[] frame = new byte[8 * 4 * 3 / 2];
            Arrays.fill(frame, (byte) lumas[i]);
            renderers[i].receiveFrame(frame, 8, 4);
        }
        for (int i = 0; i < renderers.length; i++) {
            // The byte 200 is stored as -56 and luma() masks it back to 200; each renderer must
            // show the value it was fed.
            assertEquals(lumas[i], GlThread.luma(GlThread.draw(renderers[i]), 0, 0));
        }
    }

    @Test
    public void zoomAndPanMoveThePicture() {
        // on the 640x360 surface: twice the size about a point 100 px right of the centre, then
        // 36 px down
        renderer.zoomAt(2f, new PointF(420, 180));
        renderer.pan(0, 36);
        renderer.onDrawFrame(null);
        float[] m = GlThread.matrix(renderer);
        // where the shader puts the frame's right edge and its top
        assertEquals(2f - 200f / 640, (m[0] + m[3]) / m[15], 1e-4f);
        assertEquals(2f - 72f / 360, (m[5] + m[7]) / m[15], 1e-4f);
    }

    @Test
    public void fileTimeReadsTheAfternoonAsTheAfternoon() {
        for (int hour : new int[]{0, 12, 15}) {
            Calendar calendar = Calendar.getInstance();
            // The fourth entry is the hour and the fifth the minute; 12 and 15 must come back
            // unchanged as hours of the day.
            calendar.setTimeInMillis(new FileTime(new int[]{2026, 3, 7, hour, 30, 0, 0}).toMillis());
            assertEquals(hour, calendar.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, calendar.get(Calendar.MINUTE));
        }
    }
}
