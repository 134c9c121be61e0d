/*
 * Steers the direction stick from phone tilt, spoken words and a drawn path, and checks the frames
 * the drone process receives. A separate test checks how the recognizer maps words to commands.
 * Each flight test must call openPanel first. It registers an accelerometer and grants microphone
 * permission, then starts the drone process and the flight screen, and waits for the centred frame
 * with the light bit. The word-matching test skips all of this and builds the recognizer on its
 * own, so close stops only what openPanel started.
 */
package com.jaldano.sdrone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jaldano.sdrone.R;
import com.jaldano.sdrone.TestHost;
import com.jaldano.sdrone.utils.CommandListener;
import com.jaldano.sdrone.utils.ControlUtil;
import com.jaldano.sdrone.utils.RecognizerUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GyroVoicePathTest {
    private static final int LIGHT = ControlUtil.BYTE5_LIGHT;
    private TestHost.Drone drone;
    private ActivityController<MainFHActivity> flight;
    private SensorManager sensors;
    /**
     * Kept so that tilt can send readings from the same accelerometer the screen registered with.
     */
    private Sensor accelerometer;

    private void openPanel() throws Exception {
        TestHost.joinWifi("Drone-1234");
        // the host's part: a phone with an accelerometer and the microphone allowed
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // Granted before the flight screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        drone = new TestHost.Drone();
        flight = TestHost.startFlight(true);
        flight.get().findViewById(R.id.ivFloatOpen).performClick();
        drone.assertFrame(128, 128, 0, 128, LIGHT);
    }

    @After
    public void close() throws Exception {
        // drone is still null when openPanel was not called, as in the word-matching test.
        if (drone != null) {
            flight.close();
            drone.close();
        }
    }

    /**
     * Sends one accelerometer reading with x and y as given and z fixed at 8.
     */
    private void tilt(float x, float y) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, y, 8f}).build());
    }

    @Test
    public void tiltSteersTheDirectionStick() throws Exception {
        openPanel();
        View direction = flight.get().findViewById(R.id.iv_control_four_directions);
        flight.get().findViewById(R.id.ivFloatGyro).performClick();
        // right side down by half of gravity: 191 of 255 across the stick's 89..166
        tilt(0f, SensorManager.GRAVITY_EARTH / 2);
        // 191/255 of the 77 steps from 89 to 166, added to 89, gives about 147.
        drone.assertFrame(147, 128, 0, 128, LIGHT);
        // top edge away: forward
        tilt(-SensorManager.GRAVITY_EARTH, 0f);
        // A reading of minus full gravity on x moves the up byte to 166 and leaves across at 128.
        drone.assertFrame(128, 166, 0, 128, LIGHT);
        // a small tilt stays level, and the finger cannot take over
        tilt(-0.7f, 0.7f);
        // 0.7 on both axes is too small to move the stick, and this corner touch is ignored while
        // tilt steers.
        TestHost.touch(direction, MotionEvent.ACTION_DOWN, 0f, 0f);
        drone.assertFrame(128, 128, 0, 128, LIGHT);
        tilt(0f, SensorManager.GRAVITY_EARTH);
        drone.assertFrame(166, 128, 0, 128, LIGHT);
        // Turning tilt off recentres the stick, and the later full tilt changes nothing.
        flight.get().findViewById(R.id.ivFloatGyro).performClick();
        drone.assertFrame(128, 128, 0, 128, LIGHT);
        tilt(0f, SensorManager.GRAVITY_EARTH);
        TestHost.runFor(300);
        drone.assertFrame(128, 128, 0, 128, LIGHT);
    }

    @Test
    public void spokenWordsFlyTheDrone() throws Exception {
        openPanel();
        flight.get().findViewById(R.id.ivFloatVoice).performClick();
        TextView tip = flight.get().findViewById(R.id.RecognizeText);
        assertEquals(flight.get().getString(R.string.ic_voice_tips), tip.getText().toString());
        say("left");
        // Saying left moves across to 102 before the stick returns.
        drone.assertFrame(102, 128, 0, 128, LIGHT);
        // the stick goes back after 700 ms
        drone.assertFrame(128, 128, 0, 128, LIGHT);
        say("take off");
        drone.assertFlag(LIGHT | ControlUtil.BYTE5_FLY_UP);
        // After 4.5 s with no new words, the tip text is empty.
        TestHost.runFor(4500);
        assertEquals("", tip.getText().toString());
        flight.get().findViewById(R.id.ivFloatVoice).performClick();
        assertEquals(View.GONE, tip.getVisibility());
    }

    private static void say(String words) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(words)));
        // Feeds the words as results to the most recently created SpeechRecognizer, so a
        // recognizer must already be started.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    @Test
    public void theMarkerFollowsTheDrawnPath() throws Exception {
        openPanel();
        flight.get().findViewById(R.id.ivFloatGyro).performClick();
        flight.get().findViewById(R.id.ivFloatPath).performClick();
        // Path mode turns tilt off, shows the drawing view and hides the direction stick.
        assertFalse("path turns the gyro off", flight.get().findViewById(R.id.ivFloatGyro).isSelected());
        View draw = flight.get().findViewById(R.id.draw);
        assertEquals(View.VISIBLE, draw.getVisibility());
        assertEquals(View.INVISIBLE, flight.get().findViewById(R.id.iv_control_four_directions).getVisibility());
        // drawn upwards, then to the right: the frames follow the marker, scaled by speed 30
        TestHost.touch(draw, MotionEvent.ACTION_DOWN, 0.1f, 0.9f);
        // The stroke runs from near the bottom-left straight up, then right to near the top-right.
        TestHost.touch(draw, MotionEvent.ACTION_MOVE, 0.1f, 0.2f);
        TestHost.touch(draw, MotionEvent.ACTION_MOVE, 0.9f, 0.2f);
        TestHost.touch(draw, MotionEvent.ACTION_UP, 0.9f, 0.2f);
        // The upward leg gives up at 166 with across one below centre. The rightward leg gives
        // across at 165 with up back at 128.
        drone.assertFrame(127, 166, 0, 128, LIGHT);
        drone.assertFrame(165, 128, 0, 128, LIGHT);
        // at the end of the path the frames fall back to the hidden, centred stick
        drone.assertFrame(128, 128, 0, 128, LIGHT);
    }

    @Test
    public void wordsAreMatchedToCommands() {
        List<String> heard = new ArrayList<>();
        RecognizerUtil recognizer = new RecognizerUtil(RuntimeEnvironment.getApplication());
        // Each callback records a short form of what it matched, so the mapping and its order are
        // compared in one list.
        recognizer.setCommandListener(new CommandListener() {
            public void flyTo(int direction, String message) {
                heard.add(direction + " " + message);
            }

            public void flyUp(String message) {
                heard.add("up " + message);
            }

            public void flyDown(String message) {
                heard.add("down " + message);
            }

            public void onMessage(String message) {
                heard.add("? " + message);
            }
        });
        recognizer.startRecognize();
        // Matching ignores case and finds the word inside a phrase. Left, right, forward and back
        // give directions 0 to 3, take off and land use their own callbacks, and anything else
        // goes to onMessage.
        for (String words : new String[]{"Turn LEFT", "right", "go forward", "back", "take off", "land now", "hello"}) {
            say(words);
        }
        assertEquals(List.of("0 Turn LEFT", "1 right", "2 go forward", "3 back", "up take off", "down land now", "? hello"), heard);
    }
}
