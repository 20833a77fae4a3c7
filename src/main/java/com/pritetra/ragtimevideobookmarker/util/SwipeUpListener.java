/*
 * Detects an upward fling on the view it is built with, registering itself there as the touch
 * listener, and calls onSwipeUp for subclasses to act on.
 */
package com.pritetra.ragtimevideobookmarker.util;

import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class SwipeUpListener implements View.OnTouchListener, GestureDetector.OnGestureListener
{
    /**
     * Pixel thresholds: the fling may drift at most 200 sideways and must rise by more than 250.
     */
    private static final float MAX_X_DIFF = 200;
    private static final float MIN_Y_DIFF = 250;
    private final GestureDetectorCompat _gestureDetector;

    public SwipeUpListener(final View poView)
    {
        poView.setOnTouchListener(this);
        _gestureDetector = new GestureDetectorCompat(poView.getContext(), this);
    }

    @Override
    public boolean onTouch(final View poView, final MotionEvent poEvent)
    {
        return _gestureDetector.onTouchEvent(poEvent);
    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY)
    {
        final float  fDiffX = abs(e1.getX() - e2.getX());
        // Positive when the finger moved up, since y grows downward; e.g. from (100,900) to
        // (150,600) gives 50 across and 300 up, which counts as a swipe.
        final float fDiffY = e1.getY() - e2.getY();
        boolean bFling = false;
        if ( fDiffX <= MAX_X_DIFF && fDiffY > MIN_Y_DIFF) {
            bFling = true;
            onSwipeUp();
        }
        return bFling;
    }

    private static float abs(final float pfValue)
    {
        return pfValue < 0 ? -pfValue : pfValue;
    }

    @Override
    public boolean onDown(final MotionEvent poMotionEvent)
    {
        // Returning true for the down event keeps the detector receiving the rest of the gesture,
        // without which onFling would not fire.
        return true;
    }

    @Override
    public void onShowPress(final MotionEvent poMotionEvent)
    {
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent poMotionEvent)
    {
        return false;
    }

    @Override
    public boolean onScroll(final MotionEvent poDownEvent, final MotionEvent poMoveEvent, final float pfDistanceX, final float pfDistanceY)
   {
        return false;
    }


    @Override
    public void onLongPress(final MotionEvent poMotionEvent)
    {
    }

    protected abstract void onSwipeUp();
}
