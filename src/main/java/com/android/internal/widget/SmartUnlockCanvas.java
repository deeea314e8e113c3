/*
 * A drawing view collects finger strokes, draws them as smoothed paths and, once the finger has
 * been lifted for 700 ms, hands the points to DHWR and reports the recognized character. Touch
 * events append points to mPoint, with a (3000, 3000) point marking each finger lift. onDraw,
 * mStartReco and its helpers all read that list and treat the marker as a stroke break. The
 * recognizer is created through mHandler after setOnRecognitionListener, and it is reset whenever
 * setMediaControllerEnabled or setNotificationChanged resizes the view from the top or bottom.
 * Errors from the DHWR calls are ORed into mErrorCode, which only handleCreateRecognizer clears.
 */
package com.android.internal.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerImpl;

import com.android.internal.R;
import com.diotek.dhwr.DHWR;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

public class SmartUnlockCanvas extends View {

    public static final int SMART_UNLOCK_FAIL = 0;
    public static final int SMART_UNLOCK_SUCESS = 1;

    private static final String TAG = "SmartUnlockCanvas";
    private static final boolean DEBUG = true;
    private static final int MSG_POINT_UPDATE = 100;
    private static final int MSG_CREATE_RECOGNIZER = 101;
    private static final int MSG_RESET_RECOGNIZER = 102;
    public static final int USER_CHAR_SIZE = 1;
    public static final String UNLOCK_COMMAND = "/";
    public static final int CHAR_RECOGNITION_START_TIME_MS = 700;
    /**
     * Used as both x and y of the marker point added on ACTION_UP; onDraw ends the current path at
     * it, and DHWR never receives it.
     */
    public static final int DRAWING_PTR_MOVE = 3000;

    private final int BOTTOM_CHANGE_RATIO = 30;
    private final int VIEW_GAP = 4;
    private final int MEDIA_CONTROLLER_HEIGHT_RATIO = 70;
    private Drawable mDrawable;
    private Paint mPaint;
    private int mPenWidth;
    private Vector<Point> mPoint;
    private Handler mHandler;
    private String mRecogValue;
    private int mErrorCode;
    /**
     * mTopCanvas and mBottomCanvas hold the view edges captured on the first recognizer creation,
     * with 0 meaning not yet captured; later top and bottom offsets are applied to these values,
     * not to the current edges.
     */
    private int mTopCanvas;
    private int mBottomCanvas;

    private LanguageConfigurator mLanguage;
    /**
     * The single extra character registered with DHWR, matching USER_CHAR_SIZE of 1.
     */
    private char[] mUserChars = {'/'};
    private int[][] mInputMode = new int[2][2];
    private int[] mCands = new int[1];    
    /**
     * Filled with spaces before each recognition; only the first slot is read afterwards.
     */
    private char mCharResult[] = new char[210];
    private OnRecognitionListener mOnRecognitionListener = null;
    private OnTouchListener mOnTouchListener = null;
    private long mLastTouchTime = 0;

    public SmartUnlockCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);

        mDrawable = getResources().getDrawable(R.drawable.zzz_unlock_smartbg);
        setBackgroundDrawable(mDrawable);
        mPoint = new Vector<Point>();
        mPaint = new Paint();
        // The stroke width is a fifteenth of the display width; for example, 480 pixels gives 32.
        mPenWidth = new WindowManagerImpl(context).getDefaultDisplay().getWidth()/15;
        mTopCanvas = 0;
        mBottomCanvas = 0;
 
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.LTGRAY);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(mPenWidth);

        mLanguage = new LanguageConfigurator(getContext().getResources().getConfiguration().locale);

        createDrawHandler();
    }

    private void createDrawHandler() {
        mHandler = new Handler() {
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_POINT_UPDATE:
                        handlePointUpdated();
                        break;
                    case MSG_CREATE_RECOGNIZER:
                        handleCreateRecognizer();
                        break;
                    case MSG_RESET_RECOGNIZER:
                        handleResetRecognizer();
                        break;
                }
            }
        };
   }

    private void handlePointUpdated() {
        // Dropping other queued updates folds a burst of touch events into a single invalidate.
        mHandler.removeMessages(MSG_POINT_UPDATE);

        invalidate();
    }

    private void handleCreateRecognizer() {
        int nSizeRate = 40;

        // This is the only place the error code is cleared, so rebuilding after a failure starts
        // from zero.
        mErrorCode = 0;        

        mHandler.removeMessages(MSG_CREATE_RECOGNIZER);
        mErrorCode |= DHWR.Create();

        mErrorCode |= DHWR.SetWritingArea(0, 0, this.getWidth(), this.getHeight(), nSizeRate);
        DHWR.SetUserCharSet(mUserChars, USER_CHAR_SIZE);

        // The edges are captured only while still 0, so later resizes do not shift the baseline.
        if (mBottomCanvas == 0)
            mBottomCanvas = this.getBottom();
        if (mTopCanvas == 0)
            mTopCanvas = this.getTop();

        int langNum = mLanguage.getLanguageNum();
        // LanguageConfigurator maps "ko" to 101; every other locale gets the uppercase mode.
        if (langNum == 101) // KOREAN
            mInputMode[0][1] = DHWR.DTYPE_WANSUNG | DHWR.DTYPE_CONSONANT | DHWR.DTYPE_VOWEL; // Korean 2set
        else
            mInputMode[0][1] = DHWR.DTYPE_UPPERCASE; // ENGLISH
        mInputMode[0][0] = langNum;

        int nMode = 1;
        // Asks DHWR for 10 candidates.
        mCands[0] = 10;
        mErrorCode |= DHWR.SetAttribute(0, mInputMode, nMode, mCands);

        mErrorCode |= DHWR.InkClear();

        if(mErrorCode != 0) {
            if (DEBUG)
                Log.d(TAG, "Handwriting - Create Error");
        }
    }

    private void handleResetRecognizer() {
        int nSizeRate = 40;

        mHandler.removeMessages(MSG_RESET_RECOGNIZER);

        // Unlike creation, this does not clear mErrorCode, so an earlier error stays set.
        mErrorCode |= DHWR.SetWritingArea(0, 0, this.getWidth(), this.getHeight(), nSizeRate);
        mErrorCode |= DHWR.InkClear();

        if(mErrorCode != 0) {
            if (DEBUG)
                Log.d(TAG, "Handwriting - Reset Error");
        }
    }

    private class LanguageConfigurator {
        Locale mLocale;

        public LanguageConfigurator(Locale locale) {
            mLocale = locale;
        }

        /**
         * Only the language part of the locale is checked; unknown languages fall back to 0, the
         * same value as "en".
         */
        public int getLanguageNum() {
            String language = mLocale.getLanguage();

            if (language.equals("en"))
                return 0;
            else if (language.equals("ko"))
                return 101;
            else
                return 0; // Default
        }
    }

    public void setOnRecognitionListener(OnRecognitionListener onRecognitionListener) {
        mOnRecognitionListener = onRecognitionListener;
        if (mOnRecognitionListener != null) {
            // With a null listener no recognizer is created; otherwise creation runs 600 ms later
            // on the view's queue and then through mHandler.
            postDelayed(new Runnable() {
                public void run() {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_CREATE_RECOGNIZER));
                }
                }, 600);
        }
    }

    public void setOnTouchListener(OnTouchListener onTouchListener) {
        mOnTouchListener = onTouchListener;
    }

    private void setCanvasArea(int nTop, int nBottom) {
        // Points and any pending recognition are dropped because they were gathered in the old
        // area; the reset message then sets DHWR's writing area to the new size.
        mPoint.clear();
        removeCallbacks(mStartReco);
        setFrame(getLeft(), nTop, getRight(), nBottom);
        mDrawable.setBounds(getLeft(), nTop, getRight(), nBottom);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_RESET_RECOGNIZER));
    }

    public void setMediaControllerEnabled(boolean state) {
        int mc_notification = 0;
        int mTempTopCanvas = mTopCanvas;
        int densityDpi = getContext().getResources().getDisplayMetrics().densityDpi;

        // The scale is 1 on low-density screens and 2 otherwise.
        if (densityDpi == DisplayMetrics.DENSITY_LOW)
            mc_notification = 1;
        else
            mc_notification = 2;

        // When enabled, the top moves down from the captured top by 70 px on low-density screens
        // and by 140 px otherwise; disabling restores the captured top, and the bottom stays where
        // it is.
        if (state == false)
            mTempTopCanvas = mTopCanvas; 
        else
            mTempTopCanvas += MEDIA_CONTROLLER_HEIGHT_RATIO*mc_notification;

        setCanvasArea(mTempTopCanvas, getBottom());
    }

    public void setNotificationChanged(int numOfNoti) {
        int noti_ver = 0;
        int mTempBottomCanvas = mBottomCanvas;
        int densityDpi = getContext().getResources().getDisplayMetrics().densityDpi;

        if (densityDpi == DisplayMetrics.DENSITY_LOW)
            noti_ver = 1;
        else
            noti_ver = 2;

        // For example, two notifications on a non-low-density screen give mBottomCanvas - 30*2*2 -
        // 4*2 = mBottomCanvas - 128, while zero restores the captured bottom.
        if (numOfNoti == 0)
            mTempBottomCanvas = mBottomCanvas;
        else
            mTempBottomCanvas = mBottomCanvas - BOTTOM_CHANGE_RATIO*numOfNoti*noti_ver - VIEW_GAP*noti_ver;
        setCanvasArea(getTop(), mTempBottomCanvas);
    }

    private Runnable mStartReco =  new Runnable() {
        public void run() {
            // Zeroing the touch time makes the elapsed time large, so the next ACTION_DOWN cannot
            // cancel a recognition that is already running.
            mLastTouchTime = 0;

            int recogResult = sendPointsToDio();

            if (DEBUG)
                Log.d(TAG, "SmartUnlock - Handwriting results = " + recogResult);
            mRecogValue = String.valueOf(mCharResult[0]);

            // checkUnlockCommand must read mPoint before the clear below; a match reports "/" even
            // when DHWR reported an error.
            if (checkUnlockCommand()) {
                // The listener is used without a null check, so it must be set before any finger
                // lift.
                mOnRecognitionListener.onRecognitionDetected(UNLOCK_COMMAND);
            } else {
                if (mErrorCode == 0)
                    mOnRecognitionListener.onRecognitionDetected(mRecogValue);
            }
            mPoint.clear();
            invalidate();
            DHWR.InkClear();
            // After any error, the listener is told of an invalid unlock and the recognizer is
            // rebuilt, which also zeroes mErrorCode.
            if (mErrorCode != 0) {
                mOnRecognitionListener.onInvalidUnlockDetected();
                mHandler.sendMessage(mHandler.obtainMessage(MSG_CREATE_RECOGNIZER));
            }

        }

        private int sendPointsToDio() {
            int result = SMART_UNLOCK_FAIL;

            Iterator<Point> i = mPoint.iterator();

            while (i.hasNext()) {
                Point p = i.next();
                // Every non-marker point from all strokes is sent in order, followed by a single
                // EndStroke.
                if (p.x != DRAWING_PTR_MOVE)
                    mErrorCode |= DHWR.AddPoint((short)p.x, (short)p.y);
            }
            mErrorCode |= DHWR.EndStroke();

            Arrays.fill(mCharResult, ' ');

            mErrorCode |= DHWR.Recognize(mCharResult);
            if (DEBUG)
                Log.d(TAG, "Handwriting Recognize : " + mCharResult[0]);
            // SUCESS is returned only if no DHWR call has failed since the last create.
            if (mErrorCode != 0 ) {
                if (DEBUG)
                    Log.d(TAG, "Handwriting Recognize Error : " + mErrorCode);
            } else 
                result = SMART_UNLOCK_SUCESS;

            return result;
        }

        private boolean checkUnlockCommand() {
            boolean result = false;
            Point previousP = null;
            int point_count = 0;
            Iterator<Point> i = mPoint.iterator();

            // The first point only seeds the comparison and is not counted.
            if (i.hasNext())
                previousP = i.next();

            while (i.hasNext()) {
                Point p = i.next();

                if (p.x == DRAWING_PTR_MOVE)
                    continue;
                // Each later point must be strictly left of and below the previous one, so the
                // stroke moves down-left; any other point ends the check with false. For example,
                // (100,10), (90,20), (80,30), (70,40) and then the marker give three steps and
                // return true, while two steps return false.
                if ((previousP.x > p.x) && (previousP.y < p.y)) {
                    previousP = p;
                    point_count++;
                } else
                    return result;
            }

            if (point_count >= 3)
                result = true;

            return result;
        }
    };

    protected void onDraw(Canvas canvas) {
        Iterator<Point> i = mPoint.iterator();
        Path path = null;
        float previousX = 0.0F;
        float previousY = 0.0F;

        while (i.hasNext()) {
            Point p = i.next();
            // After a marker the path is null, so the next point starts a new path with moveTo
            // instead of curving from the marker.
            if (path == null) {
                path = new Path();
                path.moveTo(p.x, p.y);
            } else if (p.x == DRAWING_PTR_MOVE) {
                canvas.drawPath(path, mPaint);
                path.reset();
                path = null;
            } else if (p.x != DRAWING_PTR_MOVE)
                path.quadTo(previousX, previousY,
                        (p.x + previousX) / 2.0F,
                        (p.y + previousY) / 2.0F);

            previousX = p.x;
            previousY = p.y;
        }

        // Draws the last stroke, which has no marker while the finger is still down.
        if (path != null)
            canvas.drawPath(path, mPaint);
    }

    public boolean onTouchEvent(MotionEvent event) {
        int iX = (int)event.getX();
        int iY = (int)event.getY();

        // The touch listener is notified of every event, before the event is handled.
        if (mOnTouchListener != null)
            mOnTouchListener.onTouchedCanvas();

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A stroke begun less than 700 ms after the last touch event cancels the pending
                // recognition, so several strokes are recognized as one character.
                if (SystemClock.elapsedRealtime() - mLastTouchTime < CHAR_RECOGNITION_START_TIME_MS) 
                    removeCallbacks(mStartReco);
                    // The point is added whether or not the pending recognition was cancelled.
                    mPoint.add(new Point(iX, iY));
                    break;
            case MotionEvent.ACTION_MOVE:
                mPoint.add(new Point(iX, iY));
                break;
            case MotionEvent.ACTION_UP:
                // Ends the stroke with a marker and schedules recognition 700 ms later, unless a
                // new stroke cancels it first.
                mPoint.add(new Point(DRAWING_PTR_MOVE, DRAWING_PTR_MOVE));
                postDelayed(mStartReco, CHAR_RECOGNITION_START_TIME_MS);
                break;
            default: 
                break;
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_POINT_UPDATE));
        // The time is updated after every event, so the 700 ms gap is measured from the latest
        // event, normally ACTION_UP.
        mLastTouchTime = SystemClock.elapsedRealtime();
        // Every touch event is consumed.
        return true;
    }

    public interface OnRecognitionListener {
        public void onRecognitionDetected(String recognition);
        public void onInvalidUnlockDetected();
    }

    public interface OnTouchListener {
        public void onTouchedCanvas();
    }
}
