/*
 * Shows photo and video cards in a ListView whose scrolling, flinging, pinch zoom and card
 * gestures are driven by its own touch code rather than the platform's. Each touch goes to
 * mOnListTouchListener, which lets the GestureDetector handle taps and long presses, then drags
 * the list through scrollListBy, pans zoomed images, detects the delete swipe and seeks videos.
 * Lifting fast enough starts FlingRunnable, which steps scrollListBy on each animation frame along
 * a precomputed spline, snaps the end to a card through mData and then calls centerVideoPlay and
 * loadHighQualityImage. setData must run before touches or layout callbacks, because most paths
 * read mData; initialize runs once from the first onMeasure. mData (scale, posX, paused GIFs), the
 * CardVideoPlayer singleton and the adapter's moving velocity are the state shared across these
 * paths.
 */
package com.samsung.sphoto.module.card;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.module.animator.ViewHelper;
import com.samsung.sphoto.util.DpValues;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.Utils;
import com.samsung.sphoto.util.widget.SImageView;

import java.lang.reflect.Method;

import pl.droidsonroids.gif.GifDrawable;

public class CardListView extends ListView {
	
	private static final String CLASS_NAME = "CardListView";
	
	private static final int NO_TOUCH = 0;
	private static final int SINGLE_TOUCH = 1;
	private static final int MULTI_TOUCH = 2;
	private static final int INVALID_POINTER = -1;
	
    private static final int NB_SAMPLES = 100;
    /**
     * P1 and P2 are the inner control points of the cubic Bezier whose x is inverted in the static
     * block; START_TENSION and END_TENSION shape the position curve it produces.
     */
    private static final float P2 = 0.35000002f;
    private static final float P1 = 0.17500f;
    private static final float END_TENSION = 1.0f;
    private static final float START_TENSION = 0.5f;
    private static final float INFLEXION = 0.35f; 
    // Tuned constant for friction loss during a fling.
    private static float mFlingFriction = 0.01f;
    /**
     * About 2.358 (ln 0.78 is about -0.2485 and ln 0.9 is about -0.1054); used as the exponent
     * that links fling velocity, distance and duration.
     */
    private static float DECELERATION_RATE = (float) (Math.log(0.78) / Math.log(0.9));
    // During fling, delay of mCheckFlywheel is 40ms
    private static final int FLYWHEEL_TIMEOUT = 40; 
    /**
     * These three slops are compared against values converted to dp, not raw pixels.
     */
    private static final float SLOP_LEFT_RIGHT_GESTURE = 20;
    private static final float SLOP_X_DELETE_GESTURE =  100;
    private static final float SLOP_Y_DELETE_GESTURE =  100;  

 	/**
 	 * SPLINE_POSITION[i] is the fraction of the fling distance covered at time fraction i/100;
 	 * both tables get their final entry of 1.0 set in the static block, so interpolation at index
 	 * 99 can read index 100.
 	 */
 	private static final float[] SPLINE_POSITION = new float[101];
    private static final float[] SPLINE_TIME= new float[101];
    
    /**
     * Runs one fling as a chain of per-frame posts: start computes distance and duration, run
     * moves the list by each frame's step until the time runs out, and endFling removes pending
     * posts so the chain stops.
     */
    private class FlingRunnable implements Runnable {

        private boolean mFinished;
        private int mDuration;
        private int mDistance;
        private long mStartTime;
        private int mOldY;
    	private float movingVelocity;
        private int accumDistance;

        /**
         * Re-examines the live velocity after FLYWHEEL_TIMEOUT: it reposts itself while the finger
         * still moves at least at the minimum velocity in the fling's direction, ends the fling
         * once velocity drops below the minimum, and stops checking without ending the fling when
         * the finger moves fast the other way.
         */
        private final Runnable mCheckFlywheel = new Runnable() {
            public void run() {
                final int activePointerId = mFlingPointerId;
                final VelocityTracker vt = mVelocityTracker;
                if (vt == null || activePointerId == INVALID_POINTER) {
                	// no active pointer
                    endFling();
                    return;
                }

                // Units of 1000 give pixels per second, capped at the system maximum fling
                // velocity.
                vt.computeCurrentVelocity(1000, mMaximumVelocity);
                // Negated because it indicates the moving direction of the view
                final float yVel = -vt.getYVelocity(activePointerId);
                if (Math.abs(yVel) >= mMinimumVelocity && isScrollingInDirection(0, yVel)) {
                    // Keep the fling alive a little longer
                    postDelayed(this, FLYWHEEL_TIMEOUT);
                } else {
                    if (Math.abs(yVel) < mMinimumVelocity) {
                        endFling();
                    }
                }
            }
        };

        private final float mPpi;
        // 9.80665 m/s^2 * 39.37 in/m * ppi * 0.84
        private float mPhysicalCoeff;

    	/**
    	 * Density times 160 gives pixels per inch; at density 3 that is 480, so mPhysicalCoeff
    	 * becomes 386.0878 * 480 * 0.84, about 155671.
    	 */
    	public FlingRunnable(Context context) {
    		final float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
    	    mPpi = ppi;
            mPhysicalCoeff = computeDeceleration(0.84f); // look and feel tuning

    	}
    	private int oldTime = 0;
	
    	
    	private boolean edgeChecked = false;
    	/**
    	 * Each frame maps elapsed time to a time fraction, interpolates the covered distance from
    	 * SPLINE_POSITION and scrolls by the difference from the previous frame, so missed frames
    	 * are made up in the next step.
    	 */
    	public void run() {
    		int time =(int)(AnimationUtils.currentAnimationTimeMillis() - mStartTime);
    		
    		if (time < mDuration) {
    			
    			// Example: 255 ms into a 1000 ms fling gives t 0.255 and index 25, so distance is
    			// SPLINE_POSITION[25] plus 0.005 times the slope to index 26.
    			float t = (float)time/mDuration;
    			int index = (int)(100*t);
    			
    			float distanceCoef = 1;
    			float velocityCoef = 0;
    			// At index 100 (t rounding to 1.0) the defaults give full distance and zero
    			// velocity.
    			if (index < 100) {
    				final float t_inf = index/100.0f;
    				final float t_sup = (index+1)/100.0f;
    				final float d_inf = SPLINE_POSITION[index];
    				final float d_sup = SPLINE_POSITION[index + 1];
    				velocityCoef = (d_sup - d_inf)/(t_sup - t_inf);
    				distanceCoef = d_inf + (t - t_inf)*velocityCoef;
    			}
                /* 
                 * current Y coordinate of view
                 */
                int curY = Math.round(mDistance * distanceCoef);
                /* 
                 * calculate delta between the last and current phase      
                 */
                int delta = mOldY - curY;
                // Each step is capped below one content height, in either direction.
                if (delta > 0) {
                    delta = Math.min(getHeight() - getPaddingBottom() -
                            getPaddingTop() - 1, delta);
                } else {
                    delta = Math.max(-(getHeight() - getPaddingBottom() -
                            getPaddingTop() - 1), delta);
                }
                // velocityCoef is distance fraction per unit of t; multiplied by mDistance and
                // divided by the duration in ms, then times 1000, it becomes pixels per second for
                // the edge effect.
                checkEdge(delta, (int) (velocityCoef*mDistance/mDuration*1000));
                // checkEdge may end the fling, in which case this frame neither scrolls nor
                // reposts.
                if (mFinished)
                	return;
                
                oldTime  = time;
                
                scrollListBy(delta);
                
                accumDistance += delta;
                mOldY = curY;

                // The adapter receives each step so it can tell the list is moving;
                // loadHighQualityImage reads it back to decide whether to wait.
                movingVelocity = delta;
                CardViewAdapter ca = (CardViewAdapter) getAdapter();
				if(ca != null)
					ca.setMovingVelocity(delta);
                
                
				postSelf();
       	            
    		} else {
    			// Time is up: the chain stops here, and onFlingDone runs only on this path or when
    			// checkEdge ends the fling, not from endFling.
    			endFling();
    			onFlingDone();
    		}
    	}

        /**
         * isFocusSound is set by a tap on an off-center video card, so the video that lands
         * centered after that tap's fling gets sound focus; the flag is cleared for later flings.
         */
        private void onFlingDone() {
			centerVideoPlay(isFocusSound);
			isFocusSound = false;
            loadHighQualityImage();
		}
        
        /**
         * Removes both this runnable and the flywheel check from the queue, so no later frame
         * runs, and resets the velocity reported to the adapter; calling it with nothing pending
         * only resets these fields.
         */
        public void endFling() {
            removeCallbacks((Runnable) this);
            removeCallbacks(mCheckFlywheel);
            
            this.movingVelocity = 0;
            mFinished = true;
            CardViewAdapter ca = (CardViewAdapter) getAdapter();
			if(ca != null)
				ca.setMovingVelocity(0);
        }

        /**
         * Uses the last frame's step in pixels against the DpValues.get(5) threshold, so the slow
         * tail of a fling does not count as running.
         */
        public boolean isFlingRunning() {
        	return Math.abs(this.movingVelocity) > DpValues.get(5);
        }
        
        /**
         * Only schedules a flywheel check while a fling is active.
         */
        public void flywheelTouch() {
            if (!mFinished) {
                postDelayed(mCheckFlywheel, FLYWHEEL_TIMEOUT);
            }
        }

        /**
         * From API 16 the next step waits for the next animation frame; older versions just post
         * to the message queue.
         */
        private void postSelf() {
        	
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                postOnAnimation((Runnable) FlingRunnable.this);
            } else {
                post(FlingRunnable.this);
            }
        }
        
        /**
         * Runs at most once per fling. It reports a top or bottom edge to the listener with the
         * current speed and stops the fling when the first card's top or the last card's bottom
         * has come into view.
         */
        private void checkEdge(int delta, int velocity) {
           	if (edgeChecked)
           		return;
           	
           	View v = findViewByPosition(getCount()-1);
        	// The last card visible with its bottom above the view's bottom edge means no edge
        	// effect for this fling; a last card that is off screen (null) keeps the check armed.
        	boolean overscroll = (v != null && v.getBottom() < getHeight())?false:true;
        	if (!overscroll) {
        		edgeChecked = true;
        		return;
        	}
        	
           	// A negative step moves toward earlier cards, so the top edge is the one to check.
           	if (delta < 0) {
				/*
				 * upup
				 */
             	if (getFirstVisiblePosition() <= 0) {
            		
            		View childView = findViewByPosition(0);
            		if (childView != null) {
            			float y = childView.getY()	;
 	                   	if (y >= 0 && childView.getVisibility() == View.VISIBLE) {
	            			Logger.debug(CLASS_NAME, "checkEdge", "upup velocity : " + velocity);
	            			if (null != mCardListViewGestureListener) 
	            				mCardListViewGestureListener.drawEdgeEffectOnFling(true, velocity);
	            			edgeChecked = true;
	               			endFling();
	               			onFlingDone();
	                   	}
            		}
            	}
           	} else if (delta > 0){
           		if (getLastVisiblePosition() >= getCount() - 1) {
           			if (v != null && v.getBottom() <= getBottom()) {
    	               	if (null != mCardListViewGestureListener)
    	            		mCardListViewGestureListener.drawEdgeEffectOnFling(false, velocity);
    	               	edgeChecked = true;
    	               	endFling();
    	               	onFlingDone();
           			}
           		}
              }
        }
         
        /**
         * Computes distance and duration from the release velocity, then snaps the distance to a
         * card and scales the duration by the same ratio so the speed profile keeps its shape.
         * Example: 1200 ms over 3000 px snapped to 2500 px becomes 1000 ms.
         */
        public void start(float velocityY) {
        	mOldY = 0;
        	accumDistance = 0;
            mStartTime = AnimationUtils.currentAnimationTimeMillis();
     		mDuration = getSplineFlingDuration(velocityY);
    		// The spline distance is always positive, so the sign comes from the velocity;
    		// positive velocity (finger moving down) yields negative frame steps, scrolling toward
    		// earlier cards.
    		double d = getSplineFlingDistance(velocityY);
    		mDistance = (int) (d * Math.signum(velocityY));
            
    		/* Apply magnetic effect to finalPosition*/
    		int dstDistance = calculateDestDistanceForMagneticEffect(mDistance);
    		mDuration *= (float) dstDistance/mDistance;
    		mDistance = dstDistance;
    		
    		// The posted run executes on a later frame, so setting the flags after posting still
    		// has them in place before the first step.
    		postSelf();
            mFinished = false;
            edgeChecked = false;
        }
        
        /**
         * Turns a wanted scroll distance into the velocity that would fling that far and starts
         * it, so taps and key presses reuse the fling animation; start then snaps it again.
         */
        public void startWithDistance(int distance) {
        	float velocityY = getVelocityFromDistance(distance);
        	start(velocityY);
        }
        
        /**
         * Inverts getSplineFlingDistance: from d = f*c*exp(r/(r-1)*l) and l =
         * ln(INFLEXION*|v|/(f*c)) it follows that |v| = (|d|/(f*c))^((r-1)/r) * f*c / INFLEXION,
         * where f is friction, c the physical coefficient and r the deceleration rate.
         */
        private float getVelocityFromDistance(int distance) {
            return (float) (Math.pow((double) Math.abs(distance) / mFlingFriction / mPhysicalCoeff,
                    (double) (DECELERATION_RATE - 1.0f) / DECELERATION_RATE)
                    * mFlingFriction * mPhysicalCoeff / INFLEXION) * Math.signum(distance);
        }

        private int calculateDestDistanceForMagneticEffect(int distance){
        	// The card under the view's center is the reference; with none found, the middle of
        	// the visible range is used.
        	int focusedImageIndex = CardViewUtils.getFocusedImageIndex(CardListView.this, getWidth()/2, getHeight()/2);
        	if (focusedImageIndex == -1)
        		focusedImageIndex = (getFirstVisiblePosition() + getLastVisiblePosition())/2;
        	View fromView = findViewByPosition(focusedImageIndex);
        	if (fromView != null) {
        		float fromViewOffset = fromView.getY();
            	// The distance is passed to mData.getDistance negated and its result negated back,
            	// so that method works in the opposite sign convention to mDistance; with no view
            	// for the reference card the distance stays as computed.
            	distance = -Math.round(mData.getDistance(focusedImageIndex, fromViewOffset, -distance));
            }       	
        	return distance;	
        }
        

        /**
         * Log of the velocity relative to friction times the physical coefficient; the distance
         * and duration formulas are exponentials of it.
         */
        private double getSplineDeceleration(float velocity) {
            return Math.log(INFLEXION * Math.abs(velocity) / (mFlingFriction * mPhysicalCoeff));
        }

        /**
         * Example with c about 155671 and friction 0.01 (f*c about 1556.7) at 3000 px/s: l =
         * ln(1050/1556.7), about -0.394, times r/(r-1) about 1.736 gives exp(-0.684), about 0.505,
         * so about 786 px.
         */
        private double getSplineFlingDistance(float velocity) {
            final double l = getSplineDeceleration(velocity);
            final double decelMinusOne = DECELERATION_RATE - 1.0;
            return mFlingFriction * mPhysicalCoeff * Math.exp(DECELERATION_RATE / decelMinusOne * l);
        }

        /**
         * Get the duration of a fling in ms
         */
        private int getSplineFlingDuration(float velocity) {
            // With the same inputs, exp(-0.394/1.358) is about 0.748, giving about 748 ms.
            final double l = getSplineDeceleration(velocity);
            final double decelMinusOne = DECELERATION_RATE - 1.0;
            return (int) (1000.0 * Math.exp(l / decelMinusOne));
        }

      
        /**
         * 386.0878 is 9.80665 m/s^2 times 39.37 inches per meter, so the result is gravity in
         * pixels per second squared scaled by the friction factor.
         */
        private float computeDeceleration(float friction) {
            return 386.0878f                 // g (m/s^2) * inch/meter
                    * mPpi                   // pixels per inch
                    * friction;
        }

		/**
		 * The horizontal velocity is ignored; only the vertical direction is compared with the
		 * fling's distance sign.
		 */
		public boolean isScrollingInDirection(float xvel, float yvel) {
            return !mFinished && Math.signum(yvel) == Math.signum(mDistance);
        }
    }
    
	
    static {
  	   
       // Compute the SPLINE_POSITION
       int i;
       // x_min and y_min are not reset between samples: alpha grows with i and both curves rise
       // monotonically, so each previous solution stays a valid lower bound for the next
       // bisection.
       float x_min = 0.0f;
       float y_min = 0.0f;
       for (i = 0; i < 100; i++) {
           final float alpha = (float) i / 100;

           // Bisection finds the Bezier parameter x whose time coordinate (controls P1, P2) equals
           // alpha within 1e-5.
           float x_max = 1.0f;
           float x, tx, coef;
           while (true) {
               x = x_min + (x_max - x_min) / 2.0f;
               coef = 3.0f * x * (1.0f - x);
               tx = coef * ((1.0f - x) * P1 + x * P2) + x * x * x;
               if (Math.abs(tx - alpha) < 1E-5) break;
               if (tx > alpha) x_max = x;	
               else x_min = x;
           }
           // The position coordinate at that parameter, with controls START_TENSION and 1, is the
           // distance fraction for time fraction alpha.
           SPLINE_POSITION[i] = coef * ((1.0f - x) * START_TENSION + x) + x * x * x;
        	
           // The second bisection solves the inverse direction, with the position curve as input
           // and the time curve as output.
           float y_max = 1.0f;
           float y, dy;
           while (true) {
               y = y_min + (y_max - y_min) / 2.0f;
               coef = 3.0f * y * (1.0f - y);
               dy = coef * ((1.0f - y) * START_TENSION + y) + y * y * y;
               if (Math.abs(dy - alpha) < 1E-5) break;
               if (dy > alpha) y_max = y;
               else y_min = y;
           }             
           SPLINE_TIME[i] = coef * ((1.0f - y) * P1 + y * P2) + y * y * y;
          	
       }
       // Both curves end exactly at 1.0, so a fling reaching the last sample covers the full
       // distance.
       SPLINE_POSITION[100] = SPLINE_TIME[100] = 1.0f;      
   }
    
    private GestureDetector mGestureDetector;
	private FlingRunnable mFlingRunnable;
	
	/**
	 * Rewritten on every touch event to the id of the highest-index pointer; the flywheel check
	 * reads it.
	 */
	private int mFlingPointerId;
	private int mMinimumVelocity;  // for Fling gesture
	private int mMaximumVelocity;  // for Fling gesture
	private VelocityTracker mVelocityTracker;  // for Fling gesture
	private boolean mDoingFling = false;
    /**
     * Pending scroll that the layout-change listener applies once after the next layout and then
     * clears; pinch zoom sets it to keep the focus point in place.
     */
    private int mShouldScrollOnLayout;
    /**
     * System touch slop in pixels; only the video axis decision uses it.
     */
    private int mSlop;
    private ScaleGestureDetector mScaleDetector;
	private CardViewData mData;
	private CardListViewGestureListener mCardListViewGestureListener;
	/**
	 * MULTI_TOUCH is required before ScaleListener will start a zoom.
	 */
	private int mTouchMode = NO_TOUCH;
    /**
     * While true, onTouch returns before tracking or scrolling, but taps already consumed by the
     * GestureDetector still act.
     */
    private boolean doingStartAnimation = false;
    private long mPrevSingleTapUpTime = 0;
    private boolean mSingleTapConsume = false;
    private PointF mPrevPointerPos = new PointF();
    private boolean initialized = false;
    private OnInitializeListener mOnInitializeListener;
    /**
     * Set by a single tap and cleared at the start of every touch event the GestureDetector does
     * not consume; it lets centerVideoPlay act on the same card again.
     */
    private boolean isSingleTapUp = false;
    private boolean isFocusSound = false;

    
    /**
     * Touch pipeline of the list; the per-gesture fields below live across the events of one
     * finger-down to finger-up sequence.
     */
    private OnTouchListener mOnListTouchListener = new OnTouchListener() {
    	private float downX;
    	private float downY;
    	private float previousX;
    	private float previousY;
    	private int mActivePointer = 0;
    	private boolean isVideo = false;
    	
    	// register for video gesture
    	private boolean activateX = false;
    	private boolean activateY = false;
    	private int downIndex = -1;
    	private boolean isUnderDeletedGesture = false;
    	private boolean isScaleGesture = false;

    	@Override
		public boolean onTouch(View v, MotionEvent event) {
            
			// A consumed event ends here, so a tap's ACTION_UP never starts a fling, touches the
			// velocity tracker or reaches the scale detector.
			if (mGestureDetector.onTouchEvent(event)) {
				return true;
			}
			
        	isSingleTapUp = false;
			final int action = event.getActionMasked();
			final int pIndex = event.getActionIndex();
			final int pointerId = event.getPointerId(pIndex);
			// The highest pointer index drives movement, so with two fingers the second one
			// scrolls.
			mActivePointer = event.getPointerCount() - 1;
         	mFlingPointerId = event.getPointerId(mActivePointer);
         	
         	// Once any event shows a second pointer, the delete swipe is disabled until ACTION_UP.
         	if (mActivePointer > 0)
         		isScaleGesture = true;
         		
         	if (doingStartAnimation)
         		return true;
			
         	// The tracker is created lazily because UP, CANCEL and POINTER_DOWN recycle it.
         	if (mVelocityTracker == null) {
				mVelocityTracker = VelocityTracker.obtain();
			}
	
			if (mData.scale <= 1.0f) {
			}
			
			switch (action) {
			
				// A new touch records its start point and card, and always ends any running fling.
				case MotionEvent.ACTION_DOWN:
					isVideo = false;
					activateX = false;
					activateY = false;
                 
					mTouchMode = SINGLE_TOUCH;
        	      
					downX = previousX = event.getX(pIndex);
					downY = previousY = event.getY(pIndex);
					
					mVelocityTracker.addMovement(event);
					downIndex = CardViewUtils.getFocusedImageIndex(CardListView.this, (int)downX, (int)downY);
					isVideo = isVideoUnderPointer(downIndex);
					
					if (mCardListViewGestureListener != null) {
					}
                    // Remembered before endFling so a touch that only stops a fast fling does not
                    // also trigger a long press.
                    mDoingFling = mFlingRunnable.isFlingRunning();
					mFlingRunnable.endFling();
	                break;
	                
				case MotionEvent.ACTION_UP:
					//  put the code for gesture verification
					isUnderDeletedGesture = false;
					isScaleGesture = false; // scale gesture verification
					
					Logger.debug(CLASS_NAME, "onTouch", " is Video..");
					
					// activateX means this touch was seeking a video horizontally; playback
					// resumes if the player still holds that card.
					if(activateX) {
						Logger.debug(CLASS_NAME, "onTouch", " is Video..");
						
						if (CardVideoPlayer.getInstance().isPlayOrSeeking(downIndex)) {
							playVideoOnTouchUp(downIndex);
						}
					}

					// for sphoto fling
					mVelocityTracker.addMovement(event);
					mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
					mTouchMode = NO_TOUCH;

					// Velocity is read for the pointer that lifted, not the one that drove the
					// drag.
					mFlingPointerId = pointerId;
					float vy = mVelocityTracker.getYVelocity(pointerId);

                    // Below the minimum velocity there is no fling, so the centered video is
                    // chosen and sharp images loaded right away instead of in onFlingDone.
                    if (Math.abs(vy) > mMinimumVelocity) {
						mFlingRunnable.start(vy);
					} else {
					    	centerVideoPlay(false);
					    	loadHighQualityImage();
					}
					resetVelocityTracker();
                
					// Reports zero motion to the adapter even when a fling was just started; the
					// fling's own frames report again.
					CardViewAdapter mCardViewAdapter = (CardViewAdapter) getAdapter();
					if(mCardViewAdapter != null)
						mCardViewAdapter.setMovingVelocity(0);
					if (null != mCardListViewGestureListener) {
						mCardListViewGestureListener.cancelEdgeEffect();
					}
					break;

				// Clears the drag state without a fling or video selection.
				case MotionEvent.ACTION_CANCEL:
					mTouchMode = NO_TOUCH;
					resetVelocityTracker();
                
					if (null != mCardListViewGestureListener) {
						mCardListViewGestureListener.cancelEdgeEffect();
					}
					break;

				case MotionEvent.ACTION_POINTER_DOWN:
					mTouchMode = MULTI_TOUCH;
	                previousY = event.getY(mActivePointer);
	                previousX = event.getX(mActivePointer);
	                // Dropping the tracker keeps two-finger movement out of the next fling
	                // velocity.
	                resetVelocityTracker();

	            break;

				case MotionEvent.ACTION_POINTER_UP:
					// The count still includes the lifting pointer, so fewer than 3 means one
					// finger stays; its Y comes from the other of indices 0 and 1.
					int count = event.getPointerCount();
		            if(count < 3) {
		            	mTouchMode = SINGLE_TOUCH;
		            	int idx = pIndex == 0 ? 1 : 0;
		            	previousY = event.getY(idx);
		            }
                
		            // If the lifting finger is the highest index, the one below it takes over.
		            // Example: two fingers, pointer 1 lifts, mActivePointer 1, so X comes from
		            // index 0.
		            if (pIndex == mActivePointer) {
		                previousX = event.getX(mActivePointer-1);
		            } else {
		                previousX = event.getX(mActivePointer);
		            }
	               
	            break;
	            
				case MotionEvent.ACTION_MOVE:
					float curX = event.getX(	mActivePointer);
					float curY = event.getY(mActivePointer);
					
					// dx and dy measure from the down point and are positive when the finger has
					// moved left or up.
					float dx = downX - curX;
					float dy = downY - curY;
					
					// for Left and Right gesture
					if (verifyLeftAndRightGesture(dx, downIndex) && (!isScaleGesture)) {
						// A horizontal travel over 20dp outside a pinch arms the delete check for
						// this event only; the flag is cleared again below.
						isUnderDeletedGesture = true;
					}
					
					if (isUnderDeletedGesture) {
						// for delete gesture
						isUnderDeletedGesture = false;
						// Needs more than 100dp horizontally with under 100dp vertical drift; each
						// later move event past these thresholds calls onDelete again.
						if (verifyDeleteGesture(dx, dy)) {
							if (mCardListViewGestureListener != null) {
								int index = CardViewUtils.getFocusedImageIndex(CardListView.this, (int)event.getX(), (int)event.getY());
								if (index != INVALID_POINTER) {
									mCardListViewGestureListener.onDelete(index);
									Photo photo = (Photo)getItemAtPosition(index);
									// Padding entries are left out; a deleted GIF stops animating
									// and is recorded as paused, so toggleElementMode resumes it
									// later.
									if (!(photo instanceof PaddingPhoto) && photo.isGif()) {
										CardViewElementLayout itemView = (CardViewElementLayout)findViewByPosition(index);
										Drawable previousDrawable = ((SImageView)itemView.getBundle().imageView).getDrawableWrapper(); 
										if (previousDrawable instanceof GifDrawable) {
											((GifDrawable)previousDrawable).stop();
											if (!mData.getPausedGifList().contains(photo))
												mData.getPausedGifList().add(photo);
										}
									}
									// Leaves the switch, so a move that deletes neither seeks nor
									// scrolls; the scale detector still gets the event.
									break;
								}
							}
						}
					}

					if (isVideo) {
						dx = downX - curX;
						dy = downY - curY;

						// The axis is chosen once per touch, by the first movement past slop;
						// vertical is tested first, so it wins when both pass on the same event.
						if(!activateX && !activateY) {
							if( Math.abs(dy) > mSlop)
								activateY = true;
							else if(Math.abs(dx) > mSlop)
								activateX = true;
						}
                        
						if(mTouchMode == SINGLE_TOUCH && activateX) {
							if (CardVideoPlayer.getInstance().isPlayOrSeeking(downIndex)) {
								// Resetting priIndex lets the next centerVideoPlay run even if the
								// same card stays centered.
								priIndex = -1;
								translateTouchToSeekVideo(downIndex, previousX, curX);	
							}
						}

					} else {
						// Non-video cards pan by the step since the previous event and always
						// allow vertical scrolling too.
						dx = curX - previousX;
						translateViewsXAxis(dx);
						activateY = true;
					}

					previousX = event.getX(mActivePointer);

					if (mTouchMode == SINGLE_TOUCH && activateY) {
						// Finger moving up gives a positive step, which scrolls toward later
						// cards.
						int scrollDisance = (int) previousY - (int) curY;
						// The listener returns true when it takes the movement for an edge effect;
						// without a listener, dragging never scrolls the list.
						if (mCardListViewGestureListener != null && 
								!mCardListViewGestureListener.checkEdgeOnScroll(scrollDisance, downY - curY, curX)) {
							
							scrollListBy(scrollDisance);
							
	                    	mVelocityTracker.addMovement(event);
	                    	CardViewAdapter ca = (CardViewAdapter) getAdapter();
	                    	if(ca != null)
	                    		ca.setMovingVelocity(scrollDisance);
						}
	                    previousY = curY;
					}
	            
					break;
			}
			// Every event that reaches this point feeds the pinch detector, including deletes and
			// multi-finger moves.
			mScaleDetector.onTouchEvent(event);
			return true;
		}
	};
                
    
	private boolean mDataChange = false;
	private PlayList mPlayList = new PlayList();

    public CardListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CardListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardListView(Context context) {
        super(context);
    }

    public void setData(CardViewData data) {
		this.mData = data;
    }
    
    public void setGestureListener(CardListViewGestureListener l) {
    	mCardListViewGestureListener = l;
    }
    
    /**
     * Setup needs a measured view, so it runs on the first measure only, and the listener receives
     * the spec sizes of that pass.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	
    	if (!initialized) {
    		initialize();
    		if (mOnInitializeListener != null)
    			mOnInitializeListener.onInitialize(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    		initialized = true;
    	}
	}
    
    private void initialize() {
    	
    	addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Applies the scroll queued by a zoom after the resized cards are laid out, then
				// clears it so it runs once.
				scrollListBy(mShouldScrollOnLayout);
                mShouldScrollOnLayout = 0;
				
				// After dataChangeWhileVideoPlaying, the first layout picks a centered video to
				// play again.
				if (mDataChange) {
					centerVideoPlay(false);
					mDataChange = false;
				}
			}
    	});
    	
      	setOnTouchListener(mOnListTouchListener);
        
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        // Only taps and long presses are consumed here; onDown returns false, so ACTION_DOWN still
        // reaches the listener's own tracking.
        mGestureDetector  = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {

			public boolean onDown(MotionEvent e) {
				return false;
			}

			public void onShowPress(MotionEvent e) {
			}

			// Tapping an off-center video scrolls it to the center, tapping the centered video or
			// a GIF toggles its mode, and tapping anything else stops videos and reports onDown;
			// padding entries at either end return false so the event continues into normal
			// handling.
			public boolean onSingleTapUp(MotionEvent event) {
				Logger.debug(CLASS_NAME, "onSingleTapUp", "");
				isSingleTapUp = true;
				
				if(mCardListViewGestureListener != null) {
					int index = CardViewUtils.getFocusedImageIndex(CardListView.this, (int)event.getX(), (int)event.getY());

					if (index != INVALID_POINTER) {
						if (mData.needFirstVideoPadding() && index == 0)
							return false;
						if (mData.needLastVideoPadding() && index == getCount()-1)
							return false;
						
						Photo p = (Photo) getItemAtPosition(index);
						
						if (p.isVideo() && !mData.getRemovedList().contains(p)) {
							int delta = 0;
							int screenWidth = Utils.getScreenSize().x;
							int screenHeight = Utils.getScreenSize().y;
							int focusedIndex = CardViewUtils.getFocusedImageIndex(CardListView.this, screenWidth/2, screenHeight/2);
							// Sums card heights plus a 10 px gap between the centered card and the
							// tapped one, using the whole view height for cards without a view.
							// Example: centered 3, tapped 5, cards 800 high gives -1620, which
							// scrolls toward later cards.
							if (focusedIndex != index) {
                				if (focusedIndex < index) {
		                			for (int i = focusedIndex; i < index; i++) {
		                				View focusView = findViewByPosition(i);
		                				if (focusView != null)
		                					delta -= focusView.getHeight() + 10;
		                				else
		                					delta -= getHeight();
		                			}
	                			} else {
	                				for (int i = index; i < focusedIndex; i++) {
	                					View focusView = findViewByPosition(i);
	                					if (focusView != null)
		                					delta += focusView.getHeight() + 10;
		                				else
		                					delta += getHeight();
	                				}
	                			}
	                			// The scroll runs as a fling, and onFlingDone plays the card that
	                			// lands with sound focus.
	                			isFocusSound = true;
                				mFlingRunnable.startWithDistance(delta);
                			} else {
                				toggleElementMode(focusedIndex);
                			}
						} else if (p.isGif() && !mData.getRemovedList().contains(p)) {
							// A GIF toggles between running and paused, whether or not it is
							// centered.
							toggleElementMode(index);
						} else {
							stopAllVideos();
							mCardListViewGestureListener.onDown(index);
						}
					} 
				}
				
				return true;
			}
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}
			public void onLongPress(MotionEvent e) {
				// A touch that stopped a fast fling is not treated as a long press.
				if (mDoingFling)
					return;
				
				if(mCardListViewGestureListener != null) {
					int index = CardViewUtils.getFocusedImageIndex(CardListView.this, (int)e.getX(), (int)e.getY());
					if (index != INVALID_POINTER) {
						if (mData.needFirstVideoPadding() && index == 0)
							return;
						if (mData.needLastVideoPadding() && index == getCount()-1)
							return;
						mCardListViewGestureListener.onLongPress(index);	
					}
				}
			}
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) {
				return false;
			}
		});
        
        initFling();
        initSwiper();
        initScaleDetector();
    }
    
    public void setShouldScrollOnLayout(int scroll) {
        mShouldScrollOnLayout = scroll;
    }
    
    /**
     * Velocity limits and slop come from the system configuration scaled for the display; the
     * fling runner needs the context for its pixel density.
     */
    private void initFling() {
    	final Context context = getContext();
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mSlop = configuration.getScaledTouchSlop();

        // To use FlingRunnable, initialization is needed
        mFlingRunnable = new FlingRunnable(context);
    }
    
    private void initSwiper() {
    }
    
    private void initScaleDetector() {
    }
    
    /**
     * With data set, the scrollbar uses mData's total card height as range and the view height as
     * extent.
     */
    @Override
	protected int computeVerticalScrollRange() {
		return mData == null ? super.computeVerticalScrollRange() : mData.getListHeight();
	}
    
    @Override
    protected int computeVerticalScrollOffset() {
        if (mData == null) {
        	return super.computeVerticalScrollOffset();
        }
        
        final View child = getChildAt(0);
        if (child == null) {
        	return super.computeVerticalScrollOffset();
        }
        
        final int firstPos = getFirstVisiblePosition();
        if(firstPos == INVALID_POSITION) {
        	return super.computeVerticalScrollOffset();
        }
    	// Offset to the first visible card minus its top; a child scrolled 120 px off the top with
    	// an offset of 3240 gives 3360.
    	return mData.getOffsetToIndex(firstPos) - child.getTop();
    }
 	
    @Override
    protected int computeVerticalScrollExtent() {
		return mData == null ? super.computeVerticalScrollExtent() : getHeight();
	}
	
    @Override
    public void setSelectionFromTop(int position, int y) {
    	Logger.debug(CLASS_NAME, "setSelectionFromTop", "pos : " + position + ", y : " + y);
    	super.setSelectionFromTop(position, y);
    } 

    /**
     * Recycling returns the tracker to the platform pool, so the reference is dropped and
     * re-obtained on the next event.
     */
    private void resetVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
    
    /**
     * Distance is compared in dp; zoomed mode never starts a sideways swipe, and a video only does
     * when the player is neither playing nor seeking it.
     */
    private boolean verifyLeftAndRightGesture(float dx, int downIndex) {
    	boolean leftOrRight = false;

		boolean isVideo = isVideoUnderPointer(downIndex);
		boolean isPlaying = CardVideoPlayer.getInstance().isPlayOrSeeking(downIndex);
		
		float mDpX = 0;
		mDpX = Utils.convertPixelsToDp(dx);
		if (mData.scale > 1.0f) {
			// nothing to do for zoom in mode
		} else if (isVideo) {
			// for video, only when it is neither playing nor seeking
			if (!isPlaying && Math.abs(mDpX) > SLOP_LEFT_RIGHT_GESTURE) {
				leftOrRight = true;
			}
		} else {
			if (Math.abs(mDpX) > SLOP_LEFT_RIGHT_GESTURE) {
				leftOrRight = true;
			}
		}
		
		return leftOrRight;
    }
    
    private boolean verifyDeleteGesture(float dx, float dy) {
    	 float mDpX = 0;
		 float mDpY = 0;
		 mDpX = Utils.convertPixelsToDp(dx);
	     mDpY = Utils.convertPixelsToDp(dy);
		
		// Example: a 120dp horizontal drag with 40dp vertical drift returns true; 120dp with 110dp
		// vertical returns false.
		if ((Math.abs(mDpX) > SLOP_X_DELETE_GESTURE) && (Math.abs(mDpY) < SLOP_Y_DELETE_GESTURE)) {
			return true;
		} else {
			return false;
		}
    }
    
    /**
     * Out-of-range or invalid indices count as not a video.
     */
    private boolean isVideoUnderPointer(int index) {
    	boolean isVideo = false;
    	if(index != INVALID_POINTER && index >= 0 && index < getCount()) {
			Photo photo = (Photo) getItemAtPosition(index);
    		if(photo != null) {
        		isVideo = photo.isVideo();
    		}
    	}
    	return isVideo;
    }

    
    /**
     * Moves the video position by the finger's horizontal step as a fraction of the list width,
     * pausing playback for seeking first. Example: a 54 px step on a 1080 px wide list gives 0.05.
     */
    private void translateTouchToSeekVideo(int index, float prevX, float currX) {
		Logger.debug(CLASS_NAME, "translateTouchToSeekVideo", "");

    	
		CardViewElementLayout itemView = (CardViewElementLayout)findViewByPosition(index);
    	if(itemView != null) {
    		float dx = currX - prevX;
			// At orientation 270 the step is mirrored.
			if (CardViewUtils.getOrientation() == 270) {
				dx = -dx;
			}

			CardVideoPlayer.getInstance().seekingPauseVideo(itemView.getBundle().textureView, 
					(Photo)getItemAtPosition(index), index);
			float ratio = dx / getWidth();
			boolean success = CardVideoPlayer.getInstance().seekTo(itemView.getBundle().textureView, index, ratio);
			
			if(success)
				itemView.handleSeekBar();
    	}
    }
    
    private void playVideoOnTouchUp(int index) {
		Logger.debug(CLASS_NAME, "playVideoOnTouchUp", "index: " + index);
		CardViewElementLayout itemView = (CardViewElementLayout)findViewByPosition(index);
    	if(itemView != null) {
			CardVideoPlayer.getInstance().playVideo(itemView.getBundle().textureView, 
					(Photo)getItemAtPosition(index), index, false);
    	}
    }
    
    /**
     * Pans all zoomed images together: the first visible non-video card computes the new shared
     * posX, clamped so the image still covers the view, and every non-video card is then placed at
     * that X.
     */
    private void translateViewsXAxis(float dx) {
    	
    	if(Float.compare(mData.scale, 1.0f) > 0 && dx != 0.0f) {
    		boolean isUpdated = false;
        	int first = getFirstVisiblePosition();
        	int last = getLastVisiblePosition();

    		for(int i=first; i<=last; i++) {
                View page = findViewByPosition(i);
                if(page != null && ((Photo)getItemAtPosition(i)).isVideo() == false) {
                    CardViewElementLayout.ViewHolder vh = ((CardViewElementLayout)page).getBundle();
                    ImageView iv = (ImageView)vh.imageView;
                    
                    if(isUpdated == false) {
                    	float currX = ViewHelper.getX(iv);
                    	float newX = currX + dx;
                    	ViewGroup.LayoutParams lp = iv.getLayoutParams();
	                	// Example: X -100, step -50 gives -150; with a 1080 view and a 1620 wide
	                	// image the allowed range is -540 to 0.
	                	if(newX > 0) {
	                		newX = 0;
	                	}
	                	else if(newX + lp.width < getWidth()) {
	                		newX = getWidth() - lp.width;
	                	}
	                	// An unchanged position returns at once, skipping every card.
	                	if(Float.compare(mData.posX, newX) == 0) {
	                		return;
	                	}
	                	
	                	mData.posX = newX;
	                	isUpdated = true;
                	}

                    ViewHelper.setX(iv, mData.posX);
                    ViewHelper.setX(vh.roundFrame, mData.posX);
                }
        	}        
    	}
    }
    
    public static interface CardListViewGestureListener {
    	public void onLongPress(int index); 
    	public void onDoubleTap(int index); 
    	public void onDown(int index);
    	public void onDelete(int index);
    	public boolean isViewOpaque(View v, int index);
    	public void drawEdgeEffectOnFling(boolean isTop, int velocityY);
    	public void cancelEdgeEffect();
    	public boolean checkEdgeOnScroll(int scrollDistnace, float deltaY, float curX);
	}
    
    /**
     * Stops visible videos now and flags the next layout change to pick a centered video again.
     */
    public void dataChangeWhileVideoPlaying() {
		stopAllVideos();
		mDataChange = true;
    }
    
    /**
     * focusIndex -1 means the middle of the visible range.
     */
    public void toggleElementMode(int focusIndex) {
    	int first = getFirstVisiblePosition();
    	int last = getLastVisiblePosition();
    	
    	if(first == INVALID_POSITION || last == INVALID_POSITION)
    		return;
    	
    	int index = focusIndex;
    	if(index == -1)
			index = (first + last)/2;
	    
    	if(index < 0 || index > getCount()-1) {
	        return;
		}
	    
    	Photo photo = (Photo)getItemAtPosition(index);
		// A playing video enters edit mode, which pauses all videos; otherwise edit mode is left
		// and the centered video starts.
		if(photo.isVideo()) {
			boolean editMode = false;
			if(CardVideoPlayer.getInstance().isPlaying(index)) {
				editMode = true;
			} 
			
			setElementMode(editMode);
			Logger.debug(CLASS_NAME, "toggleElementMode", "isEditMode? " + String.valueOf(editMode));
			
			if(!editMode) {
				centerVideoPlay(true);
				loadHighQualityImage();
			}
		} else {
			// A GIF resumes if it was paused and pauses otherwise, and its buttons follow that
			// state.
			boolean isEditMode = false;
			CardViewElementLayout itemView = (CardViewElementLayout)findViewByPosition(index);
			Drawable previousDrawable = ((SImageView)itemView.getBundle().imageView).getDrawableWrapper();
			if (previousDrawable instanceof GifDrawable) {
				if (mData.getPausedGifList().contains(photo)) {
					mData.getPausedGifList().remove(photo);
					((GifDrawable)previousDrawable).start();
					isEditMode = true;
				} else {
					mData.getPausedGifList().add(photo);
					((GifDrawable)previousDrawable).stop();
					isEditMode = false;
				}
			}
			setElementMode(isEditMode, index);
		}
    }
    
    /**
     * Only this card's buttons change: shown when not in edit mode, hidden otherwise.
     */
    private void setElementMode(boolean isEditMode, int index) {
    	CardViewElementLayout itemView = (CardViewElementLayout) findViewByPosition(index);
    	if(itemView != null) {
    		if(!isEditMode) {
    			itemView.showButtons(true, false);
    		} else {
    			itemView.hideButtons(true, isEditMode, false);
    		}
    		
    	}
    }
    
    public void setElementMode(boolean isEditMode) {
    	// Edit mode is a single static flag in CardViewElementLayout, so each visible card
    	// recomputes its own look from it and hides its seek bar.
    	CardViewElementLayout.setMode(isEditMode);
    	if (isEditMode) {
    		pauseAllVideos();
    	} 
    	int first = getFirstVisiblePosition();
    	int last = getLastVisiblePosition();
    	
    	for(int i=first; i<=last ;i++ ) {
    		CardViewElementLayout itemView = (CardViewElementLayout)findViewByPosition(i);
    		if(itemView == null)
    			continue;
    		
    		itemView.decideMode();
    		itemView.showSeekBar(false);
    	}
    }
    
    public void pauseAllVideos() {
    	int first = getFirstVisiblePosition();
    	int last = getLastVisiblePosition();
    	
    	for(int i=first; i<=last ;i++ ) {
    		// Only positions the video player already tracks are paused.
    		if(CardVideoPlayer.getInstance().isInTheList(i) == false)
    			continue;
    		
    		CardViewElementLayout itemView = (CardViewElementLayout)findViewByPosition(i);
    		if(itemView == null)
    			continue;
    		
    		CardVideoPlayer.getInstance().pauseVideo(itemView.getBundle().textureView, (Photo)getItemAtPosition(i), i);
    	}
    }

    public void stopAllVideosButSavePosition() {
    	int first = getFirstVisiblePosition();
    	int last = getLastVisiblePosition();
    	
    	for(int i=first; i<=last ;i++ ) {
    		if(CardVideoPlayer.getInstance().isInTheList(i) == false)
    			continue;
    		
    		CardViewElementLayout itemView = (CardViewElementLayout)findViewByPosition(i);
    		if(itemView == null)
    			continue;
    		
    		// The center play control is hidden before stopping, and the card recomputes its mode
    		// afterward.
    		if (itemView.getBundle().playCenter != null)  {
    			Logger.debug(CLASS_NAME, "stopAllVideosButSavePosition", "");
    			itemView.getBundle().playCenter.setVisibility(View.GONE);
    		}
    		CardVideoPlayer.getInstance().stopButSavePosition(itemView.getBundle().textureView, (Photo)getItemAtPosition(i), i);
    		itemView.decideMode();
    	}
    }

    public void stopAllVideos() {
    	int first = getFirstVisiblePosition();
    	int last = getLastVisiblePosition();
    	
    	for(int i=first; i<=last ;i++ ) {
    		if (CardVideoPlayer.getInstance().isInTheList(i)) {
        		CardViewElementLayout itemView = (CardViewElementLayout)findViewByPosition(i);
        		if(itemView != null) {
        			// Stops at positions past the adapter's current count, such as after data
        			// shrank.
        			if (getCount() <= i)
        				break;
        			CardVideoPlayer.getInstance().stopVideo(itemView.getBundle().textureView, (Photo)getItemAtPosition(i), i);
        		}
    		}
    	}
    	// Sound focus is reset even when no video was stopped.
    	CardVideoPlayer.getInstance().resetSoundFocus();
    }

    /**
     * Hides the center play control on every visible video card, posting each change to the
     * activity's UI thread; an index error ends the loop quietly.
     */
    private void editModeOnResume() {
    	int first = getFirstVisiblePosition();
    	int last = getLastVisiblePosition();
    	
    	if(first == INVALID_POSITION || last == INVALID_POSITION)
    		return;
    	
	    try {
	    	for(int i=first;i<=last;i++) {
				Photo photo = (Photo)getItemAtPosition(i);
				if(photo.isVideo()) {
					final CardViewElementLayout centerView = (CardViewElementLayout)findViewByPosition(i);
					if (centerView != null) {
						SApp.getActivity().runOnUiThread(new Runnable() {
							public void run() {
								centerView.getBundle().playCenter.setVisibility(View.GONE);
							} 
						});
					}
				} 
	    	}
	    } catch(IndexOutOfBoundsException e) {
	    	e.printStackTrace();
		    return;
	    } 
    }

	/**
	 * Picks at most one video to play among the visible cards, preferring the one at the screen
	 * center over one already playing, stops the other visible videos and starts the chosen one.
	 */
	public void centerVideoPlay(boolean isMotionPause) {
		Logger.debug(CLASS_NAME, "centerVideoPlay", "");

        int first = getFirstVisiblePosition();
    	int last = getLastVisiblePosition();
    	if(first == INVALID_POSITION || last == INVALID_POSITION)
    		return;
    	// Motion pause leaves edit mode first; if edit mode is still on after that, nothing plays.
    	if(isMotionPause) {
    		setElementMode(false);
    	}
    	if(CardViewElementLayout.isEditMode() == true)
    		return;

    	int width = Utils.getScreenSize().x;
    	int height = Utils.getScreenSize().y;

    	int index = CardViewUtils.getFocusedImageIndex(CardListView.this, width/2, height/2);
		if (index == -1) {
			index = (first + last)/2;
		}

		if(index < 0 || index > getCount()-1) {
			return;
		}
		
		// The same centered card is handled again only after a single tap or after priIndex was
		// reset.
		if(priIndex == index && !isSingleTapUp) {
			return;
		}
		
		priIndex = index;
		
		CardViewElementLayout centerView = (CardViewElementLayout) findViewByPosition(index);
		if(centerView == null) {
			return;
		}

		Logger.debug(CLASS_NAME, "centerVideoPlay", "index : " + index);
		int i;
		// PlayList holds one entry, so the centered video takes the slot before any
		// already-playing one can.
		mPlayList.reset();

		// A centered non-video releases sound focus, so an already-playing video can keep its slot
		// without it.
		Photo photo = (Photo)getItemAtPosition(index);
		if(photo.isVideo()) {
			if(!mData.getRemovedList().contains(photo))
				mPlayList.push(index);			
		}
		else {
			CardVideoPlayer.getInstance().resetSoundFocus();
		}
		
		for(i=first; i<=last ;i++) {
			if(i==index)
				continue;
			
			// Playing visible videos are noted; only the first fits, and fillEmptyList moves it
			// into the play slot when the center did not claim it.
			if(!mData.getRemovedList().contains(getItemAtPosition(i))
					&& CardVideoPlayer.getInstance().isPlaying(i)) {
				mPlayList.pushCurrPlaying(i);
			}
		}
		mPlayList.fillEmptyList();
		// Any visible video not kept in the slot is stopped. Example: center 5 is a video, 4 is
		// playing; 5 takes the slot and 4 is stopped.
		for(i=first; i<=last ;i++ ) {		
			if(!mPlayList.hasValue(i)) {
				Photo p = (Photo)getItemAtPosition(i);
				if(p.isVideo()) {
		    		CardViewElementLayout itemView = (CardViewElementLayout)findViewByPosition(i);
		    		if(itemView != null) {
		    			CardVideoPlayer.getInstance().stopVideo(itemView.getBundle().textureView, p, i);
		    			Logger.debug(CLASS_NAME, "centerVideoPlay", "stop Video");
		    		}
				}
			}
		}
		// With a capacity of one, at most one index is popped, so playIndex[1] stays -1 when
		// passed to stopOthers.
		int playIndex[] = {-1, -1, -1};

		int top = 0;
		int play = mPlayList.pop();
		while(play >= 0) {
			playIndex[top++] = play;
			play = mPlayList.pop();
		}

		CardVideoPlayer.getInstance().stopOthers(playIndex[0], playIndex[1]);
		// Entries are played in reverse pop order; a successful start hides the seek bar and fits
		// the texture to the current orientation.
		while(--top>=0) {
			index = playIndex[top];
			photo = (Photo)getItemAtPosition(index);
			if(photo.isVideo()) {
				CardViewElementLayout itemView = (CardViewElementLayout)findViewByPosition(index);
				if(itemView != null) {
					boolean res = 
							CardVideoPlayer.getInstance().playVideo(itemView.getBundle().textureView, photo, index, isMotionPause);
					if(res) {
						Logger.debug(CLASS_NAME, "centerVideoPlay", "playIndex: " + index);
	
						itemView.hideSeekBar(false);
						itemView.calculateTextureViewMatrix(CardViewUtils.getOrientation());
						itemView.setStatus(1);		
					}
				}
			}
		}		
	}
	
	/**
	 * Scrolls one card through the fling animation; the reference is the view's center, not the
	 * screen's as with taps.
	 */
	public void onKeyScroll(boolean isUp) {
		if (doingStartAnimation || mFlingRunnable == null) {
			return;
		}

		int focusedIndex = CardViewUtils.getFocusedImageIndex(CardListView.this, getWidth()/2, getHeight()/2);
		if (focusedIndex == -1) {
			focusedIndex = (getFirstVisiblePosition() + getLastVisiblePosition())/2;
		}
		View focusedView = findViewByPosition(focusedIndex);
		int distance;

		if (focusedView != null) {
			// One card plus 10, or a full list height if the focused view is not found. Up uses a
			// negative distance, which moves content up (the next card).
			distance = focusedView.getHeight() + 10;
		} else {
			distance = getHeight();
		}
		mFlingRunnable.startWithDistance(isUp ? -distance : distance);
    }
    
    public void stopFling() {
    	
    	if(mFlingRunnable != null) {
    		mFlingRunnable.endFling();
    	}
    }
    
    // Feeds a synthetic ACTION_CANCEL to the touch listener to reset the touch state
    public void cancelTouch() {
    	// onTouch returns before its switch while doingStartAnimation is set, so during that time
    	// this cancel does not reset the state.
    	mOnListTouchListener.onTouch(this, 
    		MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100 , MotionEvent.ACTION_CANCEL, 0.0f , 0.0f , 0)
        );
    }
    
    public View findViewByPosition(int pos) {
    	View view = null;
    	
    	// Converts an adapter position to a child index; positions without an attached child
    	// return null.
    	int childIndex = pos - getFirstVisiblePosition();
	    if(childIndex >= 0 && childIndex < getChildCount()) {
	    	Logger.debug(CLASS_NAME, "findViewByPosition", "req : " + pos + ", childIndex : " + childIndex + ", childcount : " + getChildCount());
	    	view = getChildAt(childIndex);
	    } else {
	    	Logger.debug(CLASS_NAME, "findViewByPosition", "req : " + pos + ", return null");
	    }
	    return view;
    }
    
    /**
     * Large moves are split into pieces of at most one content height minus 2, because AbsListView
     * clamps a single scroll to about one height. Example: height 1000 gives 998; a 2500 move
     * becomes two 998 calls plus 504.
     */
    @Override
    public void scrollListBy(int deltaY) {
    	Logger.debug(CLASS_NAME, "scrollListBy", "deltaY : " + deltaY);
    	// Any scroll clears the selected index in mData before moving.
    	if (deltaY == 0 || mData == null) {
    		return;
    	}
    	
    	mData.setSelectedIndex(-1);
    	
    	int screenHeight = getHeight() - getPaddingTop() - getPaddingBottom() - 2 ;
    	boolean plus = deltaY > 0;
    	int count = 0;
    	int i;
    	
    	if (deltaY > screenHeight )
    		count = (int)(deltaY / screenHeight);
    	else if (deltaY < -screenHeight)
    		count = (int)(-deltaY / screenHeight);
    	
    	// Each recursive piece equals screenHeight, which is not larger than itself, so it is not
    	// split again.
    	for (i = 0 ; i < count ; i++) {
    		Logger.debug(CLASS_NAME, "scrollListBy", "call : " + i + " / " + (count - 1));
    		if (plus) {
    			scrollListBy(screenHeight);
    			deltaY -= screenHeight;
    		} else {
    			scrollListBy(-screenHeight);
    			deltaY += screenHeight;
    		}
    	}
    	
        // From API 19 the public scrollListBy is used; earlier versions call AbsListView's hidden
        // trackMotionScroll, whose delta has the opposite sign.
        if (Build.VERSION.SDK_INT >= 19) {
          super.scrollListBy(deltaY);
        } else {
          this.trackMotionScroll(-(deltaY), -(deltaY));
        }
       
    }
    
    private void trackMotionScroll(int deltaY, int incrementalDeltaY) {

    	try {
            // The hidden method is looked up by reflection on each call; any failure is printed
            // and that scroll is dropped.
            Method mtd = AbsListView.class.getDeclaredMethod("trackMotionScroll",
                    new Class[] {int.class, int.class});

            mtd.setAccessible(true);
            mtd.invoke(this, deltaY, incrementalDeltaY);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}

    }
    
	/**
	 * Zooms the visible cards around the pinch focus point; only a pinch that starts over a card
	 * with a view scales anything.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
			
		private boolean isScaling = false;
		private int focusIndex;
		private float focusX;
		private float focusY;		
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Scaling starts only after ACTION_POINTER_DOWN set MULTI_TOUCH.
			if (mTouchMode != MULTI_TOUCH )
				return false;

			int x = (int)detector.getFocusX();
			int y = (int)detector.getFocusY();
			int index = CardViewUtils.getFocusedImageIndex(CardListView.this, x, y);
			focusIndex = index;
			
			if(index >= 0) {
				View v = findViewByPosition(index);
				if(v != null) {
					isScaling = true;
					focusX = x;
					focusY = y;
				}
			}
			// Returning true keeps the detector running even without a card, but isScaling then
			// stays false and onScale does nothing.
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			onScale(detector.getScaleFactor());
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			super.onScaleEnd(detector);
			// Ending at 1.05 or less snaps back: 0.9 is clamped so the result is exactly 1.0.
			// Example: 1.04 times 0.9 is below 1, so the factor becomes 1/1.04.
			if(mData.scale <=1.05f) {
				onScale(0.90f);
			} 
			
			isScaling = false;
		}

		/**
		 * Clamps the total scale to 1..4, resizes every visible card's image, frame and container
		 * from the new scale, and queues the scroll that keeps the point under the fingers in
		 * place.
		 */
		private void onScale(float mScale) {
			if(isScaling) {
				float newScale = mData.scale * mScale;
				
				int topY = 0;	
				int height = 0;
				
				// Example: scale 3.5 times 1.2 would be 4.2, so the factor becomes 4/3.5, about
				// 1.143.
				if(Float.compare(newScale, 4.0f) > 0) {
					mScale = 4.0f / mData.scale;
				} else if(Float.compare(newScale, 1.0f) < 0) {
					mScale = 1.0f / mData.scale;
				}
				mData.scale *= mScale;
				// 1.0f marks that the horizontal position has to be recalculated around the focus
				mData.posX = 1.0f;
				
				float firstImageTopY = 0;
				int first = getFirstVisiblePosition();
				int last = getLastVisiblePosition();

				for(int k=first;k<=last;k++) {
					CardViewElementLayout itemView = (CardViewElementLayout)findViewByPosition(k);
					Photo photo = (Photo) getItemAtPosition(k);
					if(itemView != null && photo != null) {
						if(k == first) {
							firstImageTopY = itemView.getY();
						}
						CardViewElementLayout.ViewHolder vh = itemView.getBundle();
						SImageView iv = (SImageView)vh.imageView;
						View roundFrame = vh.roundFrame;
						boolean isPadding = itemView.isForPadding();
				    	if(!photo.isVideo() && !isPadding) {
				    		iv.postScale(mScale);
				   	 	}
				    	
				    	// When photo rotation plus screen rotation is a multiple of 180 the stored
				    	// ratio applies; otherwise its inverse is used, with the height never
				    	// below mData's minimum ratio.
				    	boolean isWidthRatio = ((photo.getOrientation() + CardViewUtils.getOrientation()) % 180) == 0;
	
				    	FrameLayout.LayoutParams rlp = (FrameLayout.LayoutParams)iv.getLayoutParams();
						int oldWidth = rlp.width;
						if(photo.isVideo()) {
							rlp.width = getWidth();
						} else {
							// Videos keep the list width, and only photos grow with the scale.
							rlp.width = (int)(getWidth() * mData.scale);
						}
						float ratio = isWidthRatio? photo.getRatio() : 1.0f/photo.getRatio();
						ratio = Math.max(ratio, mData.getMinimumRatio());
						rlp.height = (int)(rlp.width * ratio);
						
						
						FrameLayout.LayoutParams roundLp = (FrameLayout.LayoutParams)roundFrame.getLayoutParams();
						if (roundLp != null) {
							roundLp.width = rlp.width;
							roundLp.height = rlp.height;
							roundLp.topMargin = mData.getTopLayoutHeight();
						}
						
						FrameLayout.LayoutParams tvRlp = (FrameLayout.LayoutParams)vh.textureView.getLayoutParams();
						
						rlp.topMargin = mData.getTopLayoutHeight();
						tvRlp.topMargin = mData.getTopLayoutHeight();
						
						FrameLayout.LayoutParams btnLlp = (FrameLayout.LayoutParams)vh.buttonLayout.getLayoutParams();
						FrameLayout.LayoutParams seekLlp = (FrameLayout.LayoutParams)vh.seekBarLayout.getLayoutParams();
						
						int bottomMarginHeight = 0;
						btnLlp.bottomMargin = mData.getBottomLayoutHeight() + bottomMarginHeight;
						seekLlp.bottomMargin = mData.getBottomLayoutHeight() + bottomMarginHeight;
						
						View titleLayout = itemView.findViewById(R.id.content_container);
						ViewGroup.LayoutParams containerLp = titleLayout.getLayoutParams();
						containerLp.height = rlp.height + rlp.topMargin + btnLlp.bottomMargin;
						
						itemView.requestLayout();
	
						// Padding cards keep their unscaled height from the list width and the
						// screen rotation alone.
						if(isPadding) {
							float width = getWidth();
							int deg = CardViewUtils.getOrientation();
							boolean isWidthRatioCase = (deg % 180) == 0;
							float tempratio = isWidthRatioCase? photo.getRatio() : 1.0f/photo.getRatio();
							height = (int)(width * tempratio) + mData.getTopBottomLayoutHeight();
							
						} else {
							height = containerLp.height;
						}
	
						// topY is the new top of this card relative to the first visible card, and
						// focusRatio comes from its old height, so the difference between the new
						// and old Y of the focus point becomes the pending scroll. Example: first
						// top -200, topY 1500, new height 1800, ratio 0.2, focusY 900 gives 760.
						if(k == focusIndex) {
							float y = itemView.getY();
							float focusRatio = (focusY - y) / itemView.getHeight();
							int shouldScroll = (int)(topY + height * focusRatio + firstImageTopY - focusY);
							setShouldScrollOnLayout(shouldScroll);
							iv.loadImageDependOnScale(photo, false, 1);
						}
						topY += height;
				    	
				    	if(!photo.isVideo() && !isPadding) {
				    		float oldX = iv.getX();
			                // Only the first zoomed image computes the shared offset, and later
			                // items reuse it. Example: oldX 0, width 1000 growing to 1500 and
			                // focusX 600 give -300. That value is then clamped between getWidth()
			                // - width and 0 so the image still covers the view.
			                if(mData.posX == 1.0f) {
			                	mData.posX = oldX - (rlp.width - oldWidth)*(focusX - oldX)/oldWidth;
			        			if(rlp.width + mData.posX < getWidth()) {
			        				mData.posX = getWidth() - rlp.width;
	                        	} 
	                        	if(mData.posX > 0) {
			        				mData.posX = 0;
	                        	}
			                }			        		
			    			
			        		iv.setX(mData.posX);
			        		roundFrame.setX(mData.posX);
		                }
					}
				}
			}
		}
	}
	
	public boolean isDoingAnimation() {
		return doingStartAnimation;
	}
	
	public void setDoingAnimation(boolean doing) {
		doingStartAnimation = doing;
	}
	
	public interface OnInitializeListener {
		void onInitialize(int width, int height);
	}
	
	/**
	 * A listener set after initialization is called right away with the measured size, so it does
	 * not miss the callback.
	 */
	public void setOnInitializeListener(OnInitializeListener listener) {
		mOnInitializeListener = listener;
		if (initialized)
			mOnInitializeListener.onInitialize(getMeasuredWidth(), getMeasuredHeight());
	}
	
	/**
	 * Two bounded stacks of capacity SIZE: mStack holds indices chosen to play, mCurrentPlaying
	 * holds ones already playing; pushes beyond capacity are refused.
	 */
	private static class PlayList {
		private static final int SIZE = 1;
		private int[] mStack = new int[SIZE];
		private int mTop = -1;
		
		private int[] mCurrentPlaying = new int[SIZE];
		private int mPlayingTop = -1;
		
		public PlayList() {
		}
		
		public boolean push(int v) {
			if(mTop >= SIZE-1) {
				Logger.debug(CLASS_NAME, "PlayList:push", "Stack full");
				return false;
			}

			Logger.debug(CLASS_NAME, "PlayList:push", "index : " + v);
			mStack[++mTop] = v;
			return true;		
		}
		
		public void reset() {
			mTop = -1;
			mPlayingTop  = -1;
		}
		
		public int pop() {
			int v;

			if(mTop >= 0) {
				v = mStack[mTop--];
				Logger.debug(CLASS_NAME, "PlayList:pop", "index : " + v);
			}
			else {
				Logger.debug(CLASS_NAME, "PlayList:pop", "stack empty");
				v = -1;
			}
			
			return v;	
		}

		/**
		 * Returns -1 when the stack is empty.
		 */
		public int peek() {
			int v;

			if(mTop < SIZE && mTop >= 0) {
				v = mStack[mTop];
				Logger.debug(CLASS_NAME, "PlayList:peek", "index : " + v);
			}
			else {
				Logger.debug(CLASS_NAME, "PlayList:peek", "peek fail");
				v = -1;
			}
			
			return v;	
		}		

		public boolean hasValue(int index) {
			for(int i=0;i<=mTop;i++) {
				if(mStack[i] == index) {
					Logger.debug(CLASS_NAME, "PlayList:hasValue", "true index : " + index);
					return true;
				}
			}
			Logger.debug(CLASS_NAME, "PlayList:hasValue", "false index : " + index);
			return false;
		}

		
		public void pushCurrPlaying(int v) {
			if(mPlayingTop >= SIZE-1) {
				Logger.debug(CLASS_NAME, "PlayList:pushCurrPlaying", "stack full");
				return;
			}
			mCurrentPlaying[++mPlayingTop] = v;
			Logger.debug(CLASS_NAME, "PlayList:pushCurrPlaying", "index : " + v);
		}
		
		public boolean isPlaying(int index) {
			for(int i=0;i<=mPlayingTop;i++) {
				if(mCurrentPlaying[i] == index) {
					Logger.debug(CLASS_NAME, "PlayList:isPlaying", "true index : " + index);
					return true;
				}
			}
    			
			Logger.debug(CLASS_NAME, "PlayList:isPlaying", "false index : " + index);
			return false;
		}
		
		/**
		 * When the play stack is full and its top is also an already-playing index, that entry is
		 * replaced with the new one; otherwise the new index is refused.
		 */
		public boolean putPlayList(int index) {
			boolean remove = false;
			
			if(!push(index)) {
				if(isPlaying(peek())) {
					pop();
					push(index);
					Logger.debug(CLASS_NAME, "PlayList:putPlayList", "true index : " + index);
					return true;
				} else {
					remove = false;			
				}
			} else {
				Logger.debug(CLASS_NAME, "PlayList:putPlayList", "true index : " + index);
				return true;
			}
			Logger.debug(CLASS_NAME, "PlayList:putPlayList", "false index : " + index);
			return remove;
		}
		
		/**
		 * Copies already-playing indices into free play slots, skipping ones already present; a
		 * full stack is left as is.
		 */
		public void fillEmptyList() {
			int i;
			if(mTop >= SIZE-1) {
				Logger.debug(CLASS_NAME, "PlayList:fillEmptyList", "list full");
				return;
			}
			for(i=0 ; i<=mPlayingTop ; i++) {
				if(!hasValue(mCurrentPlaying[i])) {
					push(mCurrentPlaying[i]);
					Logger.debug(CLASS_NAME, "PlayList:fillEmptyList", "push index : " + mCurrentPlaying[i]);
				} else	
					Logger.debug(CLASS_NAME, "PlayList:fillEmptyList", "already in the list");
			}			
		}
	}
	/**
	 * Last index centerVideoPlay acted on; -1 forces the next call to run.
	 */
	private int priIndex = -1;
	
	/**
	 * After 100 ms, asks each visible card to reload its image through loadImageDependOnScale
	 * unless its cache size is already 1; a positive moving velocity from the adapter skips the
	 * whole pass.
	 */
	private void loadHighQualityImage() {
    	postDelayed(new Runnable(){
			public void run() {
				CardViewAdapter mCardViewAdapter = (CardViewAdapter) CardListView.this.getAdapter();
				if((mCardViewAdapter == null) || (mCardViewAdapter.getMovingVelocity() > 0))
					return;
				int first = getFirstVisiblePosition();
		    	int last = getLastVisiblePosition();
				for (int i = first ; i<=last ; i++) {
					View v = CardListView.this.findViewByPosition(i);
					if (v != null) {
						CardViewElementLayout.ViewHolder holder = ((CardViewElementLayout)v).getBundle();
						if(holder != null) {
							if (i < 0 || i > getCount()-1)
								break;
							Photo photo = (Photo)CardListView.this.getItemAtPosition(i);
							if (photo != null) {
								SImageView iv = (SImageView)holder.imageView;
								if (iv.getCacheSize() != 1)
									iv.loadImageDependOnScale(photo, true, 1);
							}	
						}
					}
				}
			}		
    	}, 100);
	}
}
