package com.samsung.sphoto.util.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.samsung.sphoto.R;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.widget.Crouton.Configuration;
import com.samsung.sphoto.util.widget.Crouton.Crouton;

/**
 * All state is static. One shared toast view, one current crouton and one hide handler serve every
 * caller.
 */
public class FastestToast {
    private static final String CLASS_NAME = "FastestToast";
    private static final int MESSAGE_HIDE = 0;

    public static Crouton mLatestTost = null;
    /**
     * Inflated once with the application context and reused for every later toast, including
     * toasts from other activities.
     */
    private static View mViewHolder = null;
    /**
     * Created when the class loads, so it posts to the looper of that thread.
     */
    private static final InternalHandler mHandler = initInternalHandler();
    /**
     * mSkipper throttles showToast. mInfiniteSkipper serves showToastInfinityShow and is dropped
     * when the hide message runs.
     */
    private static RequestToUpdateTextContinuouslySkipper mSkipper = null;
    private static RequestToUpdateTextContinuouslySkipper mInfiniteSkipper = null;

    /**
     * Tells whether a request comes within the duration plus 800 ms of the last recorded update.
     */
    public static class RequestToUpdateTextContinuouslySkipper {
        // Extra time (0.8 sec) added to the duration
        private static final long REASONABLE_DELAY_TIME = 800;
        private long mUpdateLatestTime;
        private CharSequence mText;

        public void updateCurrentTime() {
            mUpdateLatestTime = System.currentTimeMillis();
        }

        /**
         * True only within the window and with equal text; otherwise the text and time are
         * recorded. The recorded time starts at 0, so a first call takes the else branch and the
         * null text is never compared.
         */
        public boolean isInDuration(final CharSequence text, int duration) {
            final long currentTime = System.currentTimeMillis();
            final long gapTimeBetweenLatestUpdatedAndCurrentTime = currentTime - mUpdateLatestTime;

            if ((gapTimeBetweenLatestUpdatedAndCurrentTime < (duration + REASONABLE_DELAY_TIME))
                    && (mText.equals(text))) {
                return true;
            } else {
                mText = text;
                mUpdateLatestTime = currentTime;
                return false;
            }
        }

        /**
         * Ignores the text for the decision and records it only once the window has passed.
         * Duration 1500 gives a 2300 ms window; -1 gives 799 ms.
         */
        public boolean isInDurationWithoutText(CharSequence text, int duration) {
            final long currentTime = System.currentTimeMillis();
            final long gapTimeBetweenLatestUpdatedAndCurrentTime = currentTime - mUpdateLatestTime;

            if (gapTimeBetweenLatestUpdatedAndCurrentTime < (duration + REASONABLE_DELAY_TIME)) {
                return true;
            } else {
                mText = text;
                mUpdateLatestTime = currentTime;
                return false;
            }
        }

    }

    private static InternalHandler initInternalHandler() {
        return new InternalHandler();
    }

    /**
     * Show a toast for short duration
     * @param activity
     * @param resId    String resource id
     */
    public static void showToastShort(Activity activity,int resId) {
		showToast(activity,activity.getString(resId), R.id.toast_view_group, 1500);
	}
	
	/**
	 * Display the string in {@link CharSequence} for short duration
	 * @param activity
	 * @param text String
	 */
	public static void showToastShort(final Activity activity, final CharSequence text) {
		showToast(activity, text, R.id.toast_view_group, 1500);
	}

    /**
     * Display the string resource for long duration
     * @param activity
     * @param resId String resource id
     */
	public static void showToastLong(final Activity activity, final int resId) {
		showToast(activity, activity.getString(resId), R.id.toast_view_group, 3000);
	}
	
	/**
	 *  Show a toast for long duration
     *  @param activity
     *  @param text     A {@link CharSequence} to be displayed
	 */
	public static void showToastLong(final Activity activity, final CharSequence text) {
		showToast(activity, text, R.id.toast_view_group, 3000);
	}

    /**
     *  Show a toast for specified time duration
     *  @param activity
     *  @param text         A {@link CharSequence} to be displayed
     *  @param duration Display time of a toast
     */
	public static void showToastDuration(final Activity activity, final CharSequence text, final int duration) {
		showToast(activity, text, R.id.toast_view_group, duration);
	}

    /**
     *  Toast showed for an infinite of duration
     * @param activity
     * @param text      String
     */
	public static void showToastInfinity(final Activity activity, final CharSequence text) {
		Logger.debug(CLASS_NAME, "showToastInfinity","text: "+text);
		showToast(activity, text, R.id.toast_view_group, -1);
	}

    /**
     *  Toast showed for an infinite of duration
     * @param activity
     * @param resId  String resource id
     */
	public static void showToastInfinity(final Activity activity, final int resId) {
		showToast(activity, activity.getString(resId), R.id.toast_view_group, -1);
	}

	/**
     * Show a toast for short duration
     * @param activity     {@link Activity}
     * @param attachViewId {@linkplain View} id to attach the toast to
     * @param resId        String resource id
     */
	public static void showToastShort(final Activity activity, final int resId, final int attachViewId) {
		showToast(activity, activity.getString(resId), attachViewId, 1500);
	}

    /**
     * Display the string in {@link CharSequence} for short duration
     * @param activity     {@link Activity}
     * @param attachViewId {@linkplain View} id to attach the toast to

     */
	public static void showToastShort(final Activity activity, final CharSequence text, final int attachViewId) {
		showToast(activity, text, attachViewId, 1500);
	}

    /**
     *  Show a toast for long duration
     *  @param activity
     *  @param attachViewId {@linkplain View} id to attach the toast to
     *  @param resId        String resource id
     */
	public static void showToastLong(final Activity activity, final int resId, final int attachViewId) {
		showToast(activity, activity.getString(resId), attachViewId, 3000);
	}

    /**
     *  Show a toast for long duration
     * @param activity
     * @param attachViewId {@linkplain View} id to attach the toast to
     * @param text         {@link CharSequence}
     */
	public static void showToastLong(final Activity activity, final CharSequence text, final int attachViewId) {
		showToast(activity, text, attachViewId, 3000);
	}

	public static void showToastDuration(final Activity activity, final CharSequence text, final int duration, final int attachViewId) {
		showToast(activity, text, attachViewId, duration);
	}

    /**
     *  Toast showed for a infinite of duration
     *  @param activity
     *  @param attachViewId {@linkplain View} id to attach the toast to
     *  @param resId        String resource id
     */
	public static void showToastInfinity(final Activity activity, final int resId, final int attachViewId) {
		showToast(activity, activity.getString(resId), attachViewId, -1);
	}

    /**
     * Toast showed for a infinite of duration
     * @param activity
     * @param attachViewId {@linkplain View} id to attach the toast to
     * @param text         {@link CharSequence}
     */
	public static void showToastInfinity(final Activity activity, final CharSequence text, final int attachViewId) {
		Logger.debug(CLASS_NAME, "showToastInfinity","text: "+text);
		showToast(activity, text, attachViewId, -1);
	}

	/**
	 * Shows a toast and hides it after the given delay.
	 * This method can be called periodically; while the toast is shown,
	 * only the text is updated and hiding is postponed.
     * @param activity
     * @param text {@link CharSequence}
     * @param delayedHideDuration delay before hiding in milliseconds
	 */
	public static void showToastInfinityShow(final Activity activity, final CharSequence text, final int delayedHideDuration) {
		// Recreated after each hide, since the hide message clears it.
		if (mInfiniteSkipper == null) {
			mInfiniteSkipper = new RequestToUpdateTextContinuouslySkipper();
		}
		// While a toast is up and calls keep coming within the delay plus 800 ms, only the text
		// changes and the hide timer restarts. Steady calls therefore keep one toast alive.
		if (mLatestTost != null && mInfiniteSkipper.isInDurationWithoutText(text, delayedHideDuration)) {
			Logger.debug(CLASS_NAME, "showToastInfinityShow","skip update text: "+text);
			if (mViewHolder != null) {
				final TextView textView = (TextView) mViewHolder.findViewById(R.id.toast_text);
				textView.setText(text);
			}
			mInfiniteSkipper.updateCurrentTime();
			// Keeps a single hide message pending.
			mHandler.removeMessages(MESSAGE_HIDE);
			mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE, delayedHideDuration);
		} else {
			mInfiniteSkipper.updateCurrentTime();
			// Shown with no timeout (-1), so the delayed hide message alone removes it.
			showToast(activity, text, R.id.toast_view_group, -1);
			mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE, delayedHideDuration);
		}
	}

    /**
     * Display a {@link Crouton} based on parameters
     * @param activityContext {@link Activity}
     * @param text            String
     * @param attachViewId    {@linkplain View} id to attach the toast to
     * @param duration        Display duration
     */
	public synchronized static void showToast(final Activity activityContext, final CharSequence text,final int attachViewId, final int duration){

		if (mSkipper == null) {
			mSkipper = new RequestToUpdateTextContinuouslySkipper();
		}
		// While a toast exists, a request within its duration plus 800 ms is dropped, even with
		// other text. After a 1500 ms toast, calls are ignored for 2300 ms.
		if (mLatestTost != null && mSkipper.isInDurationWithoutText(text, duration)) {
			Logger.debug(CLASS_NAME, "showToast","skip update text: "+text);
			return;
		}
		// closeToast also cancels every other crouton, not only this class's.
		if (mLatestTost != null) {
			closeToast();
		}
		mHandler.removeMessages(MESSAGE_HIDE);
		
		// Reuses the shared view, so the previous text is overwritten.
		if (mViewHolder == null) {
			mViewHolder = getCustomToastView(activityContext);
		}

		final TextView textView = (TextView) mViewHolder.findViewById(R.id.toast_text);
		textView.setText(text);

		Crouton crouton;
		// Ids above 0 attach to that view. 0 or less uses the make overload without a view id.
		if (attachViewId > 0) {
			crouton = Crouton.make(activityContext, mViewHolder, attachViewId);
		} else {
			crouton = Crouton.make(activityContext, mViewHolder);
		}
        // The duration goes through unchanged; -1 is what the Infinity methods pass.
        Configuration customConfig = new Configuration.Builder()
        .setDuration(duration)
        .setOutAnimation(R.anim.fade_out)
        .build();

        crouton.setConfiguration(customConfig);
        mLatestTost = crouton;
        mSkipper.updateCurrentTime();
        crouton.show();

		Logger.debug(CLASS_NAME, "showToast","text: "+text);
	}

    /**
     * @param activity {@link Activity}
     * @param resId    String resource id
     */
	public static void showToastOnTop(final Activity activity, final int resId) {
		showToastOnTop(activity, activity.getString(resId));
	}

    /**
     * Shows a {@link Crouton} in the specified Activity. Tapping it cancels the crouton.
     *
     * @param activity {@link Activity}
     * @param text     {@link CharSequence}
     */
	public static void showToastOnTop(final Activity activity, final CharSequence text) {

		// Skips the throttling of showToast and always replaces the current crouton.
		if (mLatestTost != null) {
			mLatestTost.cancel();
		}
		
		if (mViewHolder == null) {
			mViewHolder = getCustomToastView(activity);
		}

		final TextView textView = (TextView) mViewHolder.findViewById(R.id.toast_text);
		textView.setText(text);

		final Crouton crouton = Crouton.make(activity, mViewHolder);
		mViewHolder.setOnClickListener(new View.OnClickListener() { @Override
		public void onClick(View v) { crouton.cancel(); }
		});

        mLatestTost = crouton;
        crouton.show();
		Logger.debug(CLASS_NAME, "showToastOnTop","text: "+text);
	}

	private static View getCustomToastView(final Context context) {
		final LayoutInflater inflater =
				(LayoutInflater) context.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// Inflated with a null parent, so the layout attributes on the XML root are not applied.
		return inflater.inflate(R.layout.custom_toast, null);
	}

	/**
	 * Cancels all croutons even when this class has none showing.
	 */
	public static void closeToast() {
		if (mLatestTost != null) {
			mLatestTost.cancel();
			mLatestTost = null;
		}
		Crouton.cancelAllCroutons();
	}

	private static class InternalHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_HIDE:
				// Acts only while a toast exists. It also drops mInfiniteSkipper, so the next
				// showToastInfinityShow starts a fresh window; mSkipper is kept.
				if (mLatestTost != null) {
					mLatestTost.cancel();
					Crouton.hide(mLatestTost);
					mLatestTost = null;
					mInfiniteSkipper = null;
				}
				break;
			}
		}
	}
}
