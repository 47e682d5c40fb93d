/*
 * Shows a scroll handle whose background switches between a normal and a pressed image according
 * to its selection state. Its width also follows selection: setSelected swaps the width from
 * dimension resources and relays out the view before updating the state that picks the image.
 */
package com.samsung.sphoto.module.thumb.handle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.samsung.android.spr.drawable.SprDrawable;
import com.samsung.sphoto.R;

public class Handle extends View {
	public Handle(Context context) {
		super(context);
		init();
	}

	public Handle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Handle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setColor(int color){}
    
    private void init() {
    	
    	Drawable pin_normal = SprDrawable.createFromResourceStream(this.getContext().getResources(), R.drawable.ic_scroller_handle);
    	Drawable pin_selected = SprDrawable.createFromResourceStream(this.getContext().getResources(), R.drawable.ic_scroller_handle_pressed);
    	StateListDrawable pin = new StateListDrawable();
        // The state list uses the first entry that matches, so the selected image must come before
        // the enabled one. A view that is neither selected nor enabled matches no entry and shows
        // no background.
        pin.addState(new int[]{android.R.attr.state_selected }, pin_selected);
        pin.addState(new int[]{android.R.attr.state_enabled }, pin_normal);
        // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
        // mutate gives this view a drawable whose state is not shared with others loaded from the
        // same resources.
        if(Build.VERSION.SDK_INT<16){
    		this.setBackgroundDrawable(pin.mutate());
    	}else{
        	this.setBackground(pin.mutate());
    	}
    }
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onDraw(Canvas canvas) {		
		super.onDraw(canvas);
	}
	

	@Override
	public void setSelected(boolean selected) {
		if(selected){
    		// The width set here takes effect only through the requestLayout below; the dimension
    		// is read as a float and truncated to whole pixels.
    		getLayoutParams().width = (int)getResources().getDimension(R.dimen.scroller_handle_width_pressed);
		}else{
    		getLayoutParams().width = (int)getResources().getDimension(R.dimen.scroller_handle_width);
		}
		requestLayout();
		super.setSelected(selected);
	}

}
