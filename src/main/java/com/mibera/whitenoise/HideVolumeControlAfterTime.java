/*
 * Waits off the UI thread for a timeout and then hides a volume panel. doInBackground takes the
 * panel as params[0] and the timeout in milliseconds as an Integer in params[1]. It hands the
 * panel to onPostExecute only if the task was not cancelled. Cancelling during the wait therefore
 * leaves the panel as it is.
 */
package com.mibera.whitenoise;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

public class HideVolumeControlAfterTime extends AsyncTask {

    @Override
    protected Object doInBackground(Object[] params) { //RelativeLayout parameter - volume layout
        Object object = null;
        try {
            // Sleeping in 100 ms steps means a cancel is seen within one step. A 3000 ms timeout
            // gives 30 steps, and anything below 100 gives none.
            int iTimeoutSteps = (Integer)params[1]/100;
            while(iTimeoutSteps-->0) {
                Thread.sleep(100);
                if(isCancelled()){
                    break;
                }
            }
            if(isCancelled()){
                object = null;
            } else {
                object = params[0];
            }
        } catch(InterruptedException e2){
            e2.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return object;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if(isCancelled()) {
            return;
        }
        if(o!=null){
            final RelativeLayout view = (RelativeLayout)o;
            // Newer devices fade the panel out. Both controls are disabled and the panel removed
            // only when the fade ends, and alpha is then reset to 1 so the panel is visible when
            // shown again. Older devices hide it at once.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                view.animate().translationY(0).alpha(0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                view.findViewById(R.id.sys_volume_control).setEnabled(false);
                                view.findViewById(R.id.player_volume_control).setEnabled(false);
                                view.clearAnimation();
                                view.setVisibility(View.GONE);
                                // Restore our state for next animation
                                view.setAlpha(1f);
                            }
                        });

            } else {
                view.findViewById(R.id.sys_volume_control).setEnabled(false);
                view.findViewById(R.id.player_volume_control).setEnabled(false);
                view.setVisibility(View.GONE);
            }
        }
    }
}
