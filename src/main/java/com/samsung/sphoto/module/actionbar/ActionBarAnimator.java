/*
 * Shows and hides the top and bottom action bars, either by fading alpha or by sliding
 * translationY, and lets a caller drag them by an offset. The toast layout slides along with the
 * top bar, but only in slide mode. animate() remembers its last request so that repeats are
 * skipped. setActionBarY() moves the bars directly and clears that memory, so the next animate()
 * runs again. A bar is set GONE only when its hide animation ends exactly at the hidden target.
 */
package com.samsung.sphoto.module.actionbar;

import android.animation.Animator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.module.animator.ViewHelper;
import com.samsung.sphoto.util.icon.IconFactory;

public class ActionBarAnimator {
	private static final int DURATION = IconFactory.getAnimShortDuration();
	public static final String ANIM_ALPHA = "alpha";
	public static final String ANIM_TRANS = "translationY";

	/**
	 * Bit flags: bit 1 is the top bar and bit 2 is the bottom bar, so BOTH_ACTIONBAR (3) shows
	 * both and NONE_ACTIONBAR (0) hides both. A bar whose bit is clear is hidden, not left as it
	 * was.
	 */
	public static final int NONE_ACTIONBAR = 0;
	public static final int TOP_ACTIONBAR = 1;
	public static final int BOTTOM_ACTIONBAR = 2;
	public static final int BOTH_ACTIONBAR = 3;
	
	private LinearLayout mTopActionBarIncludeShadow = null;
	private LinearLayout mBottomActionBarIncludeShadow = null;
	private ViewGroup mFastestToastLayout = null;

	private float mActionBarHeight = 0;
	private float mFastestToastHeight = 0;

	/**
	 * Last request handled by animate(). A call that matches both values does nothing, and -1
	 * matches none of the four flag constants.
	 */
	private String mPrevType = "";
	private int mPrevWhich = -1;
	
	/**
	 * Looks the views up in the activity, so its content view must already be set. The two heights
	 * are the slide distances.
	 */
	public ActionBarAnimator(Activity activity) {
		mTopActionBarIncludeShadow = (LinearLayout) activity.findViewById(R.id.ll_top_actionbar_include_shadow);
		mBottomActionBarIncludeShadow = (LinearLayout) activity.findViewById(R.id.ll_bottom_actionbar_include_shadow);
		mFastestToastLayout = (ViewGroup) activity.findViewById(R.id.toast_view_group);
		mActionBarHeight = SApp.getContext().getResources().getDimension(R.dimen.actionbar_total_height);
		mFastestToastHeight = SApp.getContext().getResources().getDimension(R.dimen.fastest_toast_animation_height);						
	}

	
	private static final String CLASS_NAME = "ActionBarAnimator";
	public void animate(String animType, int which){
		// An animType other than ANIM_ALPHA or ANIM_TRANS is still recorded but animates nothing.
		if(!animType.equals(mPrevType) || which != mPrevWhich ){
			mPrevType = animType;
			mPrevWhich = which;
			boolean bTop = (which & TOP_ACTIONBAR) > 0 ? true : false;
			boolean bBottom = (which & BOTTOM_ACTIONBAR) > 0 ? true : false;
			if(animType.equals(ANIM_ALPHA)){
				if(bTop){
						// Resets any slide offset so that a bar hidden by sliding fades back in
						// place. The duration scales with the distance left: from alpha 0.4 the
						// fade-in takes 60% of DURATION, and from 1.0 it takes 0.
						mTopActionBarIncludeShadow.setVisibility(View.VISIBLE);
						ViewHelper.setTranslationY(mTopActionBarIncludeShadow, 0);
						mTopActionBarIncludeShadow.animate().cancel();
						mTopActionBarIncludeShadow.animate().alpha(1.0f)
							.setDuration((int) (DURATION * ((1.0f - mTopActionBarIncludeShadow.getAlpha()) / 1.0f)));
				}else{
						// The fade-out duration is proportional to the current alpha. The end
						// listener sets GONE only if alpha is exactly 0, so a fade cut short by a
						// new show leaves the bar visible.
						mTopActionBarIncludeShadow.animate().cancel();
						mTopActionBarIncludeShadow.animate().alpha(0.0f)
							.setDuration((int) (DURATION * ((mTopActionBarIncludeShadow.getAlpha()) / 1.0f)))
							.setListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animation) {
								}
								
								@Override
								public void onAnimationRepeat(Animator animation) {
								}
								
								@Override
								public void onAnimationEnd(Animator animation) {
									if(mTopActionBarIncludeShadow.getAlpha() == 0.0f){
										mTopActionBarIncludeShadow.setVisibility(View.GONE);
									}
								}
								
								@Override
								public void onAnimationCancel(Animator animation) {
								}
							});
				}

				
				if(bBottom){
						mBottomActionBarIncludeShadow.setVisibility(View.VISIBLE);
						ViewHelper.setTranslationY(mBottomActionBarIncludeShadow, 0);
						mBottomActionBarIncludeShadow.animate().cancel();
						mBottomActionBarIncludeShadow.animate().alpha(1.0f)
								.setDuration((int) (DURATION * ((1.0f - mBottomActionBarIncludeShadow.getAlpha()) / 1.0f)));
				}else{
						mBottomActionBarIncludeShadow.animate().cancel();
						mBottomActionBarIncludeShadow.animate().alpha(0.0f)
							.setDuration((int) (DURATION * ((mBottomActionBarIncludeShadow.getAlpha()) / 1.0f)))
							.setListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animation) {
								}
								
								@Override
								public void onAnimationRepeat(Animator animation) {
								}
								
								@Override
								public void onAnimationEnd(Animator animation) {
									if(mBottomActionBarIncludeShadow.getAlpha() == 0.0f){
										mBottomActionBarIncludeShadow.setVisibility(View.GONE);
									}
								}
								
								@Override
								public void onAnimationCancel(Animator animation) {
								}
							});
				}
			}else if(animType.equals(ANIM_TRANS)){
				if(bTop){
					// Forces alpha to 1 so that a bar faded out earlier is seen while it slides.
					// Top offsets run from -mActionBarHeight (hidden) to 0, so with a height of
					// 100 an offset of -50 gives half of DURATION.
					mTopActionBarIncludeShadow.setVisibility(View.VISIBLE);
					ViewHelper.setAlpha(mTopActionBarIncludeShadow, 1);
					mTopActionBarIncludeShadow.animate().cancel();
					mTopActionBarIncludeShadow.animate().translationY(0)
						.setDuration((int) (DURATION * ((mTopActionBarIncludeShadow.getTranslationY()) / (-1 * mActionBarHeight))));
					
					// The toast layout moves over its own distance, mFastestToastHeight.
					mFastestToastLayout.setVisibility(View.VISIBLE);
					ViewHelper.setAlpha(mFastestToastLayout, 1);
					mFastestToastLayout.animate().cancel();
					mFastestToastLayout.animate().translationY(0)
						.setDuration((int) (DURATION * ((mFastestToastLayout.getTranslationY()) / (-1 * mFastestToastHeight))));
				}else{
					mTopActionBarIncludeShadow.animate().cancel();
					// The duration is the fraction still to travel: with a height of 100 and an
					// offset of -25, (100 - 25) / 100 gives 75% of DURATION.
					mTopActionBarIncludeShadow.animate().translationY(-1 * mActionBarHeight) 
						.setDuration((int) (DURATION * ((mActionBarHeight + mTopActionBarIncludeShadow.getTranslationY()) / mActionBarHeight)))
						.setListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {
							}
							
							@Override
							public void onAnimationRepeat(Animator animation) {
							}
							
							@Override
							public void onAnimationEnd(Animator animation) {
								if(mTopActionBarIncludeShadow.getTranslationY() == -1 * mActionBarHeight){
									mTopActionBarIncludeShadow.setVisibility(View.GONE);
								}
							}
							
							@Override
							public void onAnimationCancel(Animator animation) {
							}
						});
					
					mFastestToastLayout.animate().cancel();
					mFastestToastLayout.animate().translationY(-1 * mFastestToastHeight)
						.setDuration((int) (DURATION * ((mFastestToastHeight + mFastestToastLayout.getTranslationY()) / mFastestToastHeight)))
						.setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animator animation) {
						}
						
						@Override
						public void onAnimationEnd(Animator animation) {
							if(mFastestToastLayout.getTranslationY() == -1 * mFastestToastHeight){
								mFastestToastLayout.setVisibility(View.GONE);
							}
						}
						
						@Override
						public void onAnimationCancel(Animator animation) {
						}
					});
				}
				
				if(bBottom){
					// The bottom bar hides downward, so its offsets run from 0 to
					// +mActionBarHeight, and the signs mirror the top bar's formulas.
					mBottomActionBarIncludeShadow.setVisibility(View.VISIBLE);
					ViewHelper.setAlpha(mBottomActionBarIncludeShadow, 1);
					mBottomActionBarIncludeShadow.animate().cancel();
					mBottomActionBarIncludeShadow.animate().translationY(0)
							.setDuration((int) (DURATION * ((mBottomActionBarIncludeShadow.getTranslationY()) / mActionBarHeight)));
				}else{
						mBottomActionBarIncludeShadow.animate().cancel();
						mBottomActionBarIncludeShadow.animate().translationY(mActionBarHeight)
							.setDuration((int) (DURATION * ((mActionBarHeight - mBottomActionBarIncludeShadow.getTranslationY()) / mActionBarHeight)))
							.setListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animation) {
								}
								
								@Override
								public void onAnimationRepeat(Animator animation) {
								}
								
								@Override
								public void onAnimationEnd(Animator animation) {
									if(mBottomActionBarIncludeShadow.getTranslationY() == mActionBarHeight){
										mBottomActionBarIncludeShadow.setVisibility(View.GONE);
									}
								}
								
								@Override
								public void onAnimationCancel(Animator animation) {
								}
							});
				}
			}
		}
	}
	

	
	/**
	 * Drags the chosen bars by pos pixels. A positive pos moves both bars toward hidden: the top
	 * bar up and the bottom bar down.
	 */
	public void setActionBarY(int which, float pos){
		// The bars were moved outside animate(), so the next animate() request must run.
		mPrevWhich = -1;
		boolean bTop = (which & TOP_ACTIONBAR) > 0 ? true : false;
		boolean bBottom = (which & BOTTOM_ACTIONBAR) > 0 ? true : false;
		if(bTop){
			float curY = mTopActionBarIncludeShadow.getTranslationY();
			curY -= pos;
			// With a height of 100 and an offset of -20, a pos of 30 gives -50, while a pos of -40
			// gives 20, which is clamped to 0.
			if(curY > 0){
				curY = 0;
			}else if(curY < -mActionBarHeight){
				curY = -mActionBarHeight;
			}
			mTopActionBarIncludeShadow.setTranslationY(curY);
			// A bar left GONE by an earlier hide must be shown again for a partial position to be
			// seen.
			if(mTopActionBarIncludeShadow.getVisibility() != View.VISIBLE){
				mTopActionBarIncludeShadow.setVisibility(View.VISIBLE);
				
			}
		}
		
		if(bBottom){
			float curY = mBottomActionBarIncludeShadow.getTranslationY();
			curY += pos;
			// Same clamp as the top bar, over the mirrored range 0 to mActionBarHeight.
			if(curY < 0){
				curY = 0;
			}else if(curY > mActionBarHeight){
				curY = mActionBarHeight;
			}
			mBottomActionBarIncludeShadow.setTranslationY(curY);
			if(mBottomActionBarIncludeShadow.getVisibility() != View.VISIBLE){
				mBottomActionBarIncludeShadow.setVisibility(View.VISIBLE);
				
			}
		}
	}

	
}
