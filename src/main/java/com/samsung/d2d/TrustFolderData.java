/*
 * Plain holder of one trust folder's source and destination paths, peer MAC address and name,
 * trust UUID and trust mode, all set by the constructor; D2DClient hands it to onLostTrust.
 */
package com.samsung.d2d;

public class TrustFolderData {
	public String srcPath;
	public String dstPath;
	public String macAddress;
	public String displayName;
	public String trustUUID;
	public int trustMode;

	public TrustFolderData( String srcPath, String dstPath, String macAddress, String displayName, 
							String trustUUID, int trustMode ) {
		super();

		this.srcPath = srcPath;
		this.dstPath = dstPath;
		this.macAddress = macAddress;
		this.displayName = displayName;
		this.trustUUID = trustUUID;
		this.trustMode = trustMode;
	}
}
