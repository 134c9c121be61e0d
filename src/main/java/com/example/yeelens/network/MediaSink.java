package com.example.yeelens.network;

/**
 * Receives the stream's frames and sound from StreamDispatcher's worker thread. The arrays are
 * pooled: a sink copies what it keeps.
 */
public interface MediaSink {
	void OnImageData(byte[] data, int width, int height, int format, int length);

	void OnAudioData(byte[] data, int length, int format);
}
