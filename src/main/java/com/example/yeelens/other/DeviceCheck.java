package com.example.yeelens.other;

import android.os.Environment;

public final class DeviceCheck {
	/** True when external storage is mounted for writing. */
	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
