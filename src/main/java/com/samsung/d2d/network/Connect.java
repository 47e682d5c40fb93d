/*
 * Abstract transport that reports discovered devices and trust changes through a ConnectListener;
 * start() succeeds only when isSupportedOnDevice does, and subclasses call it before starting
 * their own servers.
 */
package com.samsung.d2d.network;

import com.samsung.d2d.DeviceInformation;
import com.samsung.d2d.TrustFolderData;
import com.samsung.d2d.util.Log;

public abstract class Connect extends Log {

	public interface ConnectListener {
		abstract void onUpdateConnectableDeviceInformation(
				DeviceInformation data, boolean used);

		abstract void onUpdateTrustedDeviceInformation(DeviceInformation data,
				boolean used);

		abstract void onUpdateRemoveTrust(TrustFolderData data);
	};

	public static final int CONNECT_BROADCAST = 0;
	public static final int CONNECT_WIFI_DIRECT = 1;
	public static final int CONNECT_BLUETOOTH = 2;

	/**
	 * BroadcastConnect hands the current value to its server at start, so a listener set later
	 * does not reach that server.
	 */
	protected ConnectListener mListener = null;

	public void setConnectListener(ConnectListener listener) {
		mListener = listener;
	}

	protected abstract boolean isSupportedOnDevice();

	public abstract boolean start(int port);

	public boolean start() {
		return isSupportedOnDevice();
	}

	public abstract void stop();

	public abstract void searchConnectableDevices(int port, String path,
			int mode);
}
