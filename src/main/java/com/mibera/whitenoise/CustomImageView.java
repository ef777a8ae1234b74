/*
 * An ImageView that scales its drawable, keeping proportions, until it covers the whole frame. It
 * centres the result horizontally and pins it to the bottom edge, so any overflow is cropped at
 * the sides or top. It also tells any RecyclingBitmapDrawable, including one nested in layers,
 * when it starts or stops being shown.
 */
package com.mibera.whitenoise;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageView extends ImageView {

  public CustomImageView(Context context) {
    super(context);
    // ImageView applies the custom matrix from setFrame only under ScaleType.MATRIX, so every
    // constructor sets it.
    setScaleType(ScaleType.MATRIX);
  }

  public CustomImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setScaleType(ScaleType.MATRIX);
  }

  public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setScaleType(ScaleType.MATRIX);
  }

  @Override
  protected boolean setFrame(int frameLeft, int frameTop, int frameRight, int frameBottom) {

    float frameWidth = (float)(frameRight-frameLeft);
    float frameHeight = (float)(frameBottom-frameTop);

    Drawable drawable = getDrawable();
    if ( drawable != null) {

    	float drawableWidth = (float)drawable.getIntrinsicWidth();
    	float drawableHeight = (float)drawable.getIntrinsicHeight();
			
    	float wRatio = frameWidth/drawableWidth;
    	float hRatio = frameHeight/drawableHeight;
			
    	// The larger ratio makes the image cover the frame. For a 1080x1920 frame and a 720x1080
    	// drawable, the ratios are 1.5 and about 1.78, so the image is scaled to 1280x1920 and
    	// shifted left by 100 px.
    	float maxRatio = Math.max(wRatio, hRatio);

    	Matrix matrix = getImageMatrix();
    	
    	matrix.setScale(maxRatio, maxRatio, 0,0);
    	// The y shift aligns the bottom edges. For a 1080x1000 frame and a 1000x1000 drawable, the
    	// scale is 1.08, giving 1080x1080 and y = -80, so 80 px are cut from the top.
    	matrix.postTranslate(((frameWidth) - (drawableWidth *maxRatio)) / 2F, frameHeight-(drawableHeight *maxRatio));
			
    	setImageMatrix(matrix);
    }
    return super.setFrame(frameLeft, frameTop, frameRight, frameBottom);
  }

  @Override
	protected void onDetachedFromWindow() {
  	// Clearing the drawable routes through setImageDrawable, so the detached drawable is marked as
  	// no longer displayed.
  	this.setImageDrawable(null);
  	super.onDetachedFromWindow();
  }
  
  @Override
  public void setImageDrawable(Drawable drawable) {

  	final Drawable previousDrawable = getDrawable();
  	
    super.setImageDrawable(drawable);

    // The new drawable is flagged first and the previous one second; a null on either side is
    // ignored.
    setDrawableDisplayed(drawable, true);
    setDrawableDisplayed(previousDrawable, false);
  }

  private static void setDrawableDisplayed(Drawable drawable, boolean isDisplayed) {
    // Layer drawables are walked recursively so that recycling bitmaps inside any layer are
    // flagged too; other drawable types are left alone.
    if (drawable instanceof RecyclingBitmapDrawable) {
      ((RecyclingBitmapDrawable)drawable).setIsDisplayed(isDisplayed);
    } else if (drawable instanceof LayerDrawable) {
      LayerDrawable layerDrawable = (LayerDrawable)drawable;
      for (int i = 0, z = layerDrawable.getNumberOfLayers(); i < z; i++) {
      	setDrawableDisplayed(layerDrawable.getDrawable(i), isDisplayed);
      }
    }
  }
}
