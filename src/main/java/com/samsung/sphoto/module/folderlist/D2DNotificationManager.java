/*
 * Builds and posts the module's status-bar notifications (one-shot notices, per-folder sync
 * progress and sync invitations) and turns taps on them back into app actions. The constructor
 * runs once through getInstance. It registers a receiver for D2D_NOTI_INTENT_FILTER and prepares
 * three builders that are reused, each generate method reconfiguring one of them before posting.
 * Tapping a notification sends a broadcast limited to this package and carrying mBroadcastToken.
 * The receiver passes only matching intents to startMainActivity, which either opens the main
 * activity or, for a declined invitation, has D2DServerService reject it. Two static maps record
 * which notice ids are showing and which notification id each synced folder path uses.
 */
package com.samsung.sphoto.module.folderlist;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.samsung.d2d.DeviceInformation;
import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class D2DNotificationManager {
	/**
	 * Fixed ids passed to notify and cancel; the invitation always uses one id, so a newer
	 * invitation replaces the one shown.
	 */
	public static final int 							D2D_NOTI_INVITATION 		= 0x0000238a;
	public static final int 							D2D_NOTI_NOTICE_BATTERY 		= 0x00002387;
	public static final int 							D2D_NOTI_NOTICE_SPACE 		= 0x00002388;
	public static final int 							D2D_NOTI_PROGRESS_FILE_SYNC 	= 0x00002389;
	/**
	 * Request codes travel as decimal strings in the RQS_CODE extra; startMainActivity branches
	 * only on PICK_SOURCE_FOLDER and passes any other code through to the main activity.
	 */
	public static final int 							D2D_REQUEST_START_ACTIVITY 	= 0x0000238c;
	public static final int 							D2D_REQUEST_PICK_SOURCE_FOLDER 	= 0x0000238d;
	public static final String 							D2D_NOTI_INTENT_FILTER 		= "D2D_NOTIFICATION_INTENT";
	/**
	 * Sentinel for closeNotification(int) meaning cancel all of this app's notifications and reset
	 * every notice flag.
	 */
	public static final int 							D2D_NOTI_ALL 				= -1;
	/**
	 * Notice id to whether that notice is posted; a true flag makes generateNoticeNotification
	 * skip the id until closeNotification sets it back to false.
	 */
	public static HashMap<Integer, Boolean>				mNotiNoticeHashMap;
	/**
	 * Folder path to its sync notification id, assigned 1, 2, 3 and so on in the order paths are
	 * first seen.
	 */
	public static HashMap<String, Integer>				mNotiSyncHashMap;
	private static D2DNotificationManager 				mInstance = null;
	private static Context 								mContext;
	private NotificationCompat.Builder 					mNoticeBuilder;
	private NotificationCompat.Builder					mSyncBuilder;
	private NotificationCompat.Builder 					mTrustBuilder;
	private NotificationManager 						mNotificationManger;
	private static BroadcastReceiver 					mD2DBroadcastReceiver;
	private static final String							D2D_NOTI_EXTRA_TOKEN		= "D2D_TOKEN";
	/**
	 * Random per-instance value put in every broadcast this class builds; the receiver drops any
	 * broadcast on the same action that lacks this exact value.
	 */
	private final String								mBroadcastToken = UUID.randomUUID().toString();
	/**
	 * The first call runs the constructor, which needs SApp's context to exist already.
	 */
	public synchronized static D2DNotificationManager getInstance() {
		if(mInstance == null) {
			mInstance = new D2DNotificationManager();
		}
		return mInstance;
	}
	/**
	 * Handles a tapped notification by building a launch intent for the main activity that reuses
	 * an existing instance, copying RQS_CODE into it. For PICK_SOURCE_FOLDER it first cancels the
	 * invitation notification; RESPONSE OK forwards trust key, device, MAC and folder, and any
	 * other value rejects the invitation and returns without launching. Does nothing when the
	 * intent or its extras are null.
	 */
	public synchronized void startMainActivity(Intent intent) {
		Log.d("D2D","D2DNotificationManager:startMainActivity : mContext.startActivity(startIntent)");
		if(intent != null) {
		Bundle bundle = intent.getExtras();
			if(bundle != null) {
				// RQS_CODE is stored as a string, so it is parsed here and written back as a
				// string for the activity.
				int rqs_code = Integer.valueOf((String)bundle.get("RQS_CODE"));
				Intent startIntent = new Intent(Intent.ACTION_MAIN);  
				startIntent.setComponent(new ComponentName("com.samsung.sphoto","com.samsung.sphoto.MainActivity"));
				// NEW_TASK is required because the start comes from the application context, not
				// from an activity; SINGLE_TOP and REORDER_TO_FRONT bring an existing instance
				// forward instead of stacking a new one.
				startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		
				startIntent.putExtra("RQS_CODE", Integer.toString(rqs_code));
				
				if(rqs_code == D2D_REQUEST_PICK_SOURCE_FOLDER) {
					bundle = intent.getExtras();		
					int nTrustKey = Integer.parseInt(bundle.getString("TRUST_KEY"));
					NotificationManager mNotificationMan = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
					/* Remove current invitation notification */
					mNotificationMan.cancel(D2D_NOTI_INVITATION);
					
					String strResponse = bundle.getString("RESPONSE");
					if("OK".compareTo(strResponse) == 0) {
						startIntent.putExtra("TRUST_KEY", Integer.toString(nTrustKey));
						startIntent.putExtra("DEVICE", bundle.getString("DEVICE"));
						startIntent.putExtra("MAC", bundle.getString("MAC"));
						startIntent.putExtra("FOLDER", bundle.getString("FOLDER"));
					} else {
						/* Reject or Ignore invitation */
						D2DServerService.getInstance().responseToReqeustInvite(nTrustKey, null, false);
						D2DServerService.getInstance().removeInvitation(nTrustKey, bundle.getString("MAC"));
						D2DServerService.getInstance().stopTrustInvitation(nTrustKey);
						
						return;
					}
				}
				mContext.startActivity(startIntent);
			}
		}
	}
	/**
	 * Each construction registers another receiver and replaces both static maps with empty ones,
	 * which is why getInstance limits it to one run.
	 */
	public D2DNotificationManager() {
		
		mContext = SApp.getContext().getApplicationContext();
		mD2DBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Intents without the matching token are ignored, so only PendingIntents built by
				// this instance reach startMainActivity.
				if(intent != null && mBroadcastToken.equals(intent.getStringExtra(D2D_NOTI_EXTRA_TOKEN)))
					startMainActivity(intent);
			}
		};
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(D2D_NOTI_INTENT_FILTER);
		
		mContext.registerReceiver(mD2DBroadcastReceiver, intentFilter);
		
		mNotiSyncHashMap = new HashMap<String, Integer>();
		mNotiNoticeHashMap = new HashMap<Integer, Boolean>();
		
		mNotificationManger = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Tap target for the sync and notice notifications: a START_ACTIVITY broadcast carrying
		// the token, restricted by setPackage to this app's receivers.
		Intent intentMain = new Intent(D2DNotificationManager.D2D_NOTI_INTENT_FILTER);
		intentMain.putExtra("RQS_CODE", Integer.toString(D2DNotificationManager.D2D_REQUEST_START_ACTIVITY));
		intentMain.putExtra(D2D_NOTI_EXTRA_TOKEN, mBroadcastToken);
		intentMain.setPackage(mContext.getPackageName());
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras, including the current token.
		PendingIntent touchPendingIntent = PendingIntent.getBroadcast(mContext, 0, intentMain, PendingIntent.FLAG_UPDATE_CURRENT); 
		
		// Builders persist between posts, so any field set for one post carries into the next
		// unless it is overwritten.
		mTrustBuilder = new NotificationCompat.Builder(mContext);
		mTrustBuilder.setSmallIcon(R.drawable.ic_indi_launchericon);
		mTrustBuilder.setContentTitle(mContext.getResources().getString(R.string.app_name));
		mTrustBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
		
		mSyncBuilder = new NotificationCompat.Builder(mContext);
		mSyncBuilder.setSmallIcon(R.drawable.ic_indi_icon_status);
		mSyncBuilder.setTicker(mContext.getResources().getString(R.string.autosync));
		mSyncBuilder.setContentTitle(mContext.getResources().getString(R.string.app_name));
		mSyncBuilder.setContentIntent(touchPendingIntent);
		mSyncBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
		
		mNoticeBuilder = new NotificationCompat.Builder(mContext);
		mNoticeBuilder.setSmallIcon(R.drawable.ic_indi_launchericon);
		mNoticeBuilder.setTicker(mContext.getResources().getString(R.string.autosync_warning));
		mNoticeBuilder.setContentTitle(mContext.getResources().getString(R.string.app_name));
		mNoticeBuilder.setContentIntent(touchPendingIntent);
		mNoticeBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
	}
	
	/**
	 * Posts notice_id only while its flag is false, then sets it true, so repeated calls post it
	 * once until closeNotification resets it. The string is split on newlines; the first line is
	 * the collapsed text and the whole string the expanded text.
	 */
	public void generateNoticeNotification(int notice_id, int str_text_id)
	{
		if(!mNotiNoticeHashMap.containsKey(notice_id))
			mNotiNoticeHashMap.put(notice_id, false);
		
		if(mNotiNoticeHashMap.get(notice_id) == false) {
			mNotiNoticeHashMap.put(notice_id, true);
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			String[] events = mContext.getResources().getString(str_text_id).split("\n");
			
			for (int i=0; i < events.length; i++) {
			    inboxStyle.addLine(events[i]);
			}
			mNoticeBuilder.setWhen(System.currentTimeMillis());
			// split always returns at least one element, so events[0] exists even when the text
			// has no newline.
			mNoticeBuilder.setContentText(events[0]);
			mNoticeBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(mContext.getResources().getString(str_text_id)));
			/* Sound and vibration are added only while the screen is on */
			int iOption = 0; 
				
			// The notice gets sound and vibration only while D2DServerService reports the screen
			// on; otherwise defaults are 0.
			if(D2DServerService.getInstance().isScreenOn())
				iOption = iOption|NotificationCompat.DEFAULT_SOUND|NotificationCompat.DEFAULT_VIBRATE;
			mNoticeBuilder.setDefaults(iOption);
			mNoticeBuilder.setAutoCancel(true);
			 
			mNotificationManger.notify(notice_id, mNoticeBuilder.build());
		}
		
	}
	/**
	 * Shows progress of D2DServerService's current sync item in the notification for its folder
	 * path. progressMode 0 shows a percentage and any other value shows cur / all; cur 3 and all
	 * 12 give 25% or 3 / 12. The summary says done when cur equals all, otherwise sending or
	 * receiving according to isSend.
	 */
	public void generateSyncNotification(int progressMode)
	{
		D2DServerService.SyncItems syncItems = D2DServerService.getInstance().getCurrentSyncItems();
		
		mSyncBuilder.setWhen(System.currentTimeMillis());
		mSyncBuilder.setContentText("Folder("+(D2DServerService.getInstance().getFolderName(syncItems.myFolderPath))+") on my device syncing with "+syncItems.targetDeviceName);
		
		mSyncBuilder.setStyle(new NotificationCompat.BigTextStyle()
				.bigText("Folder("+(D2DServerService.getInstance().getFolderName(syncItems.myFolderPath))+") on my device syncing with "+syncItems.targetDeviceName)
				.setSummaryText(
				 (mContext.getResources().getString(syncItems.all == syncItems.cur?R.string.description_done:syncItems.isSend?R.string.description_sending:R.string.description_receiving))
				+" : "
				+ (progressMode == 0?(Integer.toString((int)(((float)syncItems.cur/(float)syncItems.all)*100))+"%"):(Integer.toString(syncItems.cur) + " / "+ Integer.toString(syncItems.all)))));
		// all is the maximum and cur the position; false keeps the bar determinate.
		mSyncBuilder.setProgress(syncItems.all, syncItems.cur, false);
		
		/* Sound and vibration are added only at the start of a sync while the screen is on */
		int iOption = 0; 
			
		// Sound and vibration only on the first update of a sync (cur 0), so later progress
		// updates stay silent.
		if(syncItems.cur == 0 && D2DServerService.getInstance().isScreenOn())
			iOption = iOption|NotificationCompat.DEFAULT_SOUND|NotificationCompat.DEFAULT_VIBRATE;
		
		mSyncBuilder.setDefaults(iOption);
		mSyncBuilder.setAutoCancel(true);
		// A new path gets size()+1 (first path 1, second 2); later updates for the same path
		// replace that notification in place.
		if(!mNotiSyncHashMap.containsKey(syncItems.myFolderPath))
			mNotiSyncHashMap.put(syncItems.myFolderPath, mNotiSyncHashMap.size()+1);
		mNotificationManger.notify(mNotiSyncHashMap.get(syncItems.myFolderPath), mSyncBuilder.build());
		
	}
	/**
	 * Re-posts the invitation notification from whatever peekInvitation returns; when it returns
	 * null, broadcasts D2DInvitePopup.ACTION_CLOSE so an open popup closes.
	 */
	public void updateInviteNotification() {
		if(D2DServerService.getInstance().peekInvitation() != null)
			generateInviteNotification(D2DServerService.getInstance().peekInvitation().deviceInfo, 
				D2DServerService.getInstance().peekInvitation().strFolderPath, 
				D2DServerService.getInstance().peekInvitation().trustKey,
				D2DServerService.getInstance().peekInvitation().trustMode);
		else {
			Intent dialogClose = new Intent("D2DInvitePopup.ACTION_CLOSE");
			mContext.sendBroadcast(dialogClose);
		}
	}
	public void closeInvitePopup() {
		Intent dialogClose = new Intent("D2DInvitePopup.ACTION_CLOSE");
		mContext.sendBroadcast(dialogClose);
	}
	
	/**
	 * Only closes the popup when no invitation is left; it never refreshes the popup's content.
	 */
	public void updateInvitePopup() {
		if(D2DServerService.getInstance().peekInvitation() == null) {
			Intent dialogClose = new Intent("D2DInvitePopup.ACTION_CLOSE");
			mContext.sendBroadcast(dialogClose);
		}
	}
	
	/**
	 * Opens D2DInvitePopup directly with the same extras the invitation notification carries, by
	 * sending a one-shot activity PendingIntent. NO_HISTORY and EXCLUDE_FROM_RECENTS keep the
	 * popup out of the back stack and the recents list.
	 */
	public void generateInvitePopup(final DeviceInformation deviceInfo, final String strFolderPath, final int nTrustKey, final int TrustMode) {
		Intent dialogIntent;
		dialogIntent = new Intent(mContext, D2DInvitePopup.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		dialogIntent.putExtra("RQS_CODE", Integer.toString(D2DNotificationManager.D2D_REQUEST_PICK_SOURCE_FOLDER));
		dialogIntent.putExtra("TRUST_KEY", Integer.toString(nTrustKey));
		dialogIntent.putExtra("TRUST_MODE", Integer.toString(TrustMode));
		dialogIntent.putExtra("RESPONSE", "OK");
		dialogIntent.putExtra("DEVICE",deviceInfo.displayName);
		dialogIntent.putExtra("MAC", deviceInfo.macAddress);
		dialogIntent.putExtra("FOLDER",strFolderPath);
		final PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, dialogIntent, PendingIntent.FLAG_ONE_SHOT);
		try {
			// send throws CanceledException if the PendingIntent was cancelled; the exception is
			// only logged.
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Posts the single invitation notification for deviceInfo, replacing any earlier one; tapping
	 * it broadcasts PICK_SOURCE_FOLDER with RESPONSE OK, which startMainActivity turns into
	 * opening the main activity with these details.
	 */
	public void generateInviteNotification(final DeviceInformation deviceInfo, final String strFolderPath, final int nTrustKey, final int TrustMode) {
		Intent intentDown = new Intent(D2DNotificationManager.D2D_NOTI_INTENT_FILTER); 
		intentDown.putExtra("RQS_CODE", Integer.toString(D2DNotificationManager.D2D_REQUEST_PICK_SOURCE_FOLDER));
		intentDown.putExtra("TRUST_KEY", Integer.toString(nTrustKey));
		intentDown.putExtra("TRUST_MODE", Integer.toString(TrustMode));
		intentDown.putExtra("RESPONSE", "OK");
		intentDown.putExtra("DEVICE",deviceInfo.displayName);
		intentDown.putExtra("MAC", deviceInfo.macAddress);
		intentDown.putExtra("FOLDER",strFolderPath);
		intentDown.putExtra(D2D_NOTI_EXTRA_TOKEN, mBroadcastToken);
		intentDown.setPackage(mContext.getPackageName());
		// A random request code stops getBroadcast with flags 0 from matching and returning an
		// older PendingIntent that still holds a previous invitation's extras.
		PendingIntent touchPendingIntent = PendingIntent.getBroadcast(mContext,(int)UUID.randomUUID().getMostSignificantBits(), intentDown, 0x0); 
		String strTicker;
		String strContentInfo;
		String strContextText;
		
		int AutoSyncRequestCount = D2DServerService.getInstance().getInvitationSize();
		
		if(AutoSyncRequestCount>1)
			strTicker = deviceInfo.displayName + " and others invites you.";
		else
			strTicker = deviceInfo.displayName + " invites you.";
		
		
		// With 3 invitations stored this gives "<name> and 2 AutoSync request."
		if(AutoSyncRequestCount>1)
			strContentInfo = deviceInfo.displayName + " and " + Integer.toString(D2DServerService.getInstance().getInvitationSize()-1) + " AutoSync request.";
		else
			strContentInfo = deviceInfo.displayName+"  AutoSync request.";
		strContextText = "You can accept to invitation.";
				
		mTrustBuilder.setTicker(strTicker);
		mTrustBuilder.setWhen(System.currentTimeMillis());
		mTrustBuilder.setContentText(strContentInfo+"\n"+strContextText);
		mTrustBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(strContentInfo+"\n"+strContextText));
		// Unlike notices and sync updates, invitations always sound and vibrate, whatever the
		// screen state.
		mTrustBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND|NotificationCompat.DEFAULT_VIBRATE);
		mTrustBuilder.setContentIntent(touchPendingIntent);
		mTrustBuilder.setAutoCancel(true);
		mNotificationManger.notify(D2D_NOTI_INVITATION, mTrustBuilder.build());
	}	
	/**
	 * D2D_NOTI_ALL cancels everything and clears every notice flag; any other value cancels that
	 * one id and clears its flag if tracked, so generateNoticeNotification can post it again.
	 */
	public void closeNotification(int nType) {
		if(nType == D2D_NOTI_ALL) {
			mNotificationManger.cancelAll();
			// Replacing the values of existing keys is not a structural change, so it is allowed
			// while iterating entrySet.
			for (Map.Entry<Integer, Boolean> pair : mNotiNoticeHashMap.entrySet()) {
				mNotiNoticeHashMap.put(pair.getKey(), false);
			}
		}
		else {
			mNotificationManger.cancel(nType);
			if(mNotiNoticeHashMap.containsKey(nType))
				mNotiNoticeHashMap.put(nType, false);
		}
	}
	/**
	 * Cancels the sync notification of a known path and ignores unknown paths; the path keeps its
	 * id, so a later sync reuses it.
	 */
	public void closeNotification(String strPath) {
		if(mNotiSyncHashMap.containsKey(strPath))
			mNotificationManger.cancel(mNotiSyncHashMap.get(strPath));
	}
}
