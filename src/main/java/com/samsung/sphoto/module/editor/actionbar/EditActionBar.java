/*
 * Builds and drives the editor's action bars for three modes: main, crop and effect. Each index
 * matches a top layout, a bottom layout and a row of btnIds. The constructor inflates all six
 * bars, hooks every button it finds to one shared click listener, and registers the pairs with the
 * shared ActionBar. pushMode and pushSpecialCropMode reset a mode's bottom buttons, push an
 * ActionBar mode and record the index in pushedMode. popMode pops the matching mode and clears
 * pushedMode, so only one pushed mode is tracked at a time.
 */
package com.samsung.sphoto.module.editor.actionbar;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.module.actionbar.ActionBar;
import com.samsung.sphoto.util.icon.IconFactory;
import com.samsung.sphoto.util.icon.SprButton;

public class EditActionBar {
    private static final int[] mMainButtonIds = {R.id.edit_crop_button,
            R.id.edit_filter_button, R.id.rotate_button,
            R.id.delete_button};

    private static final int[] mCropButtonIds = {R.id.image_view_crop_ratio_1,
            R.id.image_view_crop_ratio_2, R.id.image_view_crop_ratio_3,
            R.id.image_view_crop_ratio_4, R.id.image_view_crop_ratio_5,
            R.id.image_view_crop_ratio_6, R.id.image_view_crop_ratio_7,
            R.id.image_view_crop_ratio_8};

    /**
     * Empty, so the effect bottom bar gets no listeners or check-state handling from this class.
     */
    private static final int[] mEffectButtonIds = {};

    // Bottom button ids per edit mode: 0 main, 1 crop, 2 effect
    private static final int[][] btnIds = new int[][]{mMainButtonIds,
            mCropButtonIds, mEffectButtonIds};
    private ActionBar mActionBar = null;

    /**
     * Index 0 is main, 1 crop and 2 effect; later code reads these arrays by fixed index.
     */
    private ViewGroup[] mTopActionbars = new ViewGroup[3];
    private ViewGroup[] mBottomActionbars = new ViewGroup[3];

    private View.OnClickListener mOnClickListener = null;

    /**
     * Both init methods must run before addMode, which receives the inflated views.
     * decideMainOkayBtn(false) then starts the main bar with info shown and okay hidden.
     */
    public EditActionBar(View.OnClickListener clickListener, boolean isFavorite) {
        mActionBar = ActionBar.getActionBar();
        mOnClickListener = clickListener;
        initTopActionBar(isFavorite);
        initBottomActionBar();

        mActionBar.addMode(ActionBar.Mode.EDIT_NORMAL, mTopActionbars[0], mBottomActionbars[0]);
        mActionBar.addMode(ActionBar.Mode.EDIT_CROP, mTopActionbars[1], mBottomActionbars[1]);
        mActionBar.addMode(ActionBar.Mode.EDIT_EFFECT, mTopActionbars[2], mBottomActionbars[2]);
        decideMainOkayBtn(false);

        mActionBar.setTopBackgroundColor(SApp.getContext().getResources().getColor(R.color.gc_actionbar_bottom_background));

    }

    private void initTopActionBar(boolean isFavorite) {
	int[] actionbar_top = {R.layout.actionbar_edit_main_top,
		R.layout.actionbar_edit_crop_top,
		R.layout.actionbar_edit_effect_top};

	int arrayLength = mTopActionbars.length;
	LayoutInflater li = (LayoutInflater) SApp.getContext()
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	SprButton infoBtn = null;
	SprButton okayBtn = null;
	SprButton bckBtn = null;
	SprButton shareBtn = null;
	SprButton black = null;

	// A layout may lack any of these buttons, so each lookup is null-checked. The favour button's
	// checked state follows isFavorite in every top bar that has one.
	for (int i = 0; i < arrayLength; i++) {
	    mTopActionbars[i] = (ViewGroup) li
		    .inflate(actionbar_top[i], null, false);

	    infoBtn = (SprButton) mTopActionbars[i]
		    .findViewById(R.id.btn_edit_info);

	    okayBtn = (SprButton) mTopActionbars[i]
		    .findViewById(R.id.btn_edit_okay);

	    bckBtn = (SprButton) mTopActionbars[i]
		    .findViewById(R.id.btn_previous);

	    shareBtn = (SprButton) mTopActionbars[i]
		    .findViewById(R.id.btn_edit_share);

	    black = (SprButton) mTopActionbars[i].findViewById(R.id.btn_favour);

	    if (infoBtn != null) {
		infoBtn.setOnClickListener(mOnClickListener);
	    }
	    if (okayBtn != null) {
		okayBtn.setOnClickListener(mOnClickListener);
		okayBtn.setThemeColor(Color.WHITE, Color.WHITE);

	    }
	    if (bckBtn != null) {
		bckBtn.setOnClickListener(mOnClickListener);
	    }
	    if (shareBtn != null) {
		shareBtn.setOnClickListener(mOnClickListener);
	    }
	    if (black != null) {
		black.setOnClickListener(mOnClickListener);
		black.setChecked(isFavorite);
	    }

	}
    }

    private void initBottomActionBar() {
	int[] actionbar_bottom = {R.layout.actionbar_edit_main_bottom,
		R.layout.actionbar_edit_crop_bottom,
		R.layout.actionbar_edit_effect_bottom};
	int arrayLength = mBottomActionbars.length;
	LayoutInflater li = (LayoutInflater) SApp.getContext()
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	for (int i = 0; i < arrayLength; i++) {
	    mBottomActionbars[i] = (ViewGroup) li.inflate(actionbar_bottom[i],
		    null, false);

	    // Only the ids listed for the mode are wired; the effect mode's list is empty, so its bar
	    // gets no listeners here.
	    for (int k = 0; k < btnIds[i].length; k++) {
		SprButton btn = (SprButton) mBottomActionbars[i]
			.findViewById(btnIds[i][k]);
		if (btn != null) {
		    btn.setOnClickListener(mOnClickListener);
		}
	    }

	}
    }

    /**
     * Acts only on the main top bar. When active, okay is shown and info hidden, otherwise the
     * reverse; both branches theme okay white.
     */
    private void decideMainOkayBtn(boolean active) {
	SprButton infoBtn = (SprButton) mTopActionbars[0]
		.findViewById(R.id.btn_edit_info);
	SprButton okayBtn = (SprButton) mTopActionbars[0]
		.findViewById(R.id.btn_edit_okay);

	if (active == true) {
	    if (infoBtn != null) {
		infoBtn.setVisibility(View.GONE);
	    }
	    if (okayBtn != null) {

		okayBtn.setVisibility(View.VISIBLE);
		okayBtn.setThemeColor(Color.WHITE, Color.WHITE);

	    }
	} else {
	    if (infoBtn != null) {
		infoBtn.setVisibility(View.VISIBLE);
	    }
	    if (okayBtn != null) {
		okayBtn.setVisibility(View.GONE);
		okayBtn.setThemeColor(Color.WHITE, Color.WHITE);

	    }
	}

    }

    /**
     * Returns without popping when pushedMode is 0, which includes after pushMode(0). A pushed
     * value of 1 pops EDIT_CROP and 2 pops EDIT_EFFECT. The active flag only toggles the main
     * bar's okay and info buttons.
     */
    public void popMode(boolean active) {
	if (pushedMode == 0) {
	    return;
	}
	decideMainOkayBtn(active);
	int mode = 0;

	if (pushedMode == 1) {
	    mode = ActionBar.Mode.EDIT_CROP;
	} else if (pushedMode == 2) {
	    mode = ActionBar.Mode.EDIT_EFFECT;
	}
	mActionBar.popMode(mode);
	pushedMode = 0;
    }

    /**
     * Hides the given mode's bottom buttons but always pushes EDIT_CROP. Recording mode lets
     * popMode map it back: mode 1 later pops EDIT_CROP.
     */
    public void pushSpecialCropMode(int mode) {
	resetBottomButtons(mode, true);

	mActionBar.pushMode(ActionBar.Mode.EDIT_CROP);
	pushedMode = mode;
	return;
    }

    public void pushMode(int mode) {

	// Mode must be 0, 1 or 2, since it indexes both the bar and id arrays; the buttons are made
	// visible here.
	resetBottomButtons(mode, false);
	int actionbar_mode = 0;

	if (mode == 1) {
	    actionbar_mode = ActionBar.Mode.EDIT_CROP;
	} else if (mode == 2) {
	    actionbar_mode = ActionBar.Mode.EDIT_EFFECT;
	} else if (mode == 0) {
	    actionbar_mode = ActionBar.Mode.EDIT_NORMAL;
	}

	mActionBar.pushMode(actionbar_mode);
	pushedMode = mode;

    }

    private int pushedMode = 0;

    /**
     * For crop or effect, each button is set gone or visible according to state, and only the
     * first is checked, with its icon animated, so the first crop ratio starts selected. For main,
     * every button is unchecked and visibility is left alone.
     */
    private void resetBottomButtons(int mode, boolean state) {
	ViewGroup vg = mBottomActionbars[mode];
	int[] ids = btnIds[mode];
	SprButton[] btns = new SprButton[ids.length];

	if (mode != 0) {
	    for (int i = 0; i < btns.length; i++) {
		btns[i] = (SprButton) vg.findViewById(ids[i]);
		if (state == true) {
		    btns[i].setVisibility(View.GONE);

		} else {
		    btns[i].setVisibility(View.VISIBLE);
		}
		if (i == 0) {
		    btns[i].setChecked(true);
		    btns[i].doIconAnimation(true);
		} else {
		    btns[i].setChecked(false);
		}
	    }
	} else {
	    for (int i = 0; i < btns.length; i++) {
		btns[i] = (SprButton) vg.findViewById(ids[i]);
		btns[i].setChecked(false);
	    }
	}
    }

    /**
     * Writes into the crop top bar at index 1.
     */
    public void setCropResolution(String resolution) {
	TextView tv = (TextView) mTopActionbars[1]
		.findViewById(R.id.tv_edit_crop_resolution);
	tv.setText(resolution);
    }

    /**
     * id is an index into btnIds[mode], not a view id; for example, mode 1 with id 2 selects the
     * third crop ratio. The method returns false as soon as the target is found already checked,
     * so reselecting reports no change. Otherwise the target is checked, the others unchecked, and
     * its icon animated.
     */
    public boolean onBottomButtonClick(int mode, int id) {
	ViewGroup vg = mBottomActionbars[mode];
	int[] ids = btnIds[mode];
	SprButton[] btns = new SprButton[ids.length];
	for (int i = 0; i < btns.length; i++) {
	    btns[i] = (SprButton) vg.findViewById(ids[i]);
	    if (i == id) {
		if (btns[i].isChecked()) {
		    return false;
		}
		btns[i].setChecked(true);
	    } else {
		btns[i].setChecked(false);
	    }

	}
	btns[id].doIconAnimation(true);
	return true;
    }

    public void onRotateButtonClick() {

	final SprButton btn = (SprButton) mBottomActionbars[0]
		.findViewById(R.id.rotate_button);
	btn.animate().cancel();

	// Snaps the current angle to the nearest multiple of 90 before adding 90, so a click during an
	// overshoot still lands on a right angle. For example, at 170°: round(1.89) = 2, and 2 × 90 +
	// 90 = 270.
	int toRotate = Math.round(btn.getRotation() / 90f) * 90 + 90;
	btn.animate().rotation(toRotate).setDuration(
		IconFactory.getAnimShortDuration()).setInterpolator(
		new OvershootInterpolator()).setListener(
		new Animator.AnimatorListener() {
		    @Override
		    public void onAnimationStart(Animator animation) {

		    }

		    @Override
		    public void onAnimationEnd(Animator animation) {
			if (btn != null) {
			    // At each full turn (360, 720 and so on) the angle is reset to 0, so it does not
			    // grow without bound. The int cast drops any fraction before the check.
			    int rotation = (int) btn.getRotation();
			    if (rotation % 360 == 0) {
				btn.setRotation(0f);
			    }
			}
		    }

		    @Override
		    public void onAnimationCancel(Animator animation) {

		    }

		    @Override
		    public void onAnimationRepeat(Animator animation) {

		    }
		});

    }

    public void hideActionbar() {
	mActionBar.setActionBarToShow("translationY", 0);
    }

    public void showActionbar() {
	mActionBar.setActionBarToShow("alpha", 3);
    }

    /**
     * Pops the main edit mode registered in the constructor.
     */
    public void close() {
	mActionBar.popMode(ActionBar.Mode.EDIT_NORMAL);
    }
}
