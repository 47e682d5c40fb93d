/*
 * Serializable record of a paired device: its MAC address, IP, display name, a type code, and a
 * map of its trust folders. The no-argument constructor leaves every string null, the type mobile
 * and the map empty.
 */
package com.samsung.d2d;

import java.io.Serializable;
import java.util.HashMap;

public class DeviceInformation implements Serializable {
	public static final int DEVICE_TYPE_MOBILE = 0;
	public static final int DEVICE_TYPE_PC = 1;
	public static final int DEVICE_TYPE_TABLET = 2;

	private static final long serialVersionUID = -1705553103678821800L;

	public String macAddress = null;
	public String ip = null;
	public String displayName = null;
	public int type = DEVICE_TYPE_MOBILE;

	/**
	 * DBSerializerXML fills this map keyed by trustUUID; it starts empty rather than null.
	 */
	public HashMap<String, TrustFolderInformation> trustFolderInfoList = new HashMap<String, TrustFolderInformation>();

	public DeviceInformation() {}

	public DeviceInformation( String macAddress, String displayName, String ip ) {
		super();

		this.macAddress = macAddress;
		this.displayName = displayName;
		this.ip = ip;
	}
}
