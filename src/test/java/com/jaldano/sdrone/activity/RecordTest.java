/*
 * Checks video recording through a pass-through AVC encoder. With this encoder each recorded frame
 * adds exactly one raw frame's bytes to the file. A tap starts recording and shows the timer, and
 * a second tap within a second is ignored. A later tap stops recording, and leaving the screen
 * also stops it with a success toast. Each file must stop growing once recording ends. Without
 * video, a tap records nothing and the folder is not created.
 */
package com.jaldano.sdrone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.os.Environment;
import android.view.View;

import com.jaldano.sdrone.R;
import com.jaldano.sdrone.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * Size of one 640x360 I420 frame: 230400 Y bytes plus two quarter-size chroma planes of 57600
     * bytes, 345600 in total.
     */
    private static final int FRAME = 640 * 360 * 3 / 2;
    private final File records = new File(Environment.getExternalStorageDirectory(), "RuntopUFO/phone_record");

    /**
     * Runs before each test, so both tests see the encoder and the joined Wi-Fi.
     */
    @Before
    public void passThroughEncoder() {
        // the host's part: an encoder that hands each frame on as it is
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> out.put(in)));
        TestHost.joinWifi("Drone-1234");
    }

    /**
     * Names are timestamps, so sorting by name puts the oldest recording first; callers use this
     * only after a recording has made the folder.
     */
    private File[] recordings() {
        File[] files = records.listFiles();
        Arrays.sort(files);
        return files;
    }

    @Test
    public void recordingWritesTheStreamUntilStoppedOrTheScreenIsLeft() throws Exception {
        try (TestHost.Drone drone = new TestHost.Drone()) {
            ActivityController<MainFHActivity> flight = TestHost.startFlight(true);
            View record = flight.get().findViewById(R.id.ivFloatRecored);
            View timer = flight.get().findViewById(R.id.tvRecoredTime);
            try {
                // clear of a tap that another test made less than a second ago
                TestHost.runFor(1000);
                record.performClick();
                // a second tap within a second is ignored
                record.performClick();
                // Still true after two taps, so the second tap did not toggle recording off.
                assertTrue(flight.get().isSaveVideo);
                assertEquals(View.VISIBLE, timer.getVisibility());
                TestHost.runFor(1500);
                flight.get().findViewById(R.id.ivFloat3D).performClick();
                // In 3D the second timer, tvRecoredTime2, is shown while recording.
                assertEquals(View.VISIBLE, flight.get().findViewById(R.id.tvRecoredTime2).getVisibility());
                record.performClick();
                assertFalse(flight.get().isSaveVideo);
                assertEquals(View.INVISIBLE, timer.getVisibility());
                File first = recordings()[0];
                assertTrue(first.getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.mp4"));
                long length = first.length();
                // With the pass-through encoder the length is a whole number of frames; about 1.5
                // s of recording must give at least 10.
                assertTrue("frames " + length / FRAME, length >= 10L * FRAME && length % FRAME == 0);
                // Waiting 1.1 s shows the file stopped growing, and it also clears the one-second
                // tap guard before the next tap.
                TestHost.runFor(1100);
                assertEquals(length, first.length());

                record.performClick();
                TestHost.runFor(1000);
                // Leaving the screen must end the recording with the success toast, without a stop
                // tap.
                flight.pause().stop();
                assertEquals(flight.get().getString(R.string.record_success), ShadowToast.getTextOfLatestToast());
                assertFalse(flight.get().isSaveVideo);
                // The last name in sorted order is the newest file, this second recording.
                File second = recordings()[recordings().length - 1];
                long secondLength = second.length();
                assertTrue(secondLength >= 5L * FRAME);
                TestHost.runFor(500);
                assertEquals(secondLength, second.length());
            } finally {
                flight.close();
            }
        }
    }

    @Test
    public void withoutVideoNothingIsRecorded() {
        try (ActivityController<MainFHActivity> flight = TestHost.startFlight(false)) {
            flight.get().findViewById(R.id.ivFloatRecored).performClick();
            assertFalse(flight.get().isSaveVideo);
            // The folder not existing shows that recording never started.
            assertFalse(records.exists());
        }
    }
}
