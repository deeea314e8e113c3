package android.widget;

import android.content.Context;
import android.util.Log;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * Supports a timed scroll with viscous easing and a constant-deceleration fling clamped to bounds.
 * A fling variant can also snap to multiples of a step.
 */
class TFScroller {
 
    private int mMode;
    
    private int mStartX;
    private int mStartY;
    private int mFinalX;
    private int mFinalY;
    
    private int mMinX;
    private int mMaxX;
    private int mMinY;
    private int mMaxY;
    
    private int mCurrX;
    private int mCurrY;
    private long mStartTime;
    private int mDuration;
    private float mDurationReciprocal;
    private float mDeltaX;
    private float mDeltaY;
    private boolean mFinished;
    private Interpolator mInterpolator;
    
    private float mCoeffX = 0.0f;
    private float mCoeffY = 1.0f;
    private float mVelocity;
     
    private final float mDeceleration;
     private float mCorrectionXDeceleration;
    private float mCorrectionYDeceleration;
    private static final int DEFAULT_DURATION = 250;
    private static final String TAG = "TFScroller";
    private float mViscousFluidNormalize;
    private float mViscousFluidScale;
    
    private static boolean DEBUG = false;
    
    private static final int SCROLL_MODE = 0;
    private static final int FLING_MODE = 1;
    
    public TFScroller(Context context, Interpolator interpolator, float flingScale) {
        mFinished = true;
        mInterpolator = interpolator;
		float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
        float friction = ViewConfiguration.getScrollFriction();
        if (!(flingScale > 0.0f)) {
            flingScale = 1.0f;
        }
        // Deceleration is in pixels per second squared. A zero, negative or NaN flingScale falls
        // back to 1. Example: density 2 gives ppi 320, and with friction 0.015 the deceleration is
        // about 1852.
        mDeceleration = 385.826f * ppi * friction * flingScale;
    }
    
    public TFScroller(Context context) {
        this(context, null);
    }
    
    /**
     * Create a TFScroller with the specified interpolator. If the interpolator is
     * null, the default (viscous) interpolator will be used.
     */
    public TFScroller(Context context, Interpolator interpolator) {
        this(context,interpolator, 1.0f);
    }
    
    /**
     * 
     * Returns whether the scroller has finished scrolling.
     * 
     * @return True if the scroller has finished scrolling, false otherwise.
     */
    public final boolean isFinished() {
        return mFinished;
    }
    
    /**
     * Force the finished field to a particular value.
     * 
     * @param finished The new finished value.
     */
    public final void forceFinished(boolean finished) {
        mFinished = finished;
    }
    
    /**
     * Returns how long the scroll event will take, in milliseconds.
     * 
     * @return The duration of the scroll in milliseconds.
     */
    public final int getDuration() {
        return mDuration;
    }
    
    /**
     * Returns the current X offset in the scroll.
     * 
     * @return The new X offset as an absolute distance from the origin.
     */
    public final int getCurrX() {
        return mCurrX;
    }
    
    /**
     * Returns the current Y offset in the scroll.
     * 
     * @return The new Y offset as an absolute distance from the origin.
     */
    public final int getCurrY() {
        return mCurrY;
    }
    
    /**
     * Returns the start X offset in the scroll.
     * 
     * @return The start X offset as an absolute distance from the origin.
     */
    public final int getStartX() {
        return mStartX;
    }
    
    /**
     * Returns the start Y offset in the scroll.
     * 
     * @return The start Y offset as an absolute distance from the origin.
     */
    public final int getStartY() {
        return mStartY;
    }
    
    /**
     * Returns where the scroll will end.
     * 
     * @return The final X position for the scroller, as an absolute distance
     *         from the origin.
     */
    public final int getFinalX() {
        return mFinalX;
    }
   
    /**
     * Returns where the scroll will end.
     * 
     * @return The final Y position for the scroller, as an absolute distance
     *         from the origin.
     */
    public final int getFinalY() {
        return mFinalY;
    }
    
    /**
     * Call this when you want to know the new location. If it returns false, the
     * scroller had already finished before this call.
     */
    public boolean computeScrollOffset() {
        if (mFinished) {
            return false;
        }

        int timePassed = (int) (AnimationUtils.currentAnimationTimeMillis() - mStartTime);
        
        // At or past mDuration both axes jump to their final values. That last call still returns
        // true.
        if (timePassed < mDuration) {
        	switch (mMode) {
        		case SCROLL_MODE:
        			float sc = timePassed * mDurationReciprocal;
        			
        			if (mInterpolator == null)
        				sc = viscousFluid(sc); 
        			else 
        				sc = mInterpolator.getInterpolation(sc);
        			
        			mCurrX = mStartX + Math.round(sc * mDeltaX);
        			mCurrY = mStartY + Math.round(sc * mDeltaY);
        			// Rounding can land on the target before time runs out, which ends the scroll
        			// early.
        			if (mCurrX == mFinalX && mCurrY == mFinalY) {
                        mFinished = true;
                    }
        		break;
    		case FLING_MODE:
    			final float t = (float) timePassed / 1000;
                // Distance is v*t - a*t*t/2 along the fling direction, split per axis by mCoeffX
                // and mCoeffY. With v=2000 and a=2000, at t=0.5 it is 1000-250=750 px. The
                // correction factor lets a snapped fling stop at its target.
                float distance = mVelocity * t - mDeceleration * mCorrectionXDeceleration * t * t / 2.0f;
                mCurrX = mStartX + Math.round(mCoeffX * distance);
                // Clamping keeps any overshoot past the bounds from ever showing.
                mCurrX = Math.min(mCurrX, mMaxX);
                mCurrX = Math.max(mCurrX, mMinX);
                
                distance = mVelocity * t - mDeceleration * mCorrectionYDeceleration * t * t / 2.0f;
                mCurrY = mStartY + Math.round(mCoeffY * distance);
                mCurrY = Math.min(mCurrY, mMaxY);
                mCurrY = Math.max(mCurrY, mMinY);

                if (mCurrX == mFinalX && mCurrY == mFinalY) {
                    mFinished = true;
                }
                
                break;
            }
            
        } else {
            mCurrX = mFinalX;
            mCurrY = mFinalY;
            mFinished = true;
        }
        return true;
    }
    
    /**
     * Start scrolling by providing a starting point and the distance to travel.
     * The default duration of 250 milliseconds is used.
     */
    public void startScroll(int startX, int startY, int dx, int dy) {
        startScroll(startX, startY, dx, dy, DEFAULT_DURATION);
    }
    
    /**
     * Start scrolling by providing a starting point, the distance to travel
     * and the duration of the scroll in milliseconds.
     */
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        mMode = SCROLL_MODE;
        mFinished = false;
        mDuration = duration;
        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        mStartX = startX;
        mStartY = startY;
        mFinalX = startX + dx;
        mFinalY = startY + dy;
        mDeltaX = dx;
        mDeltaY = dy;
        mDurationReciprocal = 1.0f / mDuration;
        mViscousFluidScale = 8.0f;
        // Reset before measuring so viscousFluid(1.0f) is unscaled
        mViscousFluidNormalize = 1.0f;
        // Dividing by the raw value at 1 makes the eased curve end at exactly 1, so the scroll
        // lands on its target.
        mViscousFluidNormalize = 1.0f / viscousFluid(1.0f);
    }
    
    /**
     * Start scrolling based on a fling gesture. The distance travelled will
     * depend on the initial velocity of the fling.
     * 
     * @param startX Starting point of the fling on the X axis
     * @param startY Starting point of the fling on the Y axis
     * @param velocityX Initial velocity of the fling (X) measured in pixels per
     *            second.
     * @param velocityY Initial velocity of the fling (Y) measured in pixels per
     *            second
     * @param minX Minimum X value. The scroller will not scroll past this point
     * @param maxX Maximum X value. The scroller will not scroll past this point
     * @param minY Minimum Y value. The scroller will not scroll past this point
     * @param maxY Maximum Y value. The scroller will not scroll past this point
     */
    public void fling(int startX, int startY, int velocityX, int velocityY,
            int minX, int maxX, int minY, int maxY) {
        mMode = FLING_MODE;
        mFinished = false;
        
        // Speed is the combined magnitude. Direction is carried by mCoeffX and mCoeffY.
        float velocity = (float) Math.hypot(velocityX, velocityY);
        
        mVelocity =  velocity;
        // Time to stop at constant deceleration. With v=2000 and a=2000 that is 1000 ms. Zero
        // velocity gives zero duration, so the next offset computation jumps straight to the end.
        mDuration = (int)(1000 * velocity /  mDeceleration);
        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        mStartX = startX;
        mStartY = startY;
       
        // Coefficients of 1 at zero velocity are harmless because the distance is 0.
        mCoeffX = velocity == 0 ? 1.0f : velocityX / velocity;
        mCoeffY = velocity == 0 ? 1.0f : velocityY / velocity;

        // Stopping distance is v*v/(2a), for example 2000*2000/4000 = 1000 px.
        int distance = (int) (( velocity * velocity ) / ( 2 * mDeceleration ));

        mMinX = minX;
        mMaxX = maxX;
        mMinY = minY;
        mMaxY = maxY;
        
        mFinalX = Math.round(distance * mCoeffX) + startX;
        mFinalX = Math.min(mFinalX, mMaxX);
        mFinalX = Math.max(mFinalX, mMinX);
       
        mFinalY = Math.round(distance * mCoeffY) + startY;
        mFinalY = Math.min(mFinalY, mMaxY);
        mFinalY = Math.max(mFinalY, mMinY);
        
        // Plain flings use unscaled deceleration. The snapping variant may overwrite these values
        // afterwards.
        mCorrectionXDeceleration = 1.0f;
        mCorrectionYDeceleration = 1.0f;
    }
    
    // Fling to the snapped position
    public void fling(int startX, int startY, int velocityX, int velocityY,
            int minX, int maxX, int minY, int maxY, int snapX, int snapY, int originalX, int originalY) {
        
        // We should only use this version of fling() when either velocityX or velocityY is zero.
        if (velocityX != 0 && velocityY != 0) {
        	// Snapping rescales deceleration per axis, but the duration is rebuilt from one axis's
        	// velocity, so only one axis may move.
        	throw new IllegalArgumentException("fling(int*12). One of velocityX or velocityY should be ZERO");
        }
        
        // we create a unrestricted fling.
        fling(startX, startY, velocityX, velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
 
        // This is the natural stopping point with no bounds, before snapping. The real bounds are
        // restored next.
        int finalX = getFinalX();
        int finalY = getFinalY();
        
        if (DEBUG) {
            Log.d(TAG, "fling(int * 12), finalX = " + finalX + ", finalY = " + finalY);
        }
        
        mMinX = minX;
        mMaxX = maxX;

        mMinY = minY;
        mMaxY = maxY;
        
        // If snapX/snapY is set, we need to adjust the deceleration in this direction.
        
        if (minX < maxX && snapX > 1 && velocityX != 0) {
        	// Get the preliminary final x in target direction
            if (finalX < minX) {
                finalX = minX;
            }
            if (finalX > maxX) {
                finalX = maxX;
            }
            
            // Walks further in the fling direction until the offset from originalX is a multiple
            // of snapX or a bound is reached. Example: originalX 0, snapX 100, finalX 250 moving
            // right ends at 300.
            if (velocityX < 0) {
                while (finalX > minX && (finalX - originalX) % snapX != 0) {
                    finalX--;
                }
            } else {
                while (finalX < maxX && (finalX - originalX) % snapX != 0) {
                    finalX++;
                }
            }
            
            if (finalX != getFinalX()) {
                // Natural distance over snapped distance scales deceleration so the same start
                // velocity stops at the snap point. Example: 250 natural and 300 snapped gives
                // about 0.833, a gentler slowdown.
                mCorrectionXDeceleration = Math.abs(getFinalX() - startX) / (float)Math.abs(finalX - startX);
                
                if (DEBUG) {
                    Log.d(TAG, "fling(), startX = " + startX + ", getFinalX() = " + getFinalX() +
                    ", finalX = " + finalX + ", mCorrectionXDeceleration = " + mCorrectionXDeceleration);
                }
                
                setFinalX(finalX);
                // Pulling the bound on the travel side in to the snap point makes clamping stop
                // motion exactly there.
                if (velocityX < 0) {
                    mMinX = getFinalX();
                } else {
                    mMaxX = getFinalX();
                }
                if (DEBUG) {
                    Log.d(TAG, "startX = " + startX + ", mFinalX = " + mFinalX + ", mMinX = " + mMinX +
                            ", mMaxX = " + mMaxX);
                }
            }
        }
        
        // Same snapping for Y, using snapY and originalY.
        if (minY < maxY && snapY > 1 && velocityY != 0) {
        	// Get the preliminary final y in target direction
            if (finalY < minY) {
                finalY = minY;
            }
            if (finalY > maxY) {
                finalY = maxY;
            }
            
            if (velocityY < 0) {
                while (finalY > minY && (finalY - originalY) % snapY != 0) {
                    finalY --;
                }
            } else {
                while (finalY < maxY && (finalY - originalY) % snapY != 0) {
                    finalY ++;
                }
            }

            if ( finalY != getFinalY()) {
                mCorrectionYDeceleration = Math.abs(getFinalY() - startY) / (float)Math.abs(finalY - startY);
                
                if (DEBUG) {
                    Log.d(TAG, "fling(), getFinalY() = " + getFinalY() + ", finalY = " + finalY +
                    ", mCorrectionYDeceleration = " + mCorrectionYDeceleration);
                }
              
                setFinalY(finalY);

                if (velocityY < 0) {
                    mMinY = getFinalY();
                } else {
                    mMaxY = getFinalY();
                }
                if (DEBUG) {
                    Log.d(TAG, "startY = " + startY + ", mFinalY = " + mFinalY + ", mMinY = " + mMinY +
                            ", mMaxY = " + mMaxY);
                }
            }
        }
        
        // An axis that is not snapped stops at its bound, as in the plain fling.
        mFinalX = Math.max(mMinX, Math.min(mFinalX, mMaxX));
        mFinalY = Math.max(mMinY, Math.min(mFinalY, mMaxY));

        //Fix the duration for this trip
        if (mCorrectionXDeceleration != 1.0f || mCorrectionYDeceleration != 1.0f) {
        	if (mCorrectionXDeceleration != 1.0f) {
        		// Duration is v/(a*c) for the moving axis. Example: v=2000, a=2000, c=0.833 gives
        		// about 1200 ms.
        		mDuration = (int)( (Math.abs(velocityX) * 1000) / (mDeceleration * mCorrectionXDeceleration) );
        	} else {
        		mDuration = (int)( (Math.abs(velocityY) * 1000) / (mDeceleration * mCorrectionYDeceleration) );
        	}
        	mDurationReciprocal = 1.0f / mDuration;
        }
    }
    
    private float viscousFluid(float x) 
    {
        // Below 1 on the scaled input the curve is x-(1-e^-x). Above it, the curve rises from 1/e
        // toward 1, so both parts meet at 1/e when x is 1.
        x *= mViscousFluidScale;
        if (x < 1.0f) {
            x -= (1.0f - (float)Math.exp(-x));
        } else {
            float start = 0.36787944117f;   // 1/e == exp(-1)
            x = 1.0f - (float)Math.exp(1.0f - x);
            x = start + x * (1.0f - start);
        }
        x *= mViscousFluidNormalize;
        return x;
    }
    
    
    /**
     * Stops the animation. Contrary to {@link #forceFinished(boolean)},
     * aborting the animating cause the scroller to move to the final x and y
     * position
     * 
     * @see #forceFinished(boolean)
     */
    public void abortAnimation() {
        // Unlike forceFinished, this also moves the current position to the end.
        mCurrX = mFinalX;
        mCurrY = mFinalY;
        mFinished = true;
    }

    public void extendDuration(int extend) {
    	// The start time is kept, so the animation now ends extend ms from now. Example: 100 ms
    	// passed and extend 200 gives mDuration 300.
    	mDuration = timePassed() + extend;
    	mDurationReciprocal = 1.0f / mDuration;
    	mFinished = false;
    }
    
    public int timePassed() {
        return (int)(AnimationUtils.currentAnimationTimeMillis() - mStartTime);
    }

    /**
     * Keeps mDeltaX in step so scroll mode interpolates to the new end. It also reopens a finished
     * scroller.
     */
    public void setFinalX(int newX) {
    	  mFinalX = newX;
          mDeltaX = mFinalX - mStartX;
          
          mFinished = false;
    }

    /**
     * Same as setFinalX for the Y axis.
     */
    public void setFinalY(int newY) {
        mFinalY = newY;
    	  mDeltaY = mFinalY - mStartY;
        mFinished = false;
    }
   
}
