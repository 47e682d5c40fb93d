/*
 * Animates a vertical fling by easing a position along a precomputed deceleration curve and
 * pushing each new position to a Callback. fling(startY, minY, maxY, velocityY) derives a signed
 * distance and a duration from the velocity and enters FLING_STATE. After that, each call to
 * fling(View) reads the elapsed animation time, interpolates SPLINE_POSITION, adds the frame's
 * change to mStartY, clamps it in populate and asks the view for another frame until the duration
 * runs out; end() then returns to IDLE_STATE. stopFling() and recycle() cancel instead, and all
 * per-fling values live in the shared mFlingInfo.
 */
package com.samsung.sphoto.module.thumb;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.samsung.sphoto.build.BuildConfig;
import com.samsung.sphoto.util.Logger;

public class ThumbViewScroller {
	private static final float END_TENSION = 1.0f;
	private static final float START_TENSION = 0.5f;
	private static final float INFLEXION = 0.35f; // Tension lines cross at (INFLEXION, 1)
    /**
     * With the constants above, P1 is 0.175 and P2 is 0.35; these are the inner control values of
     * the cubic used to build the tables.
     */
    private static final float P1 = START_TENSION * INFLEXION;
    private static final float P2 = 1.0f - END_TENSION * (1.0f - INFLEXION);
	private static float DECELERATION_RATE = (float) (Math.log(0.78) / Math.log(0.9));
	private static float mFlingFriction = 0.01f;
	/**
	 * Eased fraction of the total distance at each of 100 equal time steps plus the end point, so
	 * index i holds the value at time i/100.
	 */
	private static final float[] SPLINE_POSITION = new float[101];
	private static final float[] SPLINE_TIME = new float[101];
	private static final int NB_SAMPLES = 100;

	static {
	    float x_min = 0.0f;
	    float y_min = 0.0f;
	    // For each time fraction alpha, bisects the curve parameter until the curve built on P1
	    // and P2 is within 1E-5 of alpha, then evaluates the START_TENSION curve at that
	    // parameter. x_min and y_min are not reset between samples, so each search starts from the
	    // previous lower bound, which stays valid because alpha only grows and both curves rise
	    // monotonically.
	    for (int i = 0; i < NB_SAMPLES; i++) {
	        float alpha = (float) i / NB_SAMPLES;

	        float x_max = 1.0f;
	        float x, tx, coef;
	        while (true) {
	            x = x_min + (x_max - x_min) / 2.0f;
	            coef = 3.0f * x * (1.0f - x);
	            tx = coef * ((1.0f - x) * P1 + x * P2) + x * x * x;
	            // Example: for alpha 0 the first midpoint 0.5 gives 0.75 * 0.2625 + 0.125 =
	            // 0.321875, which is above alpha, so x_max becomes 0.5 and the search narrows
	            // toward 0.
	            if (Math.abs(tx - alpha) < 1E-5) break;
	            if (tx > alpha) x_max = x;
	            else x_min = x;
	        }
	        SPLINE_POSITION[i] = coef * ((1.0f - x) * START_TENSION + x) + x * x * x;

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
	    // Pins the final entries to exactly 1, so the lookup of index + 1 at index 99 interpolates
	    // up to the full distance.
	    SPLINE_POSITION[NB_SAMPLES] = SPLINE_TIME[NB_SAMPLES] = 1.0f;
	}
	


	private static final String CLASS_NAME = "ThumbViewScroller";

	
	/**
	 * Set through computeDeceleration and read by getSplineDeceleration and
	 * getSplineFlingDistance; a larger value gives shorter and briefer flings.
	 */
	private float mPhysicalCoeff;
    private ThumbView.OnScrollListener mOnScrollListener;
    private final float mPpi;
    private Callback mCallback = null;
    private State 	mState = State.IDLE_STATE;
    private FlingInfo mFlingInfo = null;

	/**
	 * Running position, unclamped: fling sets it and each frame adds its change; populate clamps
	 * only the value it passes on.
	 */
	private float mStartY = 0;
	private float mMaxY = 0;
	private float mMinY = 0;
	
	
	private float mFriction = 20.0f;


	/**
	 * Affects only flings started afterwards, because distance and duration are computed once in
	 * fling(startY, ...).
	 */
	public void setPhysicalCoeff(float _coeff) {
		mPhysicalCoeff = computeDeceleration(_coeff);
	}
	
	public void setOnScrollListener(ThumbView.OnScrollListener listener) {
        mOnScrollListener = listener;
	}
	
	public void setMinFriction(float _value) {
		this.mFriction = _value;
	}
	

	public void setCallback(Callback _callback) {
		mCallback = _callback;
	}
	
	public Callback getCallback() {
		return mCallback;
	}
	
	public State getState() {
		return mState;
	}
	
	public ThumbViewScroller(Context context) {
		mFlingInfo = new FlingInfo();
        // Example: density 3 gives 480 pixels per inch, so the default coefficient is 386.0878 *
        // 480 * 0.84, about 155670.
        final float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
        mPpi = ppi;
        // Runs after mPpi is assigned because computeDeceleration reads it; called any earlier, it
        // would see 0 and return 0.
        mPhysicalCoeff = computeDeceleration(0.84f);
	}
	

	
	/**
	 * Clamps y into [mMinY, mMaxY] before handing it to the callback. Hitting either bound zeroes
	 * mStartTime, so the next frame's elapsed time exceeds the duration; that frame jumps to the
	 * full distance and ends the fling.
	 */
	private void populate(float y) {
		Callback _callback = getCallback();		
		if(_callback != null) {			
			if(y < mMinY) {
				y = mMinY;
				mFlingInfo.mStartTime = 0;
			}else if(y > mMaxY) {
				y = mMaxY;
				mFlingInfo.mStartTime = 0;
			}
			_callback.populate(y);
            if (mOnScrollListener != null) {
                // 2: flinging
                mOnScrollListener.onScrollStateChanged(2);
            }
		}
	}

	
	public enum State {
		IDLE_STATE,
		FLING_STATE
	}


       /**
        * Without a callback nothing could receive positions, so it cancels through recycle
        * instead. Otherwise it stores the bounds and computes the duration and distance from
        * velocityY alone. Nothing moves until fling(View) is called on each frame.
        */
       public void fling(final float startY, float minY, float maxY, float velocityY) {
            if(mCallback == null) {
                    recycle();
            }else {
                    mStartY = startY;

                    mMinY = minY;
                    mMaxY = maxY;

                    mState = State.FLING_STATE;
                    // Zero, so the first frame's change is measured from the start position.
                    mFlingInfo.mOldY = 0.0f;
                    mFlingInfo.mStartTime = AnimationUtils.currentAnimationTimeMillis();
                    mFlingInfo.mDuration = getSplineFlingDuration(velocityY);
                    double distance = getSplineFlingDistance(velocityY);
                    // The computed distance is unsigned, so the sign of the velocity gives the
                    // direction; the int cast drops any fractional pixel.
                    mFlingInfo.mDistance = (int) (Math.signum(velocityY) * distance);
                    mFlingInfo.mFinished = false;

                    mFlingInfo.setCurrentDirection(velocityY);
                    
                    if(mCallback != null) {
                            mCallback.startFling();
                    }
                    
                    if (BuildConfig.DEBUG) {
                            Logger.debug(CLASS_NAME, "fling","velocity : " + velocityY);
                    }
            }
	}



       /**
        * Replaces the target distance during a fling: later frames scale the curve by the new
        * value, while mOldY still holds the old offset that the next change is measured against.
        */
       public void setDistance(float distance) {
             this.mFlingInfo.mDistance = (float) distance;
       }

       
       
       public FlingInfo.Direction getCurrentDirection() {
               return this.mFlingInfo.mCurrentDirection;
       }
       

	public void fling(View _view) {
		if (mState != State.IDLE_STATE && !mFlingInfo.mFinished) {
				if (BuildConfig.DEBUG) {
					Logger.debug(CLASS_NAME, "fling","");
				}

                final long currentTime = AnimationUtils.currentAnimationTimeMillis();
				final int timePassed =(int) (currentTime - mFlingInfo.mStartTime);

	            float distanceCoef = 1.f;
	            float velocityCoef = 0.f;
	            float currY = 0.0f;
	            
	            // t is the elapsed fraction of the duration. Example: 234 ms into a 1000 ms fling
	            // gives t 0.234 and index 23, so distanceCoef is SPLINE_POSITION[23] plus 0.004
	            // times the slope toward SPLINE_POSITION[24].
	            final float t = timePassed / (float) mFlingInfo.mDuration;
	            final int index = (int) (NB_SAMPLES * t);
	            // Past the end, index reaches 100 or more and distanceCoef stays 1, so the
	            // position lands exactly on mDistance.
	            if (index >= 0 && index < NB_SAMPLES) {
	                final float t_inf = (float) index / NB_SAMPLES;
	                final float t_sup = (float) (index + 1) / NB_SAMPLES;
	                final float d_inf = SPLINE_POSITION[index];
	                final float d_sup = SPLINE_POSITION[index + 1];
	                velocityCoef = (d_sup - d_inf) / (t_sup - t_inf);
	                distanceCoef = d_inf + (t - t_inf) * velocityCoef;
	            }
	            
	            currY = Math.round(mFlingInfo.mDistance * distanceCoef);
	            // Only the change since the previous frame is applied, so mStartY moves on
	            // incrementally from wherever it stood.
	            float VY = currY - mFlingInfo.mOldY;
	            
	            mStartY += VY;
	            populate(mStartY);
	            mFlingInfo.mOldY = currY;

	            // Requests the next frame while time remains; the frame that reaches the duration
	            // calls end().
	            if(timePassed < mFlingInfo.mDuration) {
	            	ViewCompat.postInvalidateOnAnimation(_view);
	            }else{
	            	end();
	            }
		}
    }


	/**
	 * Returns the distance still to travel, mDistance minus the current offset, using the same
	 * interpolation as fling(View). It carries the fling's sign and is 0 when idle or once the
	 * duration has passed.
	 */
	public float getCurrentVelocity() {
    	float velocity = 0;
		if (mState != State.IDLE_STATE) {
			final int timePassed =(int) (AnimationUtils.currentAnimationTimeMillis() - mFlingInfo.mStartTime);

			if (timePassed < mFlingInfo.mDuration) {

		            float distanceCoef = 1.f;
		            float velocityCoef = 0.f;
		            float currY = 0.0f;
		            
		           	final float t = timePassed / (float) mFlingInfo.mDuration;
		            final int index = (int) (NB_SAMPLES * t);
		            if (index >= 0 && index < NB_SAMPLES) {
		                final float t_inf = (float) index / NB_SAMPLES;
		                final float t_sup = (float) (index + 1) / NB_SAMPLES;
		                final float d_inf = SPLINE_POSITION[index];
		                final float d_sup = SPLINE_POSITION[index + 1];
		                velocityCoef = (d_sup - d_inf) / (t_sup - t_inf);
		                distanceCoef = d_inf + (t - t_inf) * velocityCoef;
		            }
		            
		            currY = Math.round(mFlingInfo.mDistance * distanceCoef);			
		            if (BuildConfig.DEBUG) {
		                Logger.debug(CLASS_NAME, "getCurrentVelocity","currY : " + currY + ", remain : "+(mFlingInfo.mDistance-currY));
		            }
		            velocity = mFlingInfo.mDistance-currY;
			}
		}
		return velocity;
	}
	
	
	/**
	 * Resets position and timing. Only on leaving FLING_STATE does it mark the fling finished and
	 * send endFling and the idle state, so repeated calls notify once.
	 */
	public void end() {
		mStartY = 0.0f;
		mFlingInfo.mStartTime = 0;
		mFlingInfo.mDuration = 0;
		
		if (mState != State.IDLE_STATE) {
			mState = State.IDLE_STATE;
			mFlingInfo.mFinished = true;
			if(mCallback != null) {
				mCallback.endFling();
			}
            if (mOnScrollListener != null) {
                // 0: idle
                mOnScrollListener.onScrollStateChanged(0);
            }
		}
	}

	
	/**
	 * Cancels: clears the position and start time, then notifies through stopFling.
	 */
	public void recycle() {
		 mStartY = 0.0f;
		 mFlingInfo.mStartTime = 0;
		 stopFling();
	}
	

	/**
	 * Like end, but reports stopFling to the callback and leaves mDuration unchanged.
	 */
	public void stopFling() {
		if (mState != State.IDLE_STATE) {
			mState = State.IDLE_STATE;
			mFlingInfo.mFinished = true;
			if(mCallback != null) {
				mCallback.stopFling();
			}
            if (mOnScrollListener != null) {
                // 0: idle
                mOnScrollListener.onScrollStateChanged(0);
            }
		}
	}


	/**
	 * Spline
	 */
	private double getSplineFlingDistance(float velocity) {
	    // l is ln(0.35 * |velocity| / (mFlingFriction * mPhysicalCoeff)); because
	    // DECELERATION_RATE is above 1, distance grows as a power of the speed.
	    final double l = getSplineDeceleration(velocity);
	    final double decelMinusOne = DECELERATION_RATE - 1.0;
	    return mFlingFriction * mPhysicalCoeff * Math.exp(DECELERATION_RATE / decelMinusOne * l);
	}
	
	
	/**
	 * Duration in milliseconds is 1000 * exp(l / (DECELERATION_RATE - 1)); a zero velocity makes l
	 * negative infinity, so both duration and distance come out 0.
	 */
	private int getSplineFlingDuration(float velocity) {
	    final double l = getSplineDeceleration(velocity);
	    final double decelMinusOne = DECELERATION_RATE - 1.0;
	    return (int) (1000.0 * Math.exp(l / decelMinusOne));
	}
	
	private double getSplineDeceleration(float velocity) {
		return Math.log((INFLEXION * Math.abs(velocity)) / (mFlingFriction * mPhysicalCoeff));
	}
	

	private float computeDeceleration(float friction) {
        // gravity in inches per second squared, scaled to pixels
        return 386.0878f * mPpi * friction;
	}


    //Interface////////////////////////////////////////////////////////////////////////////////////////////
    public static interface Callback {
	    public void startFling();
	    public void endFling();
        public void stopFling();
        public void populate(float y);
    }
    
   
    
	   
	////Fling Info
	   
	static final class FlingInfo {
	        /**
	         * Per-fling state: mDuration in ms, mDistance in signed pixels, mStartTime on the
	         * animation clock, and mOldY as the offset already applied.
	         */
	        private int mDuration;
	        private float mDistance;
	        private long mStartTime;
	        private float mOldY;
	        private boolean mFinished;
	        static final long FLING_CONTINUATION_TIME = 500L;
	
	        enum Direction {
			        NONE,
			        UP,
			        DOWN,
			        LEFT,
			        RIGHT,
	        }
	
	        Direction mCurrentDirection = Direction.NONE;
	
	        /**
	         * A positive velocity maps to UP and anything else, including 0, maps to DOWN; NONE is
	         * only the starting value, and LEFT or RIGHT are never set here.
	         */
	        public void setCurrentDirection(double velocityY) {
		        Direction currentDirection;
		        if (velocityY > 0) {
		                currentDirection = Direction.UP;
		        } else
		                currentDirection = Direction.DOWN;
	
		        if (currentDirection != mCurrentDirection) {
		                mCurrentDirection = currentDirection;
		        }
	        }
	}
}
