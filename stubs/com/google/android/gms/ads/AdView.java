// Stand-in for Google Mobile Ads' banner view: no ad server exists here, so every load fails with no fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.ViewGroup;

public class AdView extends ViewGroup {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    /**
     * Fails at once with no fill; the library loads over the network and calls back later.
     */
    public void loadAd(AdRequest request) {
        if (listener != null)
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        listener = null;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
