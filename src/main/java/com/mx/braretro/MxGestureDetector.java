/*
 * Two gesture paths share one listener. onTouchEvent hands events to Android's GestureDetector for
 * the standard callbacks. regonizeMxGesture feeds a custom stroke recognizer: between DOWN and UP,
 * each move of more than 40 px on either axis from the last sampled point becomes a segment with a
 * direction, and its squared length goes into a recognized or unrecognized total depending on
 * whether it lies within 15 degrees of an axis. On UP, if the recognized total is larger, the
 * collapsed directions are joined, for example "R-D-L", and passed to onGestureProformed. All
 * state is then reset, and a new DOWN is needed before moves count again.
 */
package com.mx.braretro;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.mx.beldelix.Log;

import java.util.ArrayList;
import java.util.List;

public class MxGestureDetector
{

    /**
     * Adds a hook that receives the dash-joined direction string; it does nothing by default.
     */
    public static class MxGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        public void onGestureProformed(String gestureDesc)
        {
        }
    }

    /**
     * detectorScrollDirectoin returns SCROLL_UNKNOWN when the dominant delta is 10 or less.
     */
    public static final int MIN_SCROLL_DISTANCE = 10;
    public static final int SCROLL_RIGHT = 0;
    public static final int SCROLL_LEFT = 1;
    public static final int SCROLL_DOWN = 2;
    public static final int SCROLL_UP = 3;
    public static final int SCROLL_UNKNOWN = -1;

    /**
     * Sampling threshold in pixels: a move counts only when the x or y delta is strictly greater
     * than this.
     */
    private static int sGestureMinDeltaSlot = 40;

    /**
     * Largest angle, in degrees, between a segment and its axis that still counts as recognized.
     */
    private static final double GESTURE_MAX_ANGLE = 15.0f;

    private static final String LOGTAG = "MxGestureDetector";
    private boolean mGesturing = false;
    /**
     * Both totals are sums of squared segment lengths, not plain lengths.
     */
    private int mUnRegonizedStrokesLength = 0;
    private int mRegonizedStrokesLength = 0;

    private MxGestureListener mListener = null;
    private List<Integer> mStrokes = new ArrayList<Integer>();

    GestureDetector mGestureDetector = null;
    /**
     * A private copy of the point the next segment is measured from.
     */
    private MotionEvent mLastEvent;

    public MxGestureDetector(final Context context, final MxGestureListener listener)
    {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, listener);
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        Log.i(LOGTAG, "onTouchEvent event=" + event);
        return mGestureDetector.onTouchEvent(event);
    }

    public void regonizeMxGesture(MotionEvent event)
    {
        processTouchEvent(event);
    }

    private void appendGestureDes(StringBuffer des, char newDes)
    {
        if (des.length() > 0)
        {
            des.append('-');
        }

        des.append(newDes);
    }

    private void processTouchEvent(MotionEvent event)
    {
        float curX = event.getX();
        float curY = event.getY();

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            mStrokes.clear();
            // obtain copies the event, because the caller's instance may be reused by the
            // framework after this returns.
            mLastEvent = MotionEvent.obtain(event);
            mGesturing = true;
            mUnRegonizedStrokesLength = 0;
            mRegonizedStrokesLength = 0;
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            // Moves that arrive without a preceding DOWN are ignored.
            if (!mGesturing)
            {
                return;
            }
            float lastX = mLastEvent.getX();
            float lastY = mLastEvent.getY();
            float dx = Math.abs(curX - lastX);
            float dy = Math.abs(curY - lastY);
            // Example: anchor (100,100), current (150,110): dx 50 > 40, direction RIGHT,
            // atan(10/50) is about 11.3 degrees, so it is recognized and adds 2500 + 100 = 2600.
            if (dx > sGestureMinDeltaSlot || dy > sGestureMinDeltaSlot)
            {
                // When |dx| equals |dy|, the result is SCROLL_UNKNOWN: no case matches, the
                // segment counts as unrecognized, and -1 is still stored as a stroke.
                int dir = detectorScrollDirectoin(mLastEvent, event);
                boolean regonized = false;
                switch (dir)
                {
                    case SCROLL_RIGHT:
                    case SCROLL_LEFT:
                    {
                        // A horizontal result guarantees dx is over 10, so this division is never
                        // by zero; the vertical branch likewise has dy over 10.
                        double angle = Math.toDegrees(Math.atan(dy / dx));
                        if (angle < GESTURE_MAX_ANGLE)
                        {
                            regonized = true;
                        }
                    }
                        break;
                    case SCROLL_DOWN:
                    case SCROLL_UP:
                    {
                        double angle = Math.toDegrees(Math.atan(dx / dy));
                        if (angle < GESTURE_MAX_ANGLE)
                        {
                            regonized = true;
                        }
                    }
                        break;
                }

                // Squared distance, truncated to int.
                int distance = (int) (dx * dx + dy * dy);
                if (mStrokes.isEmpty())
                {
                    mStrokes.add(dir);
                }
                else
                {
                    // Repeated directions collapse, so the samples R, R, D store R, D.
                    if (dir != mStrokes.get(mStrokes.size() - 1))
                    {
                        mStrokes.add(dir);
                    }
                }

                if (regonized == true)
                {
                    mRegonizedStrokesLength += distance;
                }
                else
                {
                    mUnRegonizedStrokesLength += distance;
                }

                // The anchor moves only when a segment is taken, so small moves add up until one
                // passes the threshold.
                mLastEvent = MotionEvent.obtain(event);
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            // The comparison is strict: equal totals, including a gesture with no segments (0 and
            // 0), produce no callback.
            if (mListener != null && mUnRegonizedStrokesLength < mRegonizedStrokesLength)
            {
                StringBuffer gestureDes = new StringBuffer();
                for (Integer i : mStrokes)
                {
                    switch (i)
                    {
                        // SCROLL_UNKNOWN strokes match no case here and add no letter.
                        case SCROLL_RIGHT:
                            appendGestureDes(gestureDes, 'R');
                            break;
                        case SCROLL_LEFT:
                            appendGestureDes(gestureDes, 'L');
                            break;
                        case SCROLL_UP:
                            appendGestureDes(gestureDes, 'U');
                            break;
                        case SCROLL_DOWN:
                            appendGestureDes(gestureDes, 'D');
                            break;
                    }
                }

                mListener.onGestureProformed(gestureDes.toString());
            }

            // The reset happens whether or not a gesture was reported.
            mStrokes.clear();
            if (mLastEvent != null)
            {
                mLastEvent.recycle();
                mLastEvent = null;
            }
            mGesturing = false;
            mUnRegonizedStrokesLength = 0;
            mRegonizedStrokesLength = 0;
        }
    }

    /**
     * Compares e2 against e1. The dominant axis must strictly exceed the other and be over 10 px.
     * Since screen y grows downward, a positive dy means DOWN.
     */
    public final static int detectorScrollDirectoin(MotionEvent e1, final MotionEvent e2)
    {
        float x1 = e1.getX();
        float y1 = e1.getY();
        float x2 = e2.getX();
        float y2 = e2.getY();

        float dx = x2 - x1;
        float dy = y2 - y1;

        if (Math.abs(dx) > Math.abs(dy))
        {
            // left or right
            if (dx > 0 && dx > MIN_SCROLL_DISTANCE)
            {
                return SCROLL_RIGHT;
            }
            else if (dx < 0 && Math.abs(dx) > MIN_SCROLL_DISTANCE)
            {
                return SCROLL_LEFT;
            }
        }
        else if (Math.abs(dy) > Math.abs(dx))
        {
            // up or down
            if (dy > 0 && dy > MIN_SCROLL_DISTANCE)
            {
                return SCROLL_DOWN;
            }
            else if (dy < 0 && Math.abs(dy) > MIN_SCROLL_DISTANCE)
            {
                return SCROLL_UP;
            }
        }

        return SCROLL_UNKNOWN;
    }
}
