/*
 * A bitmap drawable that recycles its bitmap once nothing displays or caches it. Callers raise and
 * lower two separate counters through setIsDisplayed and setIsCached, and each change runs
 * checkState.
 */
package com.mibera.whitenoise;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RecyclingBitmapDrawable extends BitmapDrawable{
    private int cacheCount = 0;
    private int displayCount = 0;
    /**
     * Prevents recycling a bitmap that was only cached and never shown.
     */
    private boolean everDisplayed;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public void setIsDisplayed(boolean isDisplayed) {
        synchronized (this) {
            if (isDisplayed) {
                displayCount++;
                everDisplayed = true;
            } else {
                displayCount--;
            }
        }
        // Check to see if recycle() can be called
        checkState();
    }

    public void setIsCached(boolean isCached) {
        synchronized (this) {
            if (isCached) {
                cacheCount++;
            } else {
                cacheCount--;
            }
        }
        // Check to see if recycle() can be called
        checkState();
    }

    /**
     * Example: the bitmap is cached, displayed, then removed from display. The cache count is
     * still 1, so nothing happens. After cache eviction both counts are 0 and the bitmap is
     * recycled.
     */
    private synchronized void checkState() {
        if (cacheCount <= 0 && displayCount <= 0
                && everDisplayed)
                 {
            if (isBitmapValid()) {
                getBitmap().recycle();
            }
        }
    }
    
    /**
     * Guards against recycling twice or recycling a drawable with no bitmap.
     */
    private synchronized boolean isBitmapValid() {
        final Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }
}
