/*
 * Caches one trust icon view per list position and spins it in repeated -90 degree turns while
 * that position is marked busy. Each turn takes one second; onAnimationEnd clears the flag and
 * calls startAnimation again, so the spin continues until cancelAnimation or clear cancels it.
 * Cancelling sets the animator duration to a large sentinel, which onAnimationEnd checks so it
 * does not restart. clear drops the singleton so the next getInstance starts with empty maps.
 */
package com.samsung.sphoto.module.folderlist;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.util.DpValues;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.icon.IconFactory;

import java.util.HashMap;

public class FolderListTrustIconFactory {
    private static final String CLASS_NAME = "FolderListTrustIconFactory";
	private static FolderListTrustIconFactory mInstance = null;
	private HashMap<Integer, View> mIconList;
	/**
	 * Position to whether a rotation is running; a missing entry counts as idle for startAnimation
	 * but as running for cancelAnimation.
	 */
	private HashMap<Integer, Boolean> mIconAnimationStatus;
	private final static int rotationDegree = -90;
	private final static int rotationDuration = 1000;
	private FolderListTrustIconFactory() {
		mIconList = new HashMap<Integer, View>();
		mIconAnimationStatus = new HashMap<Integer, Boolean>();
	}
	public static FolderListTrustIconFactory getInstance() {
		if(mInstance == null)
			mInstance = new FolderListTrustIconFactory();
		return mInstance;
	}
	/**
	 * Returns the cached view for curPos, creating and caching one on first use, so each position
	 * keeps the same view.
	 */
	public View getTrustIcon(int curPos) {
		View View =mIconList.get(curPos); 
		if(View == null) {
			View = getNewIcon(curPos);
			mIconList.put(curPos, View);
		}	
		return View;
	}
	/**
	 * Creates a 32 dp square pinned to the bottom-right of a RelativeLayout parent, inset by the
	 * element padding. The listener captures index, so each view restarts only its own position.
	 */
	private View getNewIcon(final int index) {
		View View = new View(SApp.getContext());
		RelativeLayout.LayoutParams LlP = new RelativeLayout.LayoutParams(DpValues.get(32), DpValues.get(32));
		LlP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		LlP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		LlP.rightMargin = SApp.getContext().getResources().getDimensionPixelSize(R.dimen.folderlist_element_padding);
		LlP.bottomMargin = SApp.getContext().getResources().getDimensionPixelSize(R.dimen.folderlist_element_padding);
		View.setLayoutParams(LlP);
		View.setId(R.id.folder_list_trust_icon);
		View.setContentDescription(SApp.getContext().getResources().getString(R.string.description_trusted));
		// The listener is attached to the view's ViewPropertyAnimator, so it stays in effect for
		// every later animate() call on this view.
		View.animate().setListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				Logger.debug(CLASS_NAME, "startTrustIconRotation", "onAnimationStart");
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				mIconAnimationStatus.put(index, false);
				// Only the sentinel set in onAnimationCancel reaches 999999; a normal one-second
				// turn is below it and starts the next turn.
				if(animation.getDuration() < 999999) {
					Logger.debug(CLASS_NAME, "startTrustIconRotation", "onAnimationEnd");
					startAnimation(index);
				}
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				Logger.debug(CLASS_NAME, "startTrustIconRotation", "onAnimationCancel");
				animation.setDuration(999999);
			}
		});
		return View;
	}
	/**
	 * Cancelling each view's animator fires the cancel and end callbacks, so none of them
	 * restarts. The cache is then emptied and the singleton dropped.
	 */
	public void clear() {
		for (View v : mIconList.values())
			v.animate().cancel();
		mIconList.clear();
		mInstance = null;
	}
	/**
	 * Detaches the view from its parent but keeps it cached, so getTrustIcon returns the same view
	 * when it is added again.
	 */
	public void removeTrustIconFromView(int pos) {
		View View = mIconList.get(pos);
		if(View != null ) {
			ViewGroup Parent = (ViewGroup)View.getParent();
			if(Parent != null)
				Parent.removeView(View);
		}
	}
    /**
     * Starts a turn only when the position is not already marked running, so repeated calls do not
     * stack rotations.
     */
    public void startAnimation(int curPos) {
		Boolean anim = mIconAnimationStatus.get(curPos);
		anim = anim == null ? false : anim;
		if(anim == false) {
			mIconAnimationStatus.put(curPos, true);
			View v = getTrustIcon(curPos);
			IconFactory.setBackgroundCompat(v, IconFactory.getDrawableForResource(R.drawable.ic_trust_status,1));
			// setDuration(1000) overwrites a cancel sentinel left from earlier, so restarting
			// after a cancel works.
			v.animate().rotationBy(rotationDegree).setDuration(rotationDuration).setInterpolator(new LinearInterpolator()).start();
			
		}
	}
    /**
     * Because a missing entry counts as running, a position that never spun is still reset to zero
     * rotation with the start icon, creating its view if needed.
     */
    public void cancelAnimation(int curPos) {
		Boolean anim = mIconAnimationStatus.get(curPos);
		anim = anim == null ? true : anim;
		if(anim == true) {
			// The flag is cleared before cancel, so the end callback that cancel triggers sees the
			// sentinel and does not restart.
			mIconAnimationStatus.put(curPos, false);
			View v = getTrustIcon(curPos);
			v.animate().cancel();
			// rotationBy accumulates across turns, so the angle is reset explicitly.
			v.setRotation(0f);
			IconFactory.setBackgroundCompat(v, IconFactory.getDrawableForResource(R.drawable.ic_trust_start,1));
		}
	}
}
