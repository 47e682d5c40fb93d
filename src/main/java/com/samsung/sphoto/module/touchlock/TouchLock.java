/*
 * Blocks touch input for a timed window by showing a layout whose touch listener consumes every
 * event. init binds that layout from the activity and creates the handler; lock schedules a lock
 * message after the delay. The handler then shows the layout, brings it to front and schedules an
 * unlock after the stored duration, which hides the layout again. All state is static, so lock
 * does nothing until init has found the layout.
 */
package com.samsung.sphoto.module.touchlock;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.samsung.sphoto.R;
import com.samsung.sphoto.util.Logger;

public class TouchLock {

    private static final String              CLASS_NAME      = "TouchLock";
 
    private static final int                 MESSAGE_LOCK    = 0;
    private static final int                 MESSAGE_UNLOCK  = 1;
    
    private static int					     mDuration		 = 0;
    
    private static TouchLockHandler          mHandler;

    private static RelativeLayout		     mTouchLockLayout;
  
    public static void init(Activity activity){
    	if (activity != null){
    		mHandler = new TouchLockHandler();
    		Logger.debug(CLASS_NAME, "init", "activity : " + activity);
        mTouchLockLayout = (RelativeLayout) activity.findViewById(R.id.touch_lock_layout);        
    		// Returning true consumes each touch that reaches the visible layout, so views
    		// underneath do not receive it.
    		mTouchLockLayout.setOnTouchListener(new View.OnTouchListener() {			
    			@Override
          public boolean onTouch(View v, MotionEvent event) {
    				return true;
    			}
    		});
    	}    	
    }

    public static void lock(int delay, int duration) {
        Logger.debug(CLASS_NAME, "lock", "delay: " + delay + ", duration: " + duration);

        if (mTouchLockLayout != null) {
        	// The duration is read only when the lock message runs, so a second lock call before
        	// then changes the duration the pending lock uses.
        	mDuration = duration;
        	// A new lock call replaces a pending one, so only the latest delay counts.
        	mHandler.removeMessages(MESSAGE_LOCK);
        	mHandler.sendEmptyMessageDelayed(MESSAGE_LOCK, delay);
        }
    }
    
    private static final class TouchLockHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_LOCK:
            	// Clearing the pending unlock restarts the window from this lock: lock(0,1000) at
            	// 0 ms and then lock(0,500) at 200 ms unlocks at 700 ms.
            	removeMessages(MESSAGE_UNLOCK);
            	if (mTouchLockLayout != null){
            		mTouchLockLayout.setVisibility(View.VISIBLE);
            		mTouchLockLayout.bringToFront();
            	}                
            	sendEmptyMessageDelayed(MESSAGE_UNLOCK, mDuration);
            	break;
            case MESSAGE_UNLOCK:
            	removeMessages(MESSAGE_UNLOCK);
            	if (mTouchLockLayout != null)
            		mTouchLockLayout.setVisibility(View.GONE);
            	break;
            }
        }
    }
}
