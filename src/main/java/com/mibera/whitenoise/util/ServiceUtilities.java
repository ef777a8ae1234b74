/*
 * Reports whether MusicService runs, by matching its class name against the services the
 * ActivityManager lists.
 */
package com.mibera.whitenoise.util;

import android.app.ActivityManager;
import android.content.Context;

import com.mibera.whitenoise.MusicService;

/**
 * Service helpers shared by the screens.
 */
public class ServiceUtilities {

    /**
     * Whether MusicService is among the running services of this device.
     */
    public static boolean MusicServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry. The match is by full class name, so no other
        // service with a similar name counts.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MusicService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
