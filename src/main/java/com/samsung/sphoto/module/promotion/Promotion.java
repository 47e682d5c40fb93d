/*
 * Decides once per preference store whether to show a promotion view, using the current activity's
 * private preferences. onAppLaunch treats empty preferences as a first run and records the
 * installed version name then. On later runs it sets the in-memory showPromo flag when that
 * recorded version is missing or differs from the current one. showPromotion, called after
 * onAppLaunch, acts only on that flag: it persists the shown marker, clears the flag and opens a
 * PromoView. onKeyUp closes the open view on the back key.
 */
package com.samsung.sphoto.module.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import com.samsung.sphoto.SApp;
import com.samsung.sphoto.util.Logger;

public class Promotion {
	private static final String CLASS_NAME = "Promotion";

	private static final boolean DEBUG = false;

	private static final String PREF_KEY_APP_VER = "app_ver";
	private static final String POST_MEMO = "post_memo";
	private static final String PREF_KEY_SHOWN = "ad_shown_";
	private static final String PREF_KEY_FIRST_LAUNCH_VER = "first_app_ver";
	private static final String NULL = "null";

	private boolean showPromo = false;
	private PromoView mPromoView;

	private static Promotion mInstance;

	private Promotion() {
	}

	public static Promotion getInstance() {
		if (mInstance == null) {
			mInstance = new Promotion();
		}
		return mInstance;
	}

	public void onAppLaunch() {
		Activity activity = SApp.getActivity();
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);

		// Once this marker is stored, the whole check is skipped, so later launches never set
		// showPromo again.
		boolean adShown = prefs.getBoolean(PREF_KEY_SHOWN + POST_MEMO, false);
		if (!adShown) {
			boolean firstLaunch = false;
			// An empty store is taken as the first launch; this must be read before the writes
			// below, which make the store non-empty.
			if (prefs.getAll().size() == 0) {
				Logger.debug(CLASS_NAME, "onAppLaunch", "first launch");
				firstLaunch = true;
			}
			String appVer = null;
			try {
				appVer = SApp.getContext().getPackageManager().getPackageInfo(SApp.getContext().getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return;
			}

			// The version is written only while the key is absent, so it keeps the version from
			// the first launch that reached this check.
			if (prefs.getString(PREF_KEY_APP_VER, NULL).equals(NULL)) {
				prefs.edit().putString(PREF_KEY_APP_VER, appVer).apply();
			}

			if (firstLaunch) {
				prefs.edit().putString(PREF_KEY_FIRST_LAUNCH_VER, appVer).apply();
			}
			else {
				String appFirstVer = prefs.getString(PREF_KEY_FIRST_LAUNCH_VER, NULL);

				// Example: the first launch under "1.0" stores first_app_ver "1.0"; a later launch
				// under "1.0" leaves showPromo false, while one under "1.1" sets it. A non-empty
				// store without first_app_ver also sets it.
				if (appFirstVer.equals(NULL) || !appVer.equals(appFirstVer)) {
					showPromo = true;
				}
			}
		}
	}

	public void showPromotion() {
		if (showPromo) {
			Activity activity = SApp.getActivity();
			SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
			// The marker is stored before the view is created, so the next onAppLaunch skips the
			// check.
			prefs.edit().putBoolean(PREF_KEY_SHOWN + POST_MEMO, true).apply();

			showPromo = false;
			show();
		}
	}

	private void show() {
		mPromoView = new PromoView();
		mPromoView.show();
	}

	private boolean close() {
		if (mPromoView == null) return false;

		mPromoView.close();
		mPromoView = null;

		return true;
	}

	/**
	 * Returns true only when a promo view was open and got closed, letting the caller consume the
	 * back key.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return close();
		}
		return false;
	}
}
