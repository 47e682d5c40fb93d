/*
 * Horizontal progress bar that draws a centred white text label over the bar, showing either a
 * percentage or current / max. setValues sets the max and progress, then rebuilds the label;
 * setMode replaces the fill with a solid clip drawable whose colour depends on the sync direction.
 */
package com.samsung.sphoto.module.folderlist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;

import com.samsung.sphoto.SApp;

public class D2DProgressBar extends ProgressBar {

	public static final int PROGRESS_COUNT_MODE_PERCENTAGE 				= 0;
	public static final int PROGRESS_COUNT_MODE_COUNT 					= 1;
	
	private Paint mTextPaint;
	private String mText;
	
	public D2DProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}

	public D2DProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public D2DProgressBar(Context context) {
		super(context);
		initialize(null);
	}
	
	private void initialize(AttributeSet attrs) {
		// The label starts as "0 / 0" until setValues or setTextMode replaces it.
		mText = "0" + " / "+"0";
		mTextPaint = new Paint();
		mTextPaint.setColor(Color.WHITE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setBackground(SApp.getContext().getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
		} else {
			setBackgroundDrawable(SApp.getContext().getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
		}
		
		setBackgroundColor(Color.GRAY);
	}
	
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Text size is the canvas height minus 4 px, so the label nearly fills the bar's height.
		mTextPaint.setTextSize(canvas.getHeight()-4);
		
		Rect boundsText = new Rect();
		mTextPaint.getTextBounds(mText, 0, mText.length(), boundsText);
		
		// Subtracting the bounds' centre puts the text's visual centre at the view's centre;
		// centerY is negative above the baseline, which pushes the baseline below the midpoint.
		int hPos = this.getWidth()/2 - boundsText.centerX();
		int vPos = this.getHeight()/2 - boundsText.centerY();
		
		canvas.drawText(mText, hPos, vPos, mTextPaint);
	}
	
	public synchronized void setText(String text) {
		mText = text;
		drawableStateChanged();
	}
	
	public synchronized void setTextMode(int mode){
		// Progress 5 of max 20 gives "25%" or "5 / 20"; with max 0 the division is NaN, which the
		// int cast turns into "0%".
		mText = mode == PROGRESS_COUNT_MODE_PERCENTAGE ?  (Integer.toString((int)(((float)getProgress()/(float)(getMax()))*100))+"%")  : Integer.toString(getProgress()) + " / " + Integer.toString(getMax());
		drawableStateChanged();
	}
	
	public synchronized void setValues(int Current, int Max, int progressMode) {
		// The max is set before the progress so setProgress is not clamped against the old max;
		// the label is built after both.
		setMax(Max);
		setProgress(Current);
		
		setTextMode(progressMode);
		
		drawableStateChanged();
	}
	
	public synchronized void setMode(boolean isSend) {
		ShapeDrawable shapeD = new ShapeDrawable(new RectShape());
		shapeD.getPaint().setColor( isSend ? Color.parseColor("#ff6666") : Color.parseColor("#a2ff66"));
		// Horizontal clip anchored left shows the left part of the shape in proportion to the
		// level ProgressBar derives from progress / max.
		ClipDrawable cd = new ClipDrawable(shapeD,Gravity.LEFT,ClipDrawable.HORIZONTAL);
		setProgressDrawable(cd);
	}
}
