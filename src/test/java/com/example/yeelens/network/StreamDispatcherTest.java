/*
 * Exercises StreamDispatcher with a sink that records each delivered image or audio packet as
 * text. queueImage returns 1 when it accepts a frame and 0 when it refuses one, and queueAudio
 * returns 0 on refusal. start(sink) begins delivery and stop() ends it.
 */
package com.example.yeelens.network;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StreamDispatcherTest {
    private final List<String> got = new CopyOnWriteArrayList<>();
    private final MediaSink sink = new MediaSink() {
        @Override
        public void OnImageData(byte[] data, int width, int height, int format, int length) {
            got.add("image " + width + "x" + height + " " + data[0]);
        }

        @Override
        public void OnAudioData(byte[] data, int length, int format) {
            got.add("audio " + length + " " + data[0]);
        }
    };

    /**
     * Polls every 10 ms for up to about 2 s and returns quietly; the assertion that follows
     * catches any shortfall.
     */
    private void waitFor(int count) throws InterruptedException {
        for (int i = 0; i < 200 && got.size() < count; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void imagesBeyondSixWaitingAreDroppedAndPacketsKeepTheirOrder() throws Exception {
        StreamDispatcher dispatcher = new StreamDispatcher();
        byte[] frame = new byte[4 * 2 * 3 / 2];
        for (int i = 0; i < 8; i++) {
            frame[0] = (byte) i;
            // The first six frames are accepted and the seventh and eighth are dropped.
            assertEquals(i < 6 ? 1 : 0, dispatcher.queueImage(frame, 4, 2, 0));
        }
        dispatcher.queueAudio(new byte[]{9, 9}, 2, 0);
        dispatcher.start(sink);
        // Nothing is expected here, so this always waits the full 2 s, giving any stray deliveries
        // time to show.
        waitFor(6);
        dispatcher.stop();
        // start() drains what waited before it: nothing queued earlier reaches the sink
        assertEquals(List.of(), got);

        // The same array is reused, so the expected 0, 1, 2 depend on each frame being taken as it
        // was when queued.
        dispatcher.start(sink);
        for (int i = 0; i < 3; i++) {
            frame[0] = (byte) i;
            dispatcher.queueImage(frame, 4, 2, 0);
        }
        dispatcher.queueAudio(new byte[]{7, 1, 2}, 3, 0);
        waitFor(4);
        dispatcher.stop();
        assertEquals(List.of("image 4x2 0", "image 4x2 1", "image 4x2 2", "audio 3 7"), got);
    }

    @Test
    public void framesThatDoNotFitAreRejectedAndSlotsComeBack() throws Exception {
        StreamDispatcher dispatcher = new StreamDispatcher();
        // larger than a slot (1280x720), shorter than its size says, or negative: rejected
        assertEquals(0, dispatcher.queueImage(new byte[1920 * 1080 * 3 / 2], 1920, 1080, 0));
        assertEquals(0, dispatcher.queueImage(new byte[10], 4, 4, 0));
        assertEquals(0, dispatcher.queueImage(new byte[10], -4, 2, 0));
        assertEquals(0, dispatcher.queueAudio(new byte[2048], 2048, 0));
        dispatcher.start(sink);
        // twenty images one after another: every slot is handed back after its dispatch
        byte[] frame = new byte[1280 * 720 * 3 / 2];
        for (int i = 0; i < 20; i++) {
            // Waiting for the i earlier deliveries keeps one frame in flight, so twenty accepts
            // past a queue of six show that each slot is handed back.
            waitFor(i);
            assertEquals(1, dispatcher.queueImage(frame, 1280, 720, 0));
        }
        waitFor(20);
        dispatcher.stop();
        assertEquals(20, got.size());
    }
}
