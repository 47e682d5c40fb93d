/*
 * Spaces a bottom bar of a left icon, a center layout and a right icon by computing margins and
 * the center width from the shorter display side, so the spacing is the same in portrait and
 * landscape. onMeasure runs this sizing once, after the first super.onMeasure, because the
 * children must be findable.
 */
package com.samsung.sphoto.module.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;

public class BottomActionBarLayout extends LinearLayout {

	private boolean initialized = false;
	
	public BottomActionBarLayout(Context context) {
		super(context);
	}

	public BottomActionBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BottomActionBarLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void initialize(){
		
		RelativeLayout mostLeft = (RelativeLayout) findViewById(R.id.ic_most_left);
		LinearLayout centerLayout = (LinearLayout) findViewById(R.id.ll_center_layout);
		RelativeLayout mostRight = (RelativeLayout) findViewById(R.id.ic_most_right);
		int _x = getResources().getDisplayMetrics().widthPixels;
		int _y = getResources().getDisplayMetrics().heightPixels;
		if(_x > _y){
			_x = _y;
		}
			// half of the gap between eight icons spread over the shorter screen side
			int buttonMage = (int)(((float)(_x - SApp.getContext().getResources().getDimension(R.dimen.actionbar_bottom_icon_size) * 8 
			- SApp.getContext().getResources().getDimension(R.dimen.actionbar_side_margin_bottom) * 2) / 7) / 2);
			
			// Worked example: with a shorter side of 1080, icons of 100 and side margins of 20,
			// the gap is (1080 - 800 - 40) / 7 = 34, so buttonMage is 17.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mostLeft.getLayoutParams();
			params.rightMargin = buttonMage;
				
			LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) mostRight.getLayoutParams();
			params2.leftMargin = buttonMage;

			// The center takes what is left after both side margins, the two end icons and their
			// inner margins: 1080 - 40 - 200 - 34 = 806.
			int shotBtnWidth = (int) (_x - SApp.getContext().getResources().getDimension(R.dimen.actionbar_side_margin_bottom) * 2 - SApp.getContext().getResources().getDimension(R.dimen.actionbar_bottom_icon_size) * 2 - buttonMage * 2);
			params = (LinearLayout.LayoutParams) centerLayout.getLayoutParams();
			params.width = shotBtnWidth;
			
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The flag keeps later measure passes from recomputing, so the values stay fixed from the
		// first measure onward.
		if(!initialized){
			initialize();
			initialized = true;
		}
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
}
