/*
 * Plays raw mono 16-bit PCM at 8000 Hz through a streaming AudioTrack. start() must come before
 * write(), which uses the track start() creates. stop() stops and releases that track only while
 * playing is set, so repeated calls do nothing.
 */
package com.example.yeelens.network;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public final class AudioPlayer {
    private boolean playing = false;

    private int sampleRate = 8000;
    private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private AudioTrack track = null;

    public AudioPlayer() {
        track = null;
    }

    public final int start() {
        //Get the minimum buffer size
        final int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);

        // The buffer is the minimum size AudioTrack reports for these settings, and MODE_STREAM
        // lets write() feed data in pieces.
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);

        // Start the playback stream
        track.play();
        playing = true;

        return 0;
    }

    public final int stop() {
        // Only stops a track that start() created and set playing, once.
        if (track != null && playing) {
            track.stop();
            track.release();
            playing = false;
        }
        return 0;
    }

    public final void write(byte[] buf, int size, int numSamples) {
        try {
            // Null or empty buffers are skipped, size is ignored, numSamples is passed as the byte
            // count, and any exception is swallowed.
            if (buf != null && buf.length!=0)
                track.write(buf, 0, numSamples);
        } catch (Exception e) {
        }
    }
}
