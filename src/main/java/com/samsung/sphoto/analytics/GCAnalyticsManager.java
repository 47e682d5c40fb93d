/*
 * Reports app usage to Google Analytics through one tracker that every send shares. The
 * GCAnalyticsManager singleton creates the analytics instance and tracker from SApp.getContext(),
 * so the application must have started first. It offers higher-level reports: the launch, the
 * device id, and the hidden and SD-card folder counts. The nested AppTrack static helpers resolve
 * string resource ids and send screen view, custom dimension, metric, event and timing hits
 * through getInstance().getTracker(). After each event, setTemporaryDatas can emit follow-up
 * events from the GCAnalyticsTemporaryDatas state, and onDestroy sends the folder counts before
 * clearing the queued edit effects.
 */
package com.samsung.sphoto.analytics;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.decoder.Utils.SDCardHelper;
import com.samsung.sphoto.model.Album;
import com.samsung.sphoto.model.ModelUtil;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.Utils;

import java.util.ArrayList;

public class GCAnalyticsManager {
    private static final String CLASS_NAME = "GCAnalyticsManager";

    /**
     * Created on the first getInstance call and kept for the rest of the process; the AppTrack
     * helpers all reach the tracker through it.
     */
    private static GCAnalyticsManager mInstance = null;

    private GoogleAnalytics analytics;
    private Tracker tracker;

    public static GCAnalyticsManager getInstance() {
        if (mInstance == null) {
            mInstance = new GCAnalyticsManager();
        }

        return mInstance;
    }

    private GCAnalyticsManager() {
        analytics = GoogleAnalytics.getInstance(SApp.getContext());
        // The period is in seconds, so queued hits are dispatched in batches every 600 seconds.
        analytics.setLocalDispatchPeriod(600);

        analytics.setLogger(new AnalyticsLogger());
        Logger.debug(CLASS_NAME, CLASS_NAME, "isDebug : false");
        // The tracker takes its configuration from the release XML resource, and exception
        // reporting makes it send uncaught exceptions as hits.
        tracker = analytics.newTracker(R.xml.app_tracker_release);
        tracker.enableExceptionReporting(true);
    }

    /**
     * The counts are sent before reset runs; reset clears only the queued edit effects, so the
     * folder launch means and the initial path keep their values.
     */
    public void onDestroy() {
        setHiddenFolderCount();
        setSDCardFolderCount();

        AppTrack.GCAnalyticsTemporaryDatas.reset();
    }

    /**
     * Sends the thumbnail screen name, then the device id dimension, then the launch metric and
     * launch event, in that order.
     */
    public void sendDefaultTrakingInfo(Context context) {
        Logger.debug(CLASS_NAME, "sendDefaultTrakingInfo", "");

        sendAppTrackingSettingValues(context);
        sendAndroidId(context);
        sendLaunchApp(context);
    }

    public void sendAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // A missing or empty id is replaced by a fixed marker so the dimension is always sent with
        // some value.
        if (androidId == null || androidId.length() < 1)
            androidId = "invalid_android_id";

        AppTrack.sendDimension(context.getResources().getInteger(R.integer.ga_dimen_user_android_id)
                , androidId
                , CLASS_NAME
                , "sendAndroidId");
    }

    /**
     * Every launch adds 1 to the launch-count metric. The event action is by-share-via in picker
     * mode and by-icon otherwise, and the app-launch category triggers no follow-up in
     * setTemporaryDatas.
     */
    private void sendLaunchApp(Context context) {
        Logger.debug(CLASS_NAME, "sendLaunchApp", "");

        AppTrack.sendMatrix(context.getResources().getInteger(R.integer.ga_matrix_launch_app_count)
                , 1
                , CLASS_NAME
                , "sendLaunchApp");

        if (SApp.isPickerMode()) {
            // A literal null cannot be an int, so this resolves to the String-label overload,
            // which sends the event without a label.
            AppTrack.sendEvent(R.string.ga_event_category_app_launch
                    , R.string.ga_event_action_app_launch_by_share_via
                    , null // label
                    , CLASS_NAME
                    , "sendLaunchApp");
        } else {
            AppTrack.sendEvent(R.string.ga_event_category_app_launch
                    , R.string.ga_event_action_app_launch_by_icon
                    , null // label
                    , CLASS_NAME
                    , "sendLaunchApp");
        }
    }

    private void sendAppTrackingSettingValues(Context context) {
        Logger.debug(CLASS_NAME, "sendAppTrackingSettingValues", "start");

        if (SApp.isPickerMode()) {
            AppTrack.sendScreenName(SApp.getContext().getResources().getString(
                    R.string.ga_screen_thumb_view_picker)
                    , "sendAppTrackingSettingValues");
        } else {
            AppTrack.sendScreenName(SApp.getContext().getResources().getString(
                    R.string.ga_screen_thumb_view_normal)
                    , "sendAppTrackingSettingValues");
        }

        Logger.debug(CLASS_NAME, "sendAppTrackingSettingValues", "end");
    }

    /**
     * The hidden count is the total album count minus the number shown by getShowAlbumList; for
     * example, 12 albums with 9 shown sends "3". Nothing is sent if the album list is null or
     * empty, or if the shown list is null or empty, so when every album is hidden no value is
     * reported.
     */
    public void setHiddenFolderCount() {
        ArrayList<Album> originalAlbums = PhotoManager.getInstance().getAlbumList();
        if (originalAlbums == null || originalAlbums.size() < 1)
            return;

        int totalFolderCount = originalAlbums.size();

        ArrayList<Album> shownAlbums = ModelUtil.getShowAlbumList(PhotoManager.getInstance().getAlbumList());
        if (shownAlbums == null || shownAlbums.size() < 1)
            return;

        int shownFolderCount = shownAlbums.size();

        AppTrack.sendDimension(SApp.getContext().getResources().getInteger(R.integer.ga_dimen_hide_folder_count)
                , String.valueOf(totalFolderCount - shownFolderCount)
                , CLASS_NAME
                , "setHiddenFolderCount");
    }

    /**
     * Sends "0" when there is no SD card. Otherwise it counts the albums whose path is on the SD
     * card, skipping null entries; a null album list sends nothing.
     */
    public void setSDCardFolderCount() {
        if (!Utils.hasSDCard()) {
            AppTrack.sendDimension(SApp.getContext().getResources().getInteger(R.integer.ga_dimen_sdcard_folder_count)
                    , String.valueOf(0)
                    , CLASS_NAME
                    , "setSDCardFolderCount");
        } else {
            ArrayList<Album> originalAlbums = PhotoManager.getInstance().getAlbumList();
            if (originalAlbums == null)
                return;
            int sdCardAlubmPathCnt = 0;

            for (int cnt = 0; cnt < originalAlbums.size(); cnt++) {
                Album mAlbum = originalAlbums.get(cnt);
                if (mAlbum == null)
                    continue;

                if (SDCardHelper.getInstance().isFolderFromSdCard(mAlbum.getPathName()))
                    sdCardAlubmPathCnt++;
            }

            AppTrack.sendDimension(SApp.getContext().getResources().getInteger(R.integer.ga_dimen_sdcard_folder_count)
                    , String.valueOf(sdCardAlubmPathCnt)
                    , CLASS_NAME
                    , "setSDCardFolderCount");
        }
    }

    public Tracker getTracker() {
        return tracker;
    }

    /**
     * Routes the analytics library's own log output into the app Logger. Messages at every level
     * go to debug and only exceptions go to error; the library's log level is ignored and always
     * reads as 0.
     */
    private static class AnalyticsLogger implements com.google.android.gms.analytics.Logger {
        private static final String CLASS_NAME = "SApp$AnalyticsLogger";

        @Override
        public void verbose(String s) {
            Logger.debug(CLASS_NAME, "verbose", s);
        }

        @Override
        public void info(String s) {
            Logger.debug(CLASS_NAME, "info", s);
        }

        @Override
        public void warn(String s) {
            Logger.debug(CLASS_NAME, "warn", s);
        }

        @Override
        public void error(String s) {
            Logger.debug(CLASS_NAME, "error", s);
        }

        @Override
        public void error(Exception e) {
            Logger.error(CLASS_NAME, "error", e);
        }

        @Override
        public void setLogLevel(int i) {

        }

        @Override
        public int getLogLevel() {
            return 0;
        }
    }

    public static class AppTrack {
        private static final String CLASS_NAME = "SApp$AppTrack";

        /**
         * The screen name set here stays on the tracker, so later hits sent through the same
         * tracker carry it as well.
         */
        public static void sendScreenName(String screenName, String calleeMethod) {
            Logger.debug(CLASS_NAME, "sendScreenName", "screenName: " + screenName + ", calleeMethod: " + calleeMethod);

            GCAnalyticsManager.getInstance().getTracker().setScreenName(screenName);
            GCAnalyticsManager.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
        }

        /**
         * The dimension rides on a screen view hit; screenName and calleeMethod are only written
         * to the log.
         */
        public static void sendDimension(int dimensionId, String dimensionValue, String screenName, String calleeMethod) {
            Logger.debug(CLASS_NAME, "sendDimension", "screenName: " + screenName + ", calleeMethod: " + calleeMethod);
            Logger.debug(CLASS_NAME, "sendDimension", "dimensionId: " + dimensionId + ", dimensionValue: " + dimensionValue);

            GCAnalyticsManager.getInstance().getTracker().send(
                    new HitBuilders.ScreenViewBuilder().setCustomDimension(dimensionId, dimensionValue)
                            .build());
        }

        /**
         * Sends the value as a custom metric on a screen view hit, keyed by the metric index read
         * from resources by the callers.
         */
        public static void sendMatrix(int matrixId, int value, String screenName, String calleeMethod) {
            Logger.debug(CLASS_NAME, "sendMatrix", "screenName: " + screenName + ", calleeMethod: " + calleeMethod);
            Logger.debug(CLASS_NAME, "sendMatrix", "matrixId: " + matrixId + ", value: " + value);

            GCAnalyticsManager.getInstance().getTracker().send(
                    new HitBuilders.ScreenViewBuilder().setCustomMetric(matrixId, value)
                            .build());
        }

        /**
         * Sends a screen view that tells Analytics to start a new session.
         */
        public static void setNewSession(String screenName, String calleeMethod) {
            Logger.debug(CLASS_NAME, "setNewSession", "screenName: " + screenName + ", calleeMethod: " + calleeMethod);

            GCAnalyticsManager.getInstance().getTracker().send(
                    new HitBuilders.ScreenViewBuilder().setNewSession()
                            .build());
        }

        /**
         * @param categoryId    event category id
         * @param actionId    event action id
         * @param labelId    event label id, if it's null then it shall be 0
         * @param screenName    screen name
         * @param calleeMethod    callee method
         */
        public static void sendEvent(int categoryId, int actionId, int labelId, String screenName, String calleeMethod) {
            Logger.debug(CLASS_NAME, "sendEvent", "screenName: " + screenName + ", calleeMethod: " + calleeMethod);

            String categoryStr = SApp.getContext().getString(categoryId);
            String actionStr = SApp.getContext().getString(actionId);
            // A labelId of 0 leaves the label empty, and an empty label is not set on the event at
            // all.
            String labelStr = "";
            if (labelId != 0) {
                labelStr = SApp.getContext().getString(labelId);
            }

            Logger.debug(CLASS_NAME, "sendEvent", "category: " + categoryStr + ", action: " + actionStr
                    + ", label: " + labelStr);

            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            eventBuilder.setCategory(categoryStr).setAction(actionStr);
            if (labelStr.length() > 0) {
                eventBuilder.setLabel(labelStr);
            }
            GCAnalyticsManager.getInstance().getTracker().send(eventBuilder.build());

            // Runs after the hit is sent, so any follow-up events such as replayed edit effects
            // are reported after this one.
            setTemporaryDatas(categoryId, actionId, labelId, screenName, calleeMethod);
        }

        /**
         * @param categoryId    event category id
         * @param actionId    event action id
         * @param label        event label
         * @param screenName    screen name
         * @param calleeMethod    callee method
         */
        public static void sendEvent(int categoryId, int actionId, String label, String screenName, String calleeMethod) {
            // A null label sends the event without a label, just like an empty string.
            Logger.debug(CLASS_NAME, "sendEvent", "screenName: " + screenName + ", calleeMethod: " + calleeMethod);

            String categoryStr = SApp.getContext().getString(categoryId);
            String actionStr = SApp.getContext().getString(actionId);
            String labelStr = "";
            if (label != null) {
                labelStr = label;
            }

            Logger.debug(CLASS_NAME, "sendEvent", "category: " + categoryStr + ", action: " + actionStr
                    + ", label: " + labelStr);

            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            eventBuilder.setCategory(categoryStr).setAction(actionStr);
            if (labelStr.length() > 0) {
                eventBuilder.setLabel(labelStr);
            }

            GCAnalyticsManager.getInstance().getTracker().send(eventBuilder.build());

            // Passes -1 because this overload has no label resource id; setTemporaryDatas does not
            // read the label argument.
            setTemporaryDatas(categoryId, actionId, -1, screenName, calleeMethod);
        }

        /**
         * Same as the String-label overload, with the value attached through setValue.
         */
        public static void sendEvent(int categoryId, int actionId, String label, long value, String screenName, String calleeMethod) {
            Logger.debug(CLASS_NAME, "sendEvent", "screenName: " + screenName + ", calleeMethod: " + calleeMethod);

            String categoryStr = SApp.getContext().getString(categoryId);
            String actionStr = SApp.getContext().getString(actionId);
            String labelStr = "";
            if (label != null) {
                labelStr = label;
            }

            Logger.debug(CLASS_NAME, "sendEvent", "category: " + categoryStr + ", action: " + actionStr
                    + ", label: " + labelStr + ", value: " + value);

            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            eventBuilder.setCategory(categoryStr).setAction(actionStr).setValue(value);
            if (labelStr.length() > 0) {
                eventBuilder.setLabel(labelStr);
            }
            GCAnalyticsManager.getInstance().getTracker().send(eventBuilder.build());

            setTemporaryDatas(categoryId, actionId, -1, screenName, calleeMethod);
        }

        /**
         * Same as the int-label overload, with the value attached; a labelId of 0 means no label.
         */
        public static void sendEvent(int categoryId, int actionId, int labelId, long value, String screenName, String calleeMethod) {
            Logger.debug(CLASS_NAME, "sendEvent", "screenName: " + screenName + ", calleeMethod: " + calleeMethod);

            String categoryStr = SApp.getContext().getString(categoryId);
            String actionStr = SApp.getContext().getString(actionId);
            String labelStr = "";
            if (labelId != 0) {
                labelStr = SApp.getContext().getString(labelId);
            }

            Logger.debug(CLASS_NAME, "sendEvent", "category: " + categoryStr + ", action: " + actionStr
                    + ", label: " + labelStr + ", value: " + value);

            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            eventBuilder.setCategory(categoryStr).setAction(actionStr).setValue(value);
            if (labelStr.length() > 0) {
                eventBuilder.setLabel(labelStr);
            }
            GCAnalyticsManager.getInstance().getTracker().send(eventBuilder.build());

            setTemporaryDatas(categoryId, actionId, labelId, screenName, calleeMethod);
        }

        /**
         * Unlike sendEvent, labelId is always resolved with getString, so it must be a valid
         * string resource id; no follow-up logic runs for timing hits.
         */
        public static void sendTime(int categoryId, int nameId, int labelId, long value, String calleeMethod) {
            Logger.debug(CLASS_NAME, "sendTime", "calleeMethod: " + calleeMethod);

            String categoryStr = SApp.getContext().getString(categoryId);
            String nameStr = SApp.getContext().getString(nameId);
            String labelStr = SApp.getContext().getString(labelId);

            Logger.debug(CLASS_NAME, "sendTime", "category: " + categoryStr + ", name: " + nameStr
                    + ", label: " + labelStr + ", value: " + value);

            GCAnalyticsManager.getInstance().getTracker().send(
                    new HitBuilders.TimingBuilder()
                            .setCategory(categoryStr)
                            .setVariable(nameStr)
                            .setLabel(labelStr)
                            .setValue(value)
                            .build());
        }

        /**
         * Holds state that lives between events. The edit effects are queued as two-element
         * {action, label} arrays indexed by EDIT_EFFECT_ACTION and EDIT_EFFECT_LABEL, and the
         * folder launch means selects which folder-launch follow-up is sent.
         */
        public static final class GCAnalyticsTemporaryDatas {
            public static final int EDIT_EFFECT_ACTION = 0;
            public static final int EDIT_EFFECT_LABEL = 1;

            public static final int FOLDER_LAUNCH_SWIPE = 0;
            public static final int FOLDER_LAUNCH_ICON = 1;

            /**
             * Starts at 0, which equals FOLDER_LAUNCH_SWIPE, so until something sets it a folder
             * launch is reported as a swipe.
             */
            static int mFolderLaunchMeans = 0;

            private static boolean mIsTakenPicture = false;
            private static String mInitialPathName;
            private static ArrayList<int[]> mEditViewEffectList;

            public static void reset() {
                clearEditViewEffect();
            }

            public static void setFolderLaunchMeans(int means) {
                mFolderLaunchMeans = means;
            }

            public static int getFolderLaunchMeans() {
                return mFolderLaunchMeans;
            }

            public static void setInitialAlbumPathName(String pathName) {
                Logger.debug(CLASS_NAME, "setInitialAlbumPathName", "pathName : " + pathName);
                mInitialPathName = pathName;
            }

            public static String getInitialAlbumPathName() {
                return mInitialPathName;
            }

            /**
             * The list is created on first use; duplicates are kept, so an effect applied twice is
             * replayed twice.
             */
            public static void addEditViewEffect(int editEffectAction, int editEffectLabel) {
                if (mEditViewEffectList == null) {
                    mEditViewEffectList = new ArrayList<int[]>();
                }

                int[] effects = {editEffectAction, editEffectLabel};
                mEditViewEffectList.add(effects);
            }

            /**
             * Empties the list but keeps the list object, so later adds reuse it.
             */
            public static void clearEditViewEffect() {
                if (mEditViewEffectList != null)
                    mEditViewEffectList.clear();
            }

            /**
             * Returns the live list, not a copy, and null until the first addEditViewEffect call.
             */
            public static ArrayList<int[]> getEditViewEffectList() {
                return mEditViewEffectList;
            }
        }

        /**
         * Called at the end of each sendEvent to emit follow-up events for the edit and folder
         * categories; other categories do nothing. Example: with the queue [{a1, l1}, {a2, 0}], an
         * edit OK event sends a1 with label l1, then a2 with no label, then empties the queue.
         */
        public static void setTemporaryDatas(int categoryId, int actionId, int labelId, String screenName, String calleeMethod) {
            switch (categoryId) {
                case R.string.ga_event_category_edit:
                    // Confirming edits replays each queued effect as its own edit event with that
                    // effect's action and label, then empties the queue; each replayed event
                    // passes through this method again with its own action id. Cancel discards
                    // the queue, so no effect events are sent.
                    if (actionId == R.string.ga_event_action_edit_effect_ok) {
                        ArrayList<int[]> effectList = GCAnalyticsTemporaryDatas.getEditViewEffectList();
                        if (effectList != null && effectList.size() > 0) {
                            for (int cnt = 0; cnt < effectList.size(); cnt++) {
                                int[] mEffectData = effectList.get(cnt);
                                if (mEffectData != null) {
                                    sendEvent(categoryId, mEffectData[GCAnalyticsTemporaryDatas.EDIT_EFFECT_ACTION],
                                            mEffectData[GCAnalyticsTemporaryDatas.EDIT_EFFECT_LABEL], screenName, calleeMethod);
                                }
                            }
                        }
                        // Clears the queue after the loop so that a later OK event does not replay
                        // these effects again.
                        GCAnalyticsTemporaryDatas.clearEditViewEffect();
                    } else if (actionId == R.string.ga_event_action_edit_effect_cancel) {
                        // clear data
                        GCAnalyticsTemporaryDatas.clearEditViewEffect();
                    }
                    break;
                case R.string.ga_event_category_folder:
                    // The follow-up's action is a by-swipe or by-icon id rather than folder_launch
                    // itself, so the nested call to this method sends nothing more. A means value
                    // other than 0 or 1 sends no follow-up.
                    if (actionId == R.string.ga_event_action_folder_launch) {
                        int folderLaunchMeans = GCAnalyticsTemporaryDatas.getFolderLaunchMeans();
                        if (folderLaunchMeans == GCAnalyticsTemporaryDatas.FOLDER_LAUNCH_SWIPE)
                            sendEvent(categoryId, R.string.ga_event_action_folder_launch_by_swipe, null, screenName, calleeMethod);
                        else if (folderLaunchMeans == GCAnalyticsTemporaryDatas.FOLDER_LAUNCH_ICON)
                            sendEvent(categoryId, R.string.ga_event_action_folder_launch_by_icon, null, screenName, calleeMethod);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
