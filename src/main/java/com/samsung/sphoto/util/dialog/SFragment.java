/*
 * Hosts a ready-made dialog view as a support fragment and animates it in and out. A caller claims
 * an instance with startFragment, supplies the view through setContent before the fragment creates
 * its view, and may set an AnimationCallback. Once the view exists, the background fades in and
 * the dialog box scales up. close runs a shorter reverse animation and reports its end through the
 * callback. Two flags track whether the fragment is claimed and whether its state has been saved,
 * so checkStateLoss can report when a transaction would be unsafe to commit.
 */
package com.samsung.sphoto.util.dialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import com.samsung.sphoto.R;
import com.samsung.sphoto.util.Logger;

public class SFragment extends Fragment {
	private static final String CLASS_NAME = "SFragment";

	private View mContent;
	private AnimationCallback mAnimCallback;

	/**
	 * True from startFragment until onDestroy; it guards against handing out the same instance
	 * twice.
	 */
	private boolean mUsed = false;
	/**
	 * True between onSaveInstanceState and the next onResume, while fragment transactions would
	 * lose state.
	 */
	private boolean mIsSavedInstance = false;

	/**
	 * Returns null when already claimed, otherwise marks the fragment in use and returns it for
	 * chaining.
	 */
	public SFragment startFragment() {
		if (mUsed) {
			return null;
		}

		mUsed = true;
		mIsSavedInstance = false;

		return this;
	}

	@Override
	public void onAttach(Activity activity) {

		Logger.debug(CLASS_NAME, "onAttach", "activity state: " + (activity != null));

		super.onAttach(activity);
	}

	public void setContent(View content) {
		this.mContent = content;
	}

	public void setAnimationCallback(AnimationCallback callback) {
		this.mAnimCallback = callback;
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns whatever setContent stored; without it, the fragment has no view and start does
		// nothing.
		return mContent;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		start();
	}

	@Override
	public void onResume() {
		super.onResume();

		mIsSavedInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		mIsSavedInstance = true;
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		mUsed = false;

		super.onDestroy();
	}

	/**
	 * True when the fragment is not claimed or its state is already saved, so callers can skip
	 * committing transactions.
	 */
	public boolean checkStateLoss() {
		return (!mUsed || mIsSavedInstance) ? true : false;
	}

	/**
	 * Fades the background alpha from 0 to 1 over 150 ms while the dialog box scales from 0.7 to 1
	 * over 120 ms; views missing from the content are skipped.
	 */
	private void start() {
		if (mContent != null) {
			View bg = mContent.findViewById(R.id.rl_dialog_background);

			if (bg != null) {
				ObjectAnimator anim = new ObjectAnimator();
				anim.setTarget(bg);
				anim.setDuration(150);
				anim.setPropertyName("alpha");
				anim.setInterpolator(new AccelerateInterpolator());
				anim.setFloatValues(0.0f, 1.0f);
				anim.start();
			}

			View dialog = mContent.findViewById(R.id.ll_dialog);

			if (dialog != null) {
				ObjectAnimator anim = new ObjectAnimator();
				anim.setTarget(dialog);
				anim.setDuration(120);
				anim.setPropertyName("scaleX");
				anim.setFloatValues(0.7f, 1.0f);
				anim.start();
				anim = new ObjectAnimator();
				anim.setTarget(dialog);
				anim.setDuration(120);
				anim.setPropertyName("scaleY");
				anim.setFloatValues(0.7f, 1.0f);
				anim.start();
			}
		}
	}

	/**
	 * Requires setContent to have been called first. Only the 50 ms background fade carries the
	 * listener, so the callback fires once it ends or is cancelled. The scale-down to 0.5 runs
	 * alongside it for the same length.
	 */
	public void close() {
		View bg = mContent.findViewById(R.id.rl_dialog_background);
		{
			ObjectAnimator anim = new ObjectAnimator();
			anim.setTarget(bg);
			anim.setDuration(50);
			anim.setPropertyName("alpha");
			anim.setInterpolator(new AccelerateInterpolator());
			anim.setFloatValues(1.0f, 0.0f);
			anim.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animator) {
				}

				@Override
				public void onAnimationEnd(Animator animator) {
					if (mAnimCallback != null) {
						mAnimCallback.onAnimationFinish();
					}
				}

				@Override
				public void onAnimationCancel(Animator animator) {
					if (mAnimCallback != null) {
						mAnimCallback.onAnimationFinish();
					}
				}

				@Override
				public void onAnimationRepeat(Animator animator) {
				}
			});
			anim.start();
		}
		View dialog = mContent.findViewById(R.id.ll_dialog);
		{
			ObjectAnimator anim = new ObjectAnimator();
			anim.setTarget(dialog);
			anim.setDuration(50);
			anim.setPropertyName("scaleX");
			anim.setFloatValues(1.0f, 0.5f);
			anim.start();
			anim = new ObjectAnimator();
			anim.setTarget(dialog);
			anim.setDuration(50);
			anim.setPropertyName("scaleY");
			anim.setFloatValues(1.0f, 0.5f);
			anim.start();
		}
	}

	public interface AnimationCallback {
		void onAnimationFinish();
	}
}
