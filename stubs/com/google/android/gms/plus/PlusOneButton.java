// Stand-in for the Google+ +1 button: an empty view, since no sign-in service exists here.
package com.google.android.gms.plus;

import android.content.Context;
import android.view.View;

public class PlusOneButton extends View {
    public static final int SIZE_MEDIUM = 1;
    public static final int ANNOTATION_NONE = 0;

    public PlusOneButton(Context context) {
        super(context);
    }

    public void setSize(int size) {
    }

    public void setAnnotation(int annotation) {
    }

    public void initialize(String url, int requestCode) {
    }
}
