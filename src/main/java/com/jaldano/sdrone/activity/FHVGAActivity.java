/*
 * Subclasses supply onCreateBefore, onCreateChild and snapSucc, and onCreate builds the GL surface
 * and YuvRenderer between them. onStart launches a link thread that loops over
 * DeviceUtils.connect, and it starts a one-second tick on the main handler. onStop ends both.
 * Frames from the connection's sink go to the renderer and to any recording, and they raise the
 * counters that the tick reads and resets. The static callback is read only on the main thread, by
 * the tick and by the posted onLoadDone.
 */
package com.jaldano.sdrone.activity;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.yeelens.event.MyEvent;
import com.example.yeelens.network.AudioPlayer;
import com.example.yeelens.network.DeviceUtils;
import com.example.yeelens.network.MediaSink;
import com.example.yeelens.network.YuvRenderer;
import com.jaldano.sdrone.R;

import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;

/**
 * The live video under a child screen. While the screen is started it keeps connecting to the
 * device; it reports onLoading each second until frames come, onLoadDone at the first frame, and
 * onMessageCallback once a second with the frames of that second.
 */
public abstract class FHVGAActivity extends Activity {

	public interface OnChidCallBack {
		void onRecordStatusChange(boolean status);

		void onNoSdcard();

		void onLoadDone();

		void onLoading(String message);

		void onWifiScanning();

		void onMessageCallback(long bitrate, int volume, int fps, int resolution);
	}

	/**
	 * snapSucc runs only for a MyEvent whose name equals this string.
	 */
	private static final String SNAP_SUCCESS = "com.auvilink.short.success";
	private static final int RETRY_TIME = 1000;

	public static OnChidCallBack callback;
	public boolean isSaveVideo;
	public boolean is3Dmode;
	public byte mRevState;

	private GLSurfaceView surfaceView;
	private YuvRenderer renderer;
	private final AudioPlayer audioPlayer = new AudioPlayer();
	private ViewGroup root;
	private View noVideoView;
	private View loadView;
	private TextView loadText;
	private final Handler handler = new Handler();
	/**
	 * link keeps looping only while this field still points at its own thread, so clearing or
	 * replacing it ends the loop.
	 */
	private volatile Thread linkThread;
	/**
	 * False until the first frame of a connection. It is reset after each connect returns, so a
	 * reconnect reports onLoadDone again.
	 */
	private volatile boolean loaded;
	/**
	 * Written on the stream thread and taken with getAndSet(0) on the main thread, so each tick
	 * sees only that second's counts.
	 */
	private final AtomicInteger frames = new AtomicInteger();
	private final AtomicInteger bytes = new AtomicInteger();
	private int frameHeight;

	public abstract void onCreateBefore(Bundle savedInstanceState);

	public abstract void onCreateChild(Bundle savedInstanceState);

	public abstract void snapSucc();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView, so it cannot reach any view yet.
		onCreateBefore(savedInstanceState);
		setContentView(R.layout.activity_fhvga);
		root = findViewById(R.id.video_root);
		noVideoView = findViewById(R.id.no_video);
		loadView = findViewById(R.id.load_view);
		loadText = findViewById(R.id.load_text);
		renderer = new YuvRenderer(0, this, 0);
		surfaceView = findViewById(R.id.video_surface);
		// GLSurfaceView needs the GLES 2 context version set before setRenderer.
		surfaceView.setEGLContextClientVersion(2);
		surfaceView.setRenderer(renderer);
		// Registration lets onEventMainThread receive MyEvent. It is undone in onDestroy.
		EventBus.getDefault().register(this);
		onCreateChild(savedInstanceState);
	}

	/** Puts the child's layout over the live video, under the loading view. */
	public void addParentView(int layout) {
		View child = LayoutInflater.from(this).inflate(layout, root, false);
		// Inserting at loadView's index puts the child just below it in drawing order, so the
		// loading view stays on top.
		root.addView(child, root.indexOfChild(loadView));
	}

	public void setNoVideoBackground(boolean show) {
		noVideoView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void showLoadView(boolean show, String message) {
		loadView.setVisibility(show ? View.VISIBLE : View.GONE);
		loadText.setText(message);
	}

	public void onEventMainThread(MyEvent event) {
		if (SNAP_SUCCESS.equals(event.get_event())) {
			snapSucc();
		}
	}

	private final MediaSink sink = new MediaSink() {
		@Override
		public void OnImageData(byte[] data, int width, int height, int format, int length) {
			// Both calls get the pooled array that MediaSink describes, so each must take what it
			// needs before returning.
			renderer.receiveFrame(data, width, height);
			DeviceUtils.recordFrame(data, width, height);
			frames.incrementAndGet();
			// YUV 4:2:0 is 1.5 bytes per pixel: 640x480 counts 460800.
			bytes.addAndGet(width * height * 3 / 2);
			frameHeight = height;
			// Only the first frame of a connection posts onLoadDone, moved to the main thread
			// through handler.
			if (!loaded) {
				loaded = true;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onLoadDone();
						}
					}
				});
			}
		}

		@Override
		public void OnAudioData(byte[] data, int length, int format) {
			audioPlayer.write(data, length, length);
			bytes.addAndGet(length);
		}
	};

	/** Runs on its own thread from onStart until onStop takes linkThread away and interrupts it. */
	private final Runnable link = new Runnable() {
		@Override
		public void run() {
			// The player lives as long as the thread. finally stops it even when an interrupt ends
			// the loop.
			audioPlayer.start();
			try {
				while (linkThread == Thread.currentThread()) {
					// Blocks until the connection ends. It returns at once when there is no
					// gateway or the thread is already interrupted.
					DeviceUtils.connect(FHVGAActivity.this, renderer, sink);
					loaded = false;
					// After onStop's interrupt, sleep throws at once and the loop ends.
					Thread.sleep(RETRY_TIME);
				}
			} catch (InterruptedException e) {
				// onStop ended the link
			} finally {
				audioPlayer.stop();
			}
		}
	};

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (callback != null) {
				if (!loaded) {
					callback.onLoading(getString(R.string.loading));
				}
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// Bytes times 8 gives bits over the one-second period. For example, 57600 bytes
				// reports 460800.
				callback.onMessageCallback(bytes.getAndSet(0) * 8L, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
						frames.getAndSet(0), frameHeight);
			}
			// Re-posts itself each second until onStop removes it.
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// A fresh thread is needed on every start, because the previous loop stopped once
		// linkThread was cleared.
		linkThread = new Thread(link, "device-link");
		linkThread.start();
		handler.post(tick);
	}

	@Override
	protected void onResume() {
		super.onResume();
		surfaceView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		surfaceView.onPause();
	}

	@Override
	protected void onStop() {
		// Ends any recording while frames are still flowing, so its file is completed.
		if (isSaveVideo) {
			DeviceUtils.stopSaveMp4Video();
			isSaveVideo = false;
		}
		Thread stopped = linkThread;
		// Order matters. Clearing stops the loop, the interrupt makes connect return or sleep
		// throw, and disconnect closes a socket connect already opened; connect checks the
		// interrupt under the lock disconnect takes.
		linkThread = null;
		stopped.interrupt();
		DeviceUtils.disconnect();
		// onStart posts the tick again.
		handler.removeCallbacks(tick);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
