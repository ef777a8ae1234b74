// ImageHolder from the maker's utility library: the view tag naming which list position an image load is for.
package com.medio.myutilities;

import android.widget.ProgressBar;

public class ImageHolder {
    public int position;
    public ProgressBar progressBar;

    public ImageHolder(int position, ProgressBar progressBar) {
        this.position = position;
        this.progressBar = progressBar;
    }
}
