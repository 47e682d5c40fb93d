package com.samsung.sphoto.util.widget.Crouton;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.LinkedList;

/**
 * An in-layout toast: a view added to the activity (or to a view group of it) for the configured
 * time, then taken away with the out animation. Croutons are shown one at a time, in the order
 * show() was called. Call from the main thread.
 */
public class Crouton {

    private static final LinkedList<Crouton> sQueue = new LinkedList<Crouton>();
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static Crouton sCurrent = null;

    private final Activity mActivity;
    private final View mView;
    private final int mViewGroupResId;
    private Configuration mConfiguration = Configuration.DEFAULT;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide(Crouton.this);
        }
    };

    private Crouton(Activity activity, View customView, int viewGroupResId) {
        mActivity = activity;
        mView = customView;
        mViewGroupResId = viewGroupResId;
    }

    /**
     * @param viewGroupResId the view group of the activity that the view is added to
     */
    public static Crouton make(Activity activity, View customView, int viewGroupResId) {
        return new Crouton(activity, customView, viewGroupResId);
    }

    public static Crouton make(Activity activity, View customView) {
        return new Crouton(activity, customView, 0);
    }

    public Crouton setConfiguration(Configuration configuration) {
        mConfiguration = (configuration == null) ? Configuration.DEFAULT : configuration;
        return this;
    }

    public void show() {
        sQueue.add(this);
        if (sCurrent == null) {
            showNext();
        }
    }

    /**
     * Takes the crouton away at once, without animation, or drops it from the queue.
     */
    public void cancel() {
        sQueue.remove(this);
        if (sCurrent == this) {
            detach();
            showNext();
        }
    }

    public static void cancelAllCroutons() {
        sQueue.clear();
        if (sCurrent != null) {
            sCurrent.detach();
        }
    }

    /**
     * Takes the crouton away with its out animation; the next one shows after it.
     */
    public static void hide(final Crouton crouton) {
        sQueue.remove(crouton);
        if (sCurrent != crouton) {
            return;
        }
        sHandler.removeCallbacks(crouton.mHideRunnable);
        if (crouton.mConfiguration.outAnimationResId == 0) {
            crouton.cancel();
            return;
        }
        Animation out = AnimationUtils.loadAnimation(crouton.mActivity, crouton.mConfiguration.outAnimationResId);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posted: the view may not be removed while it draws its animation.
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (sCurrent == crouton) {
                            crouton.cancel();
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        crouton.mView.startAnimation(out);
    }

    private static void showNext() {
        while (sCurrent == null && !sQueue.isEmpty()) {
            sQueue.poll().attach();
        }
    }

    private void attach() {
        ViewGroup parent = null;
        if (mViewGroupResId > 0) {
            parent = (ViewGroup) mActivity.findViewById(mViewGroupResId);
        }
        if (parent == null) {
            parent = (ViewGroup) mActivity.findViewById(android.R.id.content);
        }
        if (parent == null || mActivity.isFinishing()) {
            return;
        }
        mView.clearAnimation();
        if (mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        parent.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mView.startAnimation(AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_in));
        sCurrent = this;
        if (mConfiguration.durationInMilliseconds != Configuration.DURATION_INFINITE) {
            sHandler.postDelayed(mHideRunnable, mConfiguration.durationInMilliseconds);
        }
    }

    private void detach() {
        sHandler.removeCallbacks(mHideRunnable);
        mView.clearAnimation();
        if (mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        sCurrent = null;
    }
}
