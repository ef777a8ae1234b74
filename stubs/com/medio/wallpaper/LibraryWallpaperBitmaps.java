// LibraryWallpaperBitmaps from the maker's utility library: scales and crops bitmaps to the wallpaper size.
// The input bitmap is never recycled; the caller still owns it.
package com.medio.wallpaper;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;

public class LibraryWallpaperBitmaps {
    public LibraryWallpaperBitmaps() {
    }

    // "autofit" scales to cover width x height keeping the aspect ratio; other modes return the bitmap unchanged.
    public Bitmap scaleBitmap(Bitmap bitmap, String mode, WallpaperManager wm, DisplayMetrics metrics, int width,
            int height) {
        if (bitmap == null || bitmap.isRecycled() || !"autofit".equals(mode) || width <= 0 || height <= 0)
            return bitmap;
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        if (bw <= 0 || bh <= 0)
            return bitmap;
        float scale = Math.max((float) width / bw, (float) height / bh);
        int newWidth = Math.max(width, Math.round(bw * scale));
        int newHeight = Math.max(height, Math.round(bh * scale));
        if (newWidth == bw && newHeight == bh)
            return bitmap;
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    // Returns a width x height bitmap with the source centred; the overflow is cropped.
    public Bitmap prepareBitmap(Bitmap bitmap, WallpaperManager wm, int width, int height) {
        if (bitmap == null || bitmap.isRecycled() || width <= 0 || height <= 0)
            return bitmap;
        if (bitmap.getWidth() == width && bitmap.getHeight() == height)
            return bitmap;
        Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(result);
        float left = (width - bitmap.getWidth()) / 2f;
        float top = (height - bitmap.getHeight()) / 2f;
        canvas.drawBitmap(bitmap, left, top, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
