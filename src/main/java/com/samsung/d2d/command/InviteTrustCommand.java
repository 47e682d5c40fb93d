/*
 * Negotiates a shared-folder trust between two devices in one request/ack exchange. The
 * requester's send creates a fresh UUID, collects its existing trust UUIDs for sourceFolderPath
 * with the target MAC, and sends key, UUID, path, mode and that list. The responder's receive
 * reads these and deletes its own trusts with that MAC and path that are missing from the list.
 * Its sendAck answers OK and stores the trust only when both paths are set and the keys match. The
 * requester's receiveAck then stores the trust too.
 */
package com.samsung.d2d.command;

import com.samsung.d2d.D2D;
import com.samsung.d2d.DBManager;
import com.samsung.d2d.DeviceInformation;
import com.samsung.d2d.TrustFolderData;
import com.samsung.d2d.TrustFolderInformation;
import com.samsung.d2d.util.Logger;

import java.io.IOException;
import java.util.ArrayList;

// 이벤트 order
// 1. Trust 요청 , client >> server
// 2. Trust 요청, client << server
// 3. Trust 결과, trust insert 


public class InviteTrustCommand extends Command {
	private static final String CLASS_NAME = "InviteTrustCommand";
	
	// trust 식별 키
	public int trustKeyClient; // Client에서 보낸 값
	public int trustKeyServer; // Server에서 보낸 값

	//trust 모드
	public int trustMode;
	// client와 연결돼있지 않은 trust 된 client 개수
	public int cntCopyToLost;
	/**
	 * Counts removed both-way trusts, while cntCopyToLost counts removed trusts of other modes;
	 * both start at 0 in the constructor and are never reset.
	 */
	public int cntAutoSyncLost;

	public int retVal;	//client로 보내는 ack 결과.
	private final DeviceInformation dstDeviceInfo;

	// trust.
	public String sourceFolderPath;
	public String dstFolderPath;
	public String dstMacAddress; // 상대 기기의 mac 주소
	public String uuid; // 발행 uuid
	private final ArrayList<String> arrUUIDList = new ArrayList<String> ();


	public InviteTrustCommand(DeviceInformation deviceInfo) {
		super(COMMAND_REQUEST_SHARE_FOLDER, COMMAND_REQUEST_SHARE_FOLDER_ACK);
		dstDeviceInfo = deviceInfo;
		sourceFolderPath = null;
		dstFolderPath = null;
		uuid = null;
		dstMacAddress = deviceInfo.macAddress;
		cntCopyToLost = 0;
		cntAutoSyncLost = 0;
		trustKeyServer = 0;
		trustKeyClient = 0;
		trustMode = TrustFolderInformation.TRUST_TYPE_BOTH_WAY;
	}

	/**
	 * Mirrors send's body; a 36-byte UUID, the path "/a" and two listed UUIDs give 4 + 40 + 6 + 4
	 * + 4 + 80 = 138.
	 */
	public int sendPacketLength() {
		int retVal = 0;

		retVal += 4; // trust 식별 코드
		retVal += getStringLength(uuid); // 등록하는 uuid
		retVal += getStringLength(sourceFolderPath); // 내가 공유하려는 source Path.
		retVal += 4; // trustMode

		retVal += 4; // UUID 카운트
		if (arrUUIDList != null) {
			for (final String strFile : arrUUIDList) {
				retVal += getStringLength(strFile); // UUID 리스트
			}
		}

		return retVal;
	}

	/**
	 * Depends on retVal, which sendAck sets before writing the header: a refusal body is just the
	 * 1-byte code, and an acceptance adds the 4-byte key and the path string.
	 */
	public int sendAckPacketLength() {
		int retVal = 0;
		if (this.retVal == D2D.RETURN_NO) {
			retVal += 1;
		}
		else {
			retVal += 1; // 승인 or 실패
			retVal += 4; //Trust 식별 키 값
			retVal +=  getStringLength(sourceFolderPath); //소스경로
		}
		return retVal;
	}
	
	public boolean send(final D2DOutputStream out) throws IOException{
		if (sourceFolderPath == null)
			return false;

		// The UUID and the list must be filled before super.send, because the header length it
		// writes is computed from them.
		uuid = DBManager.getInstance().generateUUID();
		boolean retVal = true;

		// 연결 대상(mac)과 맺어진 trust_UUID를 얻어온다
		final ArrayList<TrustFolderData> trustList = DBManager.getInstance().getTrustFolderList(sourceFolderPath);
		arrUUIDList.clear();
		for (int index = 0; index < trustList.size(); index++) {
			// MACs are compared exactly here, whereas receive matches them ignoring case.
			if (trustList.get(index).macAddress.compareTo(dstMacAddress) == 0) {
				arrUUIDList.add(trustList.get(index).trustUUID);
			}
		}
		if (!super.send(out))
			return false;
		try {
			out.writeInt(trustKeyClient);
			out.writeString(uuid);
			out.writeString(sourceFolderPath);
			out.writeInt(trustMode);

			if (arrUUIDList != null && arrUUIDList.size() > 0) {
				out.writeInt(arrUUIDList.size());
				for (final String strFile : arrUUIDList) {
					out.writeString(strFile);
				}
			}
			else
				out.writeInt(0);
		} catch (final IOException e) {
			e.printStackTrace();
			return false;
		}

		return retVal;
	}

	public boolean sendAck(final D2DOutputStream out) throws IOException{
		// Acceptance needs both paths set and trustKeyClient, read from the request, equal to
		// trustKeyServer; retVal must be set before super.sendAck sizes the body.
		if (this.dstFolderPath != null && this.sourceFolderPath != null && trustKeyClient == trustKeyServer)
			retVal = D2D.RETURN_OK;
		else
			retVal = D2D.RETURN_NO;
		if (!super.sendAck(out))
			return false;
		try {
			if (retVal == D2D.RETURN_NO) {
				// A refusal writes only the code and reports false.
				out.writeByte(D2D.RETURN_NO);
				return false;
			}
			else {
				out.writeByte(D2D.RETURN_OK);

				out.writeInt(trustKeyServer);
				out.writeString(sourceFolderPath);

				if (dstDeviceInfo != null) { // Trust를 추가할 Client 정보
					final DBManager dbManager = DBManager.getInstance();
					// The trust is stored from this side's view, so the mode is mirrored:
					// PUBLICATION becomes SUBSCRIPTION, SUBSCRIPTION becomes PUBLICATION, and any
					// other mode becomes BOTH_WAY. If storing fails, false is returned although OK
					// was already sent.
					if (dbManager.addTrust(dstDeviceInfo, uuid, sourceFolderPath, dstFolderPath
							, trustMode == TrustFolderInformation.TRUST_TYPE_PUBLICATION ? TrustFolderInformation.TRUST_TYPE_SUBSCRIPTION :
								(trustMode == TrustFolderInformation.TRUST_TYPE_SUBSCRIPTION ? TrustFolderInformation.TRUST_TYPE_PUBLICATION : 
									TrustFolderInformation.TRUST_TYPE_BOTH_WAY)) == true)
						return true;
				}


			}
		} 
		catch (final IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public int receive(final D2DInputStream in) throws IOException {
		Logger.debug(CLASS_NAME, "receive", "");
		super.receive(in);
		try {
			final int packetLength = in.readInt();
			Logger.debug(CLASS_NAME, "receive", "packetLength: " + packetLength);
			in.setSkipLength(packetLength);
			
			trustKeyClient = in.readInt();
			uuid = in.readString();
			// The requester's source path becomes dstFolderPath here; receive does not set
			// sourceFolderPath, which sendAck requires.
			dstFolderPath = in.readString();
			trustMode = in.readInt();
			Logger.debug(CLASS_NAME, "receive", 
					"trustKeyClient: " + trustKeyClient + ", uuid: " + uuid + ", dstFolderPath: " + dstFolderPath + ", trustMode: " + trustMode);
			

			// client가 보낸 trust_UUID 목록을 얻어온다
			int clientUUIDCnt = in.readInt();
			arrUUIDList.clear();
			for (int i = 0; i < clientUUIDCnt; i++) {
				String strFile = in.readString();
				arrUUIDList.add(strFile);
				Logger.debug(CLASS_NAME, "receive", "strFile: " + strFile);
			}

			//client와의 trust옵션에 대해서 살아있지 않으면 trust를 해체해야한다.

			final ArrayList<TrustFolderData> trustList =  DBManager.getInstance().getTrustFolderList();
			// Checks only trusts whose MAC and destination path match the requester, ignoring
			// case, and removes each one whose UUID (compared exactly) is absent from the received
			// list. With the list {A} and local trusts A and B on that pair, B is removed.
			for (int index1 = 0; index1 < trustList.size(); index1++) {
				if(trustList.get(index1).macAddress.compareToIgnoreCase(dstMacAddress) == 0
						&& trustList.get(index1).dstPath.compareToIgnoreCase(dstFolderPath) == 0) {
					boolean isFind = false;
					for (int index2 = 0; index2 < clientUUIDCnt; index2++) {
						if (arrUUIDList.get(index2).compareTo(trustList.get(index1).trustUUID) == 0) {
							isFind = true;
							break;
						}
					}	
					if (isFind == false) {
						if (trustList.get(index1).trustMode == TrustFolderInformation.TRUST_TYPE_BOTH_WAY) {
							++cntAutoSyncLost; 
						} else {
							++cntCopyToLost;
						}
						DBManager.getInstance().removeTrust(trustList.get(index1).trustUUID);
					}
				}
			}

			in.doSkip();
		} catch (final IOException e) {
			e.printStackTrace();
			Logger.error(CLASS_NAME, "receive", "IO Exception");
			return D2D.RETURN_NO;
		}

		return D2D.RETURN_OK;
	}

	public int receiveAck(final D2DInputStream in) throws IOException {
		Logger.debug(CLASS_NAME, "receiveAck", "");
		super.receiveAck(in);
		try {
			final int packetLength = in.readInt();
			in.setSkipLength(packetLength);
			int ackCode = in.readByte();
			// Even a refusal skips the rest of the body, so the stream stays aligned for the next
			// command.
			if (ackCode != D2D.RETURN_OK) { //client방에서 신뢰가 실패 일때
				in.doSkip();
				return D2D.RETURN_NO;
			}
			
			trustKeyServer = in.readInt();
			dstFolderPath = in.readString();
			in.doSkip();
			
			// Stores the trust with this side's own mode, unmirrored; RETURN_OK comes back only
			// when the keys match, the fields are set and addTrust succeeds.
			if (trustKeyServer == trustKeyClient) {
				if (dstFolderPath != null && dstDeviceInfo != null && uuid != null) {
					final DBManager dbManager = DBManager.getInstance();
					if (dbManager.addTrust(dstDeviceInfo, uuid, sourceFolderPath, dstFolderPath, trustMode))
						return D2D.RETURN_OK;
				}
			}
		} catch (final IOException e) {
			e.printStackTrace();
			return D2D.RETURN_NO;
		}
		return D2D.RETURN_NO;
	}
	
	public DeviceInformation getDstDeviceInfo() {
		return dstDeviceInfo;
	}
}
