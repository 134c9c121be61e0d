package com.example.yeelens.network;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The link to the device, found at the Wi-Fi gateway. On STREAM_PORT every message, both ways,
 * is a big-endian int type (or command), an int length and that many bytes. The device sends
 * MSG_VIDEO (int width, int height, then a planar YUV 4:2:0 frame) and MSG_AUDIO (8000 Hz mono
 * 16-bit PCM); the app sends its commands, which the device does not answer.
 */
public final class DeviceUtils {
	public static final int STREAM_PORT = 7060;
	/** Port of the commands that get an answer, one request per connection (RtDeviceCmdUtils). */
	public static final int CMD_PORT = 7061;
	public static final int MSG_VIDEO = 1;
	public static final int MSG_AUDIO = 2;
	public static final int UCMD_REV_REQ = 20030;
	private static final int CONNECT_TIMEOUT = 2000;
	/** A connection that brings nothing for this long is taken as lost. */
	private static final int READ_TIMEOUT = 3000;
	/** The largest message read: a 1440x1080 frame, as large as the renderers' buffers. */
	private static final int MAX_MESSAGE = 2332800;
	private static final String TAG = "DeviceUtils";

	/** The open connection's id, 0 while none is open. */
	public static volatile int deviceId;
	private static int lastId;
	private static Socket socket;
	private static final LinkedBlockingQueue<byte[]> commands = new LinkedBlockingQueue<byte[]>();
	private static StreamDispatcher dispatcher;
	private static YuvRenderer renderer;

	private static final Object recordLock = new Object();
	private static File recordFile;
	private static MediaCodec encoder;
	private static MediaMuxer muxer;
	private static int track = -1;
	private static long recordStart;
	private static final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

	/** The Wi-Fi gateway as a dotted address, or null when there is none. */
	public static String getDeviceHost(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifiManager.getDhcpInfo();
		if (dhcp == null || dhcp.gateway == 0) {
			return null;
		}
		int g = dhcp.gateway;
		return (g & 0xFF) + "." + ((g >> 8) & 0xFF) + "." + ((g >> 16) & 0xFF) + "." + ((g >>> 24) & 0xFF);
	}

	/**
	 * Connects to the device and hands its stream to the sink until the connection ends or
	 * disconnect() is called. Returns at once when there is no device or the calling thread is
	 * interrupted, so that a disconnect() after interrupting the caller always ends the link.
	 */
	public static void connect(Context context, YuvRenderer yuvRenderer, MediaSink sink) {
		renderer = yuvRenderer;
		String host = getDeviceHost(context);
		if (host == null) {
			return;
		}
		Socket s = new Socket();
		int id;
		synchronized (DeviceUtils.class) {
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			if (dispatcher == null) {
				dispatcher = new StreamDispatcher();
			}
			socket = s;
			id = ++lastId;
		}
		try {
			s.connect(new InetSocketAddress(host, STREAM_PORT), CONNECT_TIMEOUT);
			s.setSoTimeout(READ_TIMEOUT);
			commands.clear();
			deviceId = id;
			startWriter(s, id);
			dispatcher.start(sink);
			try {
				read(new DataInputStream(new BufferedInputStream(s.getInputStream())));
			} finally {
				dispatcher.stop();
			}
		} catch (IOException e) {
			Log.d(TAG, "connection to " + host + " ended: " + e);
		} finally {
			close(s, id);
		}
	}

	/** Ends the connection that connect() is serving. */
	public static void disconnect() {
		synchronized (DeviceUtils.class) {
			if (socket != null) {
				close(socket, deviceId);
			}
		}
	}

	private static synchronized void close(Socket s, int id) {
		try {
			s.close();
		} catch (IOException e) {
			Log.d(TAG, "close: " + e);
		}
		if (deviceId == id) {
			deviceId = 0;
		}
	}

	private static void read(DataInputStream in) throws IOException {
		byte[] buffer = new byte[MAX_MESSAGE];
		while (true) {
			int type = in.readInt();
			int length = in.readInt();
			if (length < 0 || length > buffer.length || (type == MSG_VIDEO && length < 8)) {
				throw new IOException("bad length " + length);
			}
			if (type == MSG_VIDEO) {
				int width = in.readInt();
				int height = in.readInt();
				in.readFully(buffer, 0, length - 8);
				dispatcher.queueImage(buffer, width, height, ImageFormat.YUV_420_888);
			} else {
				in.readFully(buffer, 0, length);
				if (type == MSG_AUDIO) {
					dispatcher.queueAudio(buffer, length, AudioFormat.ENCODING_PCM_16BIT);
				}
			}
		}
	}

	private static void startWriter(final Socket s, final int id) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
					while (deviceId == id) {
						byte[] message = commands.poll(200, TimeUnit.MILLISECONDS);
						if (message != null) {
							out.write(message);
							out.flush();
						}
					}
				} catch (Exception e) {
					close(s, id);
				}
			}
		}, "device-writer").start();
	}

	/**
	 * Hands a command to the connected device without waiting for the network: the connection's
	 * writer thread sends it. Returns -1 when id is not the open connection. The device does not
	 * answer, so timeoutMs has nothing to bound.
	 */
	public static int sendCommand(int id, int cmd, int timeoutMs, byte[] buf, int len) {
		byte[] data = Arrays.copyOf(buf, len);
		if (id == 0 || id != deviceId) {
			return -1;
		}
		commands.offer(ByteBuffer.allocate(8 + data.length).putInt(cmd).putInt(data.length).put(data).array());
		return 0;
	}

	public static void sendRev(byte rev) {
		sendCommand(deviceId, UCMD_REV_REQ, 100, new byte[]{rev}, 1);
	}

	/** Saves the frame being shown as <external storage>/dir/name.jpg. */
	public static void saveImg(String dir, String name) {
		if (renderer != null) {
			renderer.saveFrameAsync("/" + dir + "/", name, ".jpg");
		}
	}

	public static void set3Dmode(boolean split) {
		if (renderer != null) {
			renderer.setSplitMode(split);
		}
	}

	/** Records the frames that follow into <external storage>/dir/name.mp4. */
	public static void startSaveMp4Video(String dir, String name) {
		File folder = new File(Environment.getExternalStorageDirectory(), dir);
		folder.mkdirs();
		synchronized (recordLock) {
			recordFile = new File(folder, name + ".mp4");
		}
	}

	/** Feeds one streamed frame to the recording, if one is running. */
	public static void recordFrame(byte[] data, int width, int height) {
		synchronized (recordLock) {
			if (recordFile == null) {
				return;
			}
			try {
				if (encoder == null) {
					openEncoder(width, height);
				}
				int size = width * height * 3 / 2;
				int index = encoder.dequeueInputBuffer(10000);
				if (index >= 0) {
					ByteBuffer input = encoder.getInputBuffer(index);
					input.clear();
					input.put(data, 0, size);
					encoder.queueInputBuffer(index, 0, size, (System.nanoTime() - recordStart) / 1000, 0);
				}
				drain(false);
			} catch (Exception e) {
				Log.e(TAG, "recording failed", e);
				stopSaveMp4Video();
			}
		}
	}

	private static void openEncoder(int width, int height) throws IOException {
		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
		format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, 20);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
		encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		encoder.start();
		muxer = new MediaMuxer(recordFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		track = -1;
		recordStart = System.nanoTime();
	}

	/** Moves the encoder's output into the muxer; at the end, until the end of stream comes out. */
	private static void drain(boolean end) {
		int waits = 0;
		while (true) {
			int index = encoder.dequeueOutputBuffer(info, end ? 10000 : 0);
			if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				track = muxer.addTrack(encoder.getOutputFormat());
				muxer.start();
			} else if (index >= 0) {
				if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
					muxer.writeSampleData(track, encoder.getOutputBuffer(index), info);
				}
				encoder.releaseOutputBuffer(index, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					return;
				}
			} else if (index == MediaCodec.INFO_TRY_AGAIN_LATER && (!end || ++waits > 50)) {
				return;
			}
		}
	}

	/** Ends the recording and completes its file. */
	public static void stopSaveMp4Video() {
		synchronized (recordLock) {
			if (encoder != null) {
				try {
					int index = encoder.dequeueInputBuffer(10000);
					if (index >= 0) {
						encoder.queueInputBuffer(index, 0, 0, (System.nanoTime() - recordStart) / 1000,
								MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					}
					drain(true);
				} catch (Exception e) {
					Log.e(TAG, "ending the recording failed", e);
				} finally {
					encoder.stop();
					encoder.release();
					if (track >= 0) {
						muxer.stop();
					}
					muxer.release();
					encoder = null;
					muxer = null;
				}
			}
			recordFile = null;
		}
	}
}
