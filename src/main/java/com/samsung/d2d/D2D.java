package com.samsung.d2d;

import android.content.Context;

import com.samsung.android.sdk.SsdkInterface;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.d2d.db.TrustFolderManager;

/**
 * Entry point used to initialize the package. It sets up DBManager first, then points
 * TrustFolderManager at the app's files directory.
 */
public class D2D implements SsdkInterface {
	
    private static final int VERSION_LEVEL = 16;
    private static final String VERSION = "0.0.1";
	
	@Override
	public void initialize(Context context) throws SsdkUnsupportedException {
		DBManager.initialize(context);
		TrustFolderManager.getInstance().initialize(context.getFilesDir().getPath());
	}

	@Override
	public boolean isFeatureEnabled(int feature) {
		// No feature is reported as enabled, whatever value is passed.
		return false;
	}

	@Override
	public int getVersionCode() {
		return VERSION_LEVEL;
	}

	@Override
	public String getVersionName() {
		return VERSION;
	}
	
	/**
	 * Each FLAG_ value is a single distinct bit, so several can be OR-ed into one int and tested
	 * with a mask.
	 */
	public static final int FLAG_NONE = 0x0; // 0000 0000 0000 0000
	public static final int FLAG_SUCCEED = 0x1; // 0000 0000 0000 0001
	public static final int FLAG_FAILED = 0x2; // 0000 0000 0000 0010
	public static final int FLAG_CONNECT = 0x4; // 0000 0000 0000 0100
	public static final int FLAG_SYNC_FILES = 0x8; // 0000 0000 0000 1000
	public static final int FLAG_SHARE_FOLDER = 0x10; // 0000 0000 0001 0000
	public static final int FLAG_INVITE_TRUST = 0x20; // 0000 0000 0010 0000
	public static final int FLAG_SYNC_LAST_TIME = 0x40; // 0000 0000 0100 0000
	public static final int FLAG_INVALID_VERSION = 0x80; // 0000 0000 1000 0000

	public static final int FLAG_SOCKET_IO_EXCEPTION = 0x100; // 0000 0001 0000 0000
	public static final int FLAG_TRUST_OFF = 0x200; // 0000 0010 0000 0000
	public static final int FLAG_SYSTEM_BUSY = 0x400; // 0000 0100 0000 0000
	public static final int FLAG_NOT_ENOUGH_SPACE = 0x800; // 0000 1000 0000 0000
	public static final int FLAG_STOP_SERVICE = 0x1000; // 0001 0000 0000 0000
	public static final int FLAG_BATTERY = 0x2000; // 0010 0000 0000 0000

	/**
	 * RETURN_ codes are plain byte values numbered from 1, so 0 is not a valid code.
	 */
	public static final byte RETURN_NO = 1;
	public static final byte RETURN_OK = 2;
	public static final byte RETURN_NO_BUSY = 3;
	public static final byte RETURN_NO_SPACE = 4;
	public static final byte RETURN_NO_LOST_TRUST = 5;
	public static final byte RETURN_NO_LOW_VERSION = 6;
	public static final byte RETURN_NO_HIGH_VERSION = 7;
}
