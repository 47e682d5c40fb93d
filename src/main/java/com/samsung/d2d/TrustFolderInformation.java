/*
 * Serializable per-folder trust state kept in DeviceInformation.trustFolderInfoList: a UUID,
 * source and destination paths, the last sync ID for each side, and a trust mode of 1, 2 or 3. The
 * no-argument constructor gives both sync IDs -1 and the mode both-way, which DBSerializerXML also
 * uses when a type attribute is missing.
 */
package com.samsung.d2d;

import java.io.Serializable;

public class TrustFolderInformation implements Serializable {
	public static final int TRUST_TYPE_SUBSCRIPTION = 1;
	public static final int TRUST_TYPE_PUBLICATION = 2;
	public static final int TRUST_TYPE_BOTH_WAY = 3;
	
	private static final long serialVersionUID = 4639466580277586463L;
	
	public String trustUUID = null;
	/**
	 * -1 is the starting value before a sync ID is set; DBSerializerXML stores both IDs as decimal
	 * strings.
	 */
	public int srcLastSyncId = -1;
	public int dstLastSyncId = -1;
	public int trustMode = TRUST_TYPE_BOTH_WAY;
	public String srcPath = null;
	public String dstPath = null;

	public TrustFolderInformation() {}

	public TrustFolderInformation( String trustUUID, int srcLastSyncId, int dstLastSyncId, int trustMode,
								   String srcPath, String dstPath ) {
		super();
		
		this.trustUUID = trustUUID;
		this.srcLastSyncId = srcLastSyncId;
		this.dstLastSyncId = dstLastSyncId;
		this.trustMode = trustMode;
		this.srcPath = srcPath;
		this.dstPath = dstPath;
	}
}
