/*
 * Decides when to show one-shot usage guides and keeps per-guide state in the activity's
 * SharedPreferences: how many times the guide was shown, when its function was last used and when
 * the guide was last shown, plus the app's first launch time. onStartApp must run first. It loads
 * the preferences, builds the in-memory set of terminated guides, starts tracking orientation and
 * tries the launch guides in order until one shows. Callers report a performed function through
 * showGuideAndMarkUsedFunction. showGuide then requires that the guide was shown fewer than twice,
 * that its function was not used in the past week, that a week has passed since it was last shown
 * and that no guide is showing. One static GuideView is reused, and its close listener clears
 * isShowing.
 */
package com.samsung.sphoto.module.guide;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.samsung.sphoto.SApp;
import com.samsung.sphoto.sensor.ActivityOrientation;
import com.samsung.sphoto.util.Logger;

import java.util.HashSet;

public class GuideController {
    private static SharedPreferences mPreference;
    private static int mOrientation;
    /**
     * Suffix appended to each preference key and to each entry in mGuideTerminated. Changing it
     * leaves earlier stored values unread, which resets every guide.
     */
    private static final String DEBUG_VER = "0";
    /**
     * ONE_WEEK is 3,600,000 × 24 × 7 = 604,800,000 ms.
     */
    private static final long ONE_HOUR = 60 * 60 * 1000;
    private static final long ONE_WEEK = ONE_HOUR * 24 * 7;
    private static final String CLASS_NAME = "GuideController";
    /**
     * These are key prefixes with the guide name appended, for example "function_count_0" +
     * "auto_sync" gives "function_count_0auto_sync".
     */
    private static final String PREF_KEY_FUNCTION_TIME = "function_time_" + DEBUG_VER;
    private static final String PREF_KEY_FUNCTION_SHOW_COUNT = "function_count_" + DEBUG_VER;
    private static final String PREF_KEY_GUIDE_SHOW_TIME = "show_guide_time" + DEBUG_VER;
    public static final String APP_FIRST_LAUNCHED_TIME = "app_launched" + DEBUG_VER;
    private static long mAppFirstLaunchTime;

    public static final String GUIDE_FOLDER_MOVE_GESTURE = GuideView.GUIDE_FOLDER_MOVE_GESTURE;
    public static final String GUIDE_DELETE_SCROLL_GESTURE = GuideView.GUIDE_DELETE_SCROLL_GESTURE;
    public static final String GUIDE_EDIT_DOUBLE_TAP = GuideView.GUIDE_EDIT_DOUBLE_TAP;
    public static final String GUIDE_AUTO_SYNC = GuideView.GUIDE_AUTO_SYNC;
    public static final String GUIDE_AUTO_SYNC_SPLASH = GuideView.GUIDE_AUTO_SYNC_SPLASH;
    /**
     * Launch order: the splash is tried first, then the folder-move guide. showGuideOnLaunch stops
     * at the first one that shows.
     */
    private static final String GUIDE_ITERATE_ARRAY[] = { GUIDE_AUTO_SYNC_SPLASH, GUIDE_FOLDER_MOVE_GESTURE};
    /**
     * Holds all five guide names, so isShowOnPerform is true for each name in GUIDE_ALL.
     */
    private static final String GUIDE_SHOW_ON_PERFORM[] = {GUIDE_AUTO_SYNC_SPLASH, GUIDE_FOLDER_MOVE_GESTURE, GUIDE_EDIT_DOUBLE_TAP, GUIDE_DELETE_SCROLL_GESTURE, GUIDE_AUTO_SYNC };
    private static final String GUIDE_ALL[] = {GUIDE_FOLDER_MOVE_GESTURE, GUIDE_EDIT_DOUBLE_TAP, GUIDE_DELETE_SCROLL_GESTURE, GUIDE_AUTO_SYNC, GUIDE_AUTO_SYNC_SPLASH };

    private static GuideView mGuideView = new GuideView();
    /**
     * Holds guide name + DEBUG_VER, so every lookup must append the same suffix. The set lasts
     * until destroy and is rebuilt from preferences by onStartApp.
     */
    private static HashSet<String> mGuideTerminated = new HashSet<String>();

    private static String mShowingGuideName;
    private static boolean isShowing = false;
    private static int mFragmentId;

    /**
     * Keeps mOrientation current so the next guide shown inflates the layout for the current
     * rotation.
     */
    private static ActivityOrientation.OrientationChangeListener mOrientationListener = new ActivityOrientation.OrientationChangeListener() {
        @Override
        public void onChange(int orientation) {
            setOrientation(orientation);
        }
    };

    public static void onStartApp() {
        // SApp.getActivity() must be non-null here, since no null check is made.
        mPreference = SApp.getActivity().getPreferences(Context.MODE_PRIVATE);

        // Cache Guide show-count
        for( int i=0;i<GUIDE_ALL.length;i++ ) {
            // A missing count reads as -1. A count of 2 or more terminates any guide; the splash
            // is already terminated after one showing. For example, count 1 terminates the splash
            // but leaves the folder-move guide eligible.
            long showCount = mPreference.getInt(PREF_KEY_FUNCTION_SHOW_COUNT + GUIDE_ALL[i], -1);
            if( showCount > 1 ) {
                Logger.debug(CLASS_NAME,"onStartApp", "Terminated guide : " + GUIDE_ALL[i] );
                mGuideTerminated.add(GUIDE_ALL[i] + DEBUG_VER);
            } else if( showCount > 0 && GUIDE_ALL[i].equals(GUIDE_AUTO_SYNC_SPLASH)) {
                mGuideTerminated.add(GUIDE_ALL[i] + DEBUG_VER);
            }
        }

        // Init app launch time
        long firstLaunchedTime = mPreference.getLong(APP_FIRST_LAUNCHED_TIME, -1);
        // The value -1 marks the first run, so the current time is stored once and later launches
        // read it back.
        if( firstLaunchedTime == -1 ) {
            firstLaunchedTime = System.currentTimeMillis();
            mPreference.edit().putLong(APP_FIRST_LAUNCHED_TIME, firstLaunchedTime).apply();
        }
        mAppFirstLaunchTime = firstLaunchedTime;

        // Orientation is set before showGuideOnLaunch so the first guide gets the layout for the
        // current rotation.
        setOrientation(ActivityOrientation.getInstance().getOrientation());
        ActivityOrientation.getInstance().registerChangeListener(mOrientationListener);
        showGuideOnLaunch();
    }

    public static void destroy() {
        ActivityOrientation.getInstance().deregisterChangeListener(mOrientationListener);
        // Clearing the set means a later onStartApp rebuilds it only from the stored counts.
        mGuideTerminated.clear();
    }

    private static void showGuideOnLaunch() {
        for( int i=0;i<GUIDE_ITERATE_ARRAY.length;i++) {
            // showGuideOnly also returns true while a guide view is already added, which likewise
            // stops the loop.
            if( showGuideOnly(GUIDE_ITERATE_ARRAY[i]) ) {
                break;
            }
        }
    }

    private static boolean passOneWeek(String guideName) {
        // Is more than a week after last guide-showing?
        mPreference = SApp.getActivity().getPreferences(Context.MODE_PRIVATE);
        // A guide never shown reads as 0, so currTime − 0 is far beyond a week and the check
        // passes.
        long prevTime = mPreference.getLong(PREF_KEY_GUIDE_SHOW_TIME + guideName, 0);
        long currTime = System.currentTimeMillis();
        if( currTime - prevTime < ONE_WEEK ) {
            return false;
        } else {
            return true;
        }
    }

    private static boolean showGuide(String guideName) {
        // The gates run only when no guide view is added; otherwise the method reports true and
        // changes nothing.
        if( mGuideView == null || !mGuideView.isAdded() ) {
            int count = mPreference.getInt(PREF_KEY_FUNCTION_SHOW_COUNT + guideName, 0);

            // Already shown twice?
            // Terminate the guide.
            if( count >= 2 ) {
                return false;
            }

            // Was the function used within the last week?
            // Consider that user has mastered the function(guide)
            long prevExecTime = mPreference.getLong(PREF_KEY_FUNCTION_TIME + guideName, 0);
            long currTime = System.currentTimeMillis();
            // A stored use time of 0 means never used. For example, a use 2 days ago is less than
            // ONE_WEEK, so the count goes from 0 to 1, the guide is terminated for this session
            // and nothing is shown.
            if( prevExecTime != 0 && currTime - prevExecTime < ONE_WEEK ) {
                mPreference.edit().putInt(PREF_KEY_FUNCTION_SHOW_COUNT + guideName, count + 1).apply();
                mGuideTerminated.add(guideName + DEBUG_VER);
                return false;
            }

            // Is more than a week after last showing?
            if( !passOneWeek(guideName) ) {
                return false;
            }

            // Blocks a second guide while one is open; onClose resets the flag.
            if( isShowing == true ) {
                return false;
            }

            // Judgement passed. Show the guide.
            isShowing = true;
            // The count and show time are written before show, so a repeated call sees the updated
            // state.
            SharedPreferences.Editor editor = mPreference.edit();
            editor.putInt(PREF_KEY_FUNCTION_SHOW_COUNT + guideName, count + 1);
            editor.putLong(PREF_KEY_GUIDE_SHOW_TIME + guideName, currTime);
            editor.apply();

            show(guideName);
            return true;
        } else {
            return true;
        }
    }

    /**
     * Returns true only when showGuide reports a shown or already-added guide. markUseFunction
     * runs after showGuide because a use time of now, stored first, would make the week-of-use
     * check terminate the guide before it could show.
     */
    public static boolean showGuideAndMarkUsedFunction(String guideName) {
        boolean result = false;
        // Fetches preferences lazily when called before onStartApp, and gives up with false if no
        // activity is available.
        if( mPreference == null ) {
            Activity activity = SApp.getActivity();
            if( activity == null ) {
                return false;
            } else {
                mPreference = activity.getPreferences(Context.MODE_PRIVATE);
            }
        }

        if( !mGuideTerminated.contains(guideName + DEBUG_VER ) ) {
            if (isShowOnPerform(guideName) ) {
                if( showGuide(guideName) ) {
                    result = true;
                }
            }
            markUseFunction(guideName);
        }
        return result;
    }

    /**
     * Unlike showGuideAndMarkUsedFunction, this does not record the function as used.
     */
    public static boolean showGuideOnly(String guideName) {
        if( !mGuideTerminated.contains(guideName + DEBUG_VER) ) {
            return showGuide(guideName);
        } else {
            return false;
        }
    }

    /**
     * The callback is stored on the shared GuideView, which runs it once on close and then drops
     * it.
     */
    public static void setOnCloseCallback(Runnable onCloseCallback) {
        if( mGuideView != null ) {
            mGuideView.setOnCloseCallback(onCloseCallback);
        }
    }

    /**
     * Use time is recorded only for guides not yet terminated this session.
     */
    public static void markUseFunction(String functionName) {
        if( !mGuideTerminated.contains(functionName + DEBUG_VER ) ) {
            mPreference = SApp.getActivity().getPreferences(Context.MODE_PRIVATE);
            mPreference.edit().putLong(PREF_KEY_FUNCTION_TIME + functionName, System.currentTimeMillis()).apply();
        }
    }

    private static boolean isShowOnPerform(String guideName) {
        for( int i=0; i<GUIDE_SHOW_ON_PERFORM.length;i++ ) {
            if( guideName.equals(GUIDE_SHOW_ON_PERFORM[i]) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * The close listener is set again on each show, so isShowing always returns to false when the
     * view closes. The orientation is fixed when the guide is shown.
     */
    private static void show(String guideName) {
        mGuideView.setOnCloseListener(new GuideView.OnCloseListener() {
            @Override
            public void onClose() {
                GuideController.onClose();
            }
        });
        mGuideView.setGuideName(guideName, mOrientation);
        mGuideView.show();
    }

    private static boolean close() {
        // Returns true only when a visible guide was closed, telling the key handler the event was
        // used.
        if( !mPause && (mGuideView != null && mGuideView.isAdded())) {
            mGuideView.close();
            return true;
        } else {
            return false;
        }
    }

    private static void onClose() {
        isShowing = false;
    }

    /**
     * Only the back key is handled. Returning false while paused or when no guide is added lets
     * the caller process back normally.
     */
    public static boolean onKeyUp(int keyCode, KeyEvent event) {
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            if( mPause ) {
                return false;
            }
            return close();
        }
        return false;
    }

    /**
     * Set by the activity lifecycle through onResume and onPause; while true, close does nothing.
     */
    private static boolean mPause = false;

    public static void onResume() {
        mPause = false;
    }

    public static void onPause() {
        mPause = true;
    }

    /**
     * Long-pressing volume down closes a shown guide, but false is always returned so the key
     * event is never consumed.
     */
    public static boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) {
            close();
        }
        return false;
    }

    private static void setOrientation(int orientation) {
        if( mOrientation != orientation ) {
            mOrientation = orientation;
        }
    }


}
