/*
 * Passes every touch to gestureDetector and consumes it; the detector starts with an empty
 * SimpleOnGestureListener, so taps do nothing until the public field is replaced.
 */
package com.vallatra.gridplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A see-through touch area whose own touches feed its public gestureDetector, so the double-tap
 * listener that play sets on it is reached.
 */
public class MyView extends View {
    public GestureDetector gestureDetector;

    public MyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning true claims the down event, so the following up and the second tap also reach
        // this view.
        return true;
    }
}
