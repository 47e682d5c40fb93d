/*
 * Draws a rounded, bordered bar that fills the whole view. init builds a GradientDrawable once,
 * onLayout resizes it to the view whenever the layout changes, and onDraw paints it.
 */
package com.samsung.sphoto.module.thumb.handle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.samsung.sphoto.build.BuildConfig;
import com.samsung.sphoto.util.Logger;

public class Bar extends View {
	private static final String CLASS_NAME = "Handle";
	
	private static final int COLOR_SCROLLBAR_BORDER = Color.parseColor("#BF303030");
	private static final int COLOR_SCROLLBAR = Color.parseColor("#BFFFFFFF");

	
	public Bar(Context context) {
		super(context);
		init();
	}
	
	

	public Bar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Bar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setHandlebarColor(int inactive, int activebase, int activestroke){}
	
	
	private Drawable mScroller;
	/**
	 * Sizes scale with density, and the stroke width is cast to int: density 2 gives a 2 px radius
	 * and a 2 px border, while density 1.5 gives a 1.5 px radius and a 1 px border.
	 */
	private void init() {
	    float density = this.getResources().getDisplayMetrics().density;
	    
	    GradientDrawable out_scroller = new GradientDrawable();
	    out_scroller.setCornerRadius(1.f * density);
	    out_scroller.setColor(COLOR_SCROLLBAR);
	    out_scroller.setStroke((int) (1.f * density), COLOR_SCROLLBAR_BORDER);

	    mScroller = (Drawable) out_scroller;
	 }
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Logger.debug(CLASS_NAME, "onLayout", "changed : " + changed + ", left : " + l + ", t : " + t + ", r : " + r + ", b : " + b);
		// A drawable starts with empty bounds, so without this setBounds it would draw nothing.
		if (changed) {
			mScroller.setBounds(0, 0, getWidth(), getHeight());
			invalidate();
		}
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawn before super.onDraw, so anything the base view draws lands on top of the bar.
		mScroller.draw(canvas);
		if(BuildConfig.DEBUG){
			Logger.debug(CLASS_NAME, "onDraw", mScroller.getBounds() + "");
		}
		super.onDraw(canvas);
	}

	
}
