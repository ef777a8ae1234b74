/*
 * An ImageView that scales its drawable to exactly the frame width and keeps its proportions. It
 * anchors the image at the top-left, so height overflow is cut at the bottom. Like
 * CustomImageView, it reports display state to RecyclingBitmapDrawable instances, including those
 * inside LayerDrawable layers.
 */
package com.mibera.whitenoise;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * No scale type is set in code; ImageView honours the image matrix only when the scale type is
 * MATRIX, for example set in the layout.
 */
public class CustomImageViewObjects extends ImageView {

	public CustomImageViewObjects(Context context) {
		super(context);
	}

	public CustomImageViewObjects(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomImageViewObjects(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected boolean setFrame(int frameLeft, int frameTop, int frameRight, int frameBottom) {
  
		// Any failure while building the matrix is swallowed, so the frame is still applied with
		// the old matrix.
		try {
    		Matrix matrix = getImageMatrix();
    		Drawable drawable = getDrawable();
    		if (matrix != null && drawable != null) {
	    		// The width of the frame being applied. Example: 540 px with a drawable 1080 px
	    		// wide gives 0.5.
	    		float scaleFactor = (float)(frameRight-frameLeft)/(float)drawable.getIntrinsicWidth();
    		
    			matrix.setScale(scaleFactor, scaleFactor, 0, 0);
    			setImageMatrix(matrix);
    		}
    	} catch (Exception e) {}
  
  		return super.setFrame(frameLeft, frameTop, frameRight, frameBottom);
  	}
  
	@Override
	protected void onDetachedFromWindow() {
		// Setting null through the override marks the outgoing drawable as not displayed before
		// detaching.
		this.setImageDrawable(null);
		super.onDetachedFromWindow();
  	}
  
	@Override
	public void setImageDrawable(Drawable drawable) {
		
		final Drawable previousDrawable = getDrawable();
		
		super.setImageDrawable(drawable);
		
		// The incoming drawable is marked displayed before the outgoing one is marked hidden.
		setDrawableDisplayed(drawable, true);
		setDrawableDisplayed(previousDrawable, false);
	}
	
	private static void setDrawableDisplayed(Drawable drawable, boolean isDisplayed) {
		// Recursion covers nested layers; null and other drawable types fall through untouched.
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
