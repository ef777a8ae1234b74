/*
 * Shows the current sound's picture in the layout's image switcher and animates each change.
 * setActualImage puts the drawable into the hidden one of the switcher's two views, sets matching
 * in and out animations and flips to that view. The in animation ends in a slow zoom, which
 * isZoomingAnimationInProgress reports on through the shared zoomAnimation field. releaseImages
 * resets that field and empties both views. Touches on the switcher pass through a GestureDetector
 * to MyGestureDetector.
 */
package com.mibera.whitenoise;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

/**
 * Shows the sound pictures full screen in the layout's ImageSwitcher: a new picture slides in from
 * the right (direction 1), from the left (2) or shows at once (0), and then zooms in slowly. The
 * switcher's touches go to MyGestureDetector, so a horizontal swipe switches sounds.
 */
class MyImageSwitcher {

    /**
     * The slide takes 500 ms. The zoom takes 30 s and grows the picture from scale 1 to 1.15,
     * which is 15% larger, about its centre.
     */
    private static final int SLIDE_TIME = 500;
    private static final int ZOOM_TIME = 30000;
    private static final float ZOOM_SCALE = 1.15f;

    private final ImageSwitcher switcher;
    private Animation zoomAnimation = null;

    MyImageSwitcher(final ImagesActivity activity) {
        switcher = (ImageSwitcher) activity.findViewById(R.id.imageSwitcher);
        // setFactory calls makeView for both children of the switcher, so setActualImage can
        // always reach a second, hidden view.
        switcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView view = new CustomImageViewObjects(activity);
                view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                return view;
            }
        });

        final GestureDetector gestureDetector = new GestureDetector(activity, new MyGestureDetector(activity));
        switcher.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's result is returned, so events it consumes skip the switcher's own
                // touch handling.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        // Sets the scale type on both children, so the next picture shown keeps the same scale
        // type as the current one.
        for (int i = 0; i < switcher.getChildCount(); i++)
            ((ImageView) switcher.getChildAt(i)).setScaleType(scaleType);
    }

    //direction - 0 = no movement, 1 - next, 2 - previous
    public void setActualImage(RecyclingBitmapDrawable drawable, char direction) {
        // With false, each child animation keeps its own timing, so the set ends only when the 30
        // s zoom ends.
        AnimationSet inAnimation = new AnimationSet(false);
        Animation outAnimation = null;
        if (direction == 1 || direction == 2) {
            // With direction 1 the new picture enters from +1 parent width and the old one leaves
            // to -1; direction 2 mirrors this. Any other value skips the slide and leaves
            // outAnimation null, so the old view goes without animation.
            float from = (direction == 1) ? 1f : -1f;
            Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, from, Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
            slideIn.setDuration(SLIDE_TIME);
            inAnimation.addAnimation(slideIn);
            outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -from,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
            outAnimation.setDuration(SLIDE_TIME);
        }
        Animation zoom = new ScaleAnimation(1f, ZOOM_SCALE, 1f, ZOOM_SCALE,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        zoom.setDuration(ZOOM_TIME);
        inAnimation.addAnimation(zoom);
        // fillAfter holds the 1.15 scale once the zoom ends, instead of letting the picture jump
        // back to scale 1.
        inAnimation.setFillAfter(true);

        switcher.setInAnimation(inAnimation);
        switcher.setOutAnimation(outAnimation);
        // Kept so isZoomingAnimationInProgress checks the set attached to the picture now being
        // shown.
        zoomAnimation = inAnimation;
        // As ImageSwitcher.setImageDrawable does, with the next view taken from the displayed one.
        ((ImageView) switcher.getChildAt(1 - switcher.getDisplayedChild())).setImageDrawable(drawable);
        // showNext makes the view that just got the drawable the displayed one and starts both
        // animations.
        switcher.showNext();
    }

    public boolean isZoomingAnimationInProgress() {
        // Returns false before the first picture, after releaseImages, before the set has started
        // and after the 30 s zoom has finished.
        return zoomAnimation != null && zoomAnimation.hasStarted() && !zoomAnimation.hasEnded();
    }

    /**
     * Clears both views, so their drawables are no longer displayed and can recycle.
     */
    public void releaseImages() {
        // clearAnimation below also stops a zoom held by fillAfter, and the null drawable lets the
        // old one go.
        zoomAnimation = null;
        for (int i = 0; i < switcher.getChildCount(); i++) {
            ImageView view = (ImageView) switcher.getChildAt(i);
            view.clearAnimation();
            view.setImageDrawable(null);
        }
    }
}
