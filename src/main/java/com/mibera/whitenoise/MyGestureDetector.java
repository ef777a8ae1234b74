/*
 * Turns horizontal flings on an ImagesActivity into slideshow navigation: a right-to-left swipe
 * calls onSwitchNext and a left-to-right swipe calls onSwitchBack. Flings with too much vertical
 * travel, or too little distance or speed, are ignored.
 */
package com.mibera.whitenoise;

import android.view.GestureDetector;
import android.view.MotionEvent;

class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

    private ImagesActivity activity = null;

    public MyGestureDetector(ImagesActivity imagesActivity) {
        activity = imagesActivity;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return super.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // Flings that travel more than 400 pixels vertically count as vertical and do nothing.
            if (Math.abs(e1.getY() - e2.getY()) > 400) {
                return false;
            }

            // right to left swipe
            if (e1.getX() - e2.getX() > 80 && Math.abs(velocityX) > 70) {
                // A swipe needs more than 80 pixels horizontal travel and a horizontal speed above
                // 70 in either direction.
                activity.onSwitchNext(null);

            } else if (e2.getX() - e1.getX() > 80 && Math.abs(velocityX) > 70) {
                activity.onSwitchBack(null);

            }

        } catch (Exception e) {}
        // Reports the fling as unhandled even after switching.
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true from onDown keeps the gesture tracked, which fling detection depends on.
        return true;
    }
}
