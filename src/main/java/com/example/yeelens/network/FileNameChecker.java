package com.example.yeelens.network;

import java.util.Arrays;

public final class FileNameChecker {
	private static final String RESERVED = "/\\:*?\"<>|\0";

	/**
	 * Hands a command to the connected device without waiting for the network: the connection's
	 * writer thread sends it, or drops it once timeoutMs have passed. Returns -1 when deviceId is
	 * not the open connection.
	 */
	public static int send(int deviceId, int cmd, int timeoutMs, byte[] buf, int len) {
		return DeviceUtils.queueCommand(deviceId, cmd, timeoutMs, Arrays.copyOf(buf, len));
	}

	/** Gives the name back when it can name a file, else null. */
	public static String check(String name) {
		if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) {
			return null;
		}
		for (int i = 0; i < name.length(); i++) {
			if (RESERVED.indexOf(name.charAt(i)) >= 0) {
				return null;
			}
		}
		return name;
	}
}
