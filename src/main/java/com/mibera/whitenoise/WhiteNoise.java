/*
 * Application subclass that lazily builds one analytics Tracker per TrackerName and caches it in a
 * map. The app and ecommerce trackers come from XML configuration, and the global tracker comes
 * from a property id string.
 */
package com.mibera.whitenoise;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class WhiteNoise extends Application {

    HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    public static int GENERAL_TRACKER=0;

	public enum TrackerName {
	  APP_TRACKER,
	  GLOBAL_TRACKER,
	  ECOMMERCE_TRACKER,
	}

  @Override
  public void onCreate() {
    super.onCreate();

  }

  /**
   * Synchronized, so concurrent first calls create only one tracker per name; later calls return
   * the cached instance.
   */
  synchronized public Tracker getTracker(TrackerName trackerId) {
    if (!trackers.containsKey(trackerId)) {

      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
      Tracker t;
      if(trackerId== TrackerName.APP_TRACKER){
        t= analytics.newTracker(R.xml.app_tracker);
      }
      else
        if(trackerId== TrackerName.GLOBAL_TRACKER){
          t=analytics.newTracker("UA-00000000-0");
        }
        else{
          t = analytics.newTracker(R.xml.ecommerce_tracker);
      }
      trackers.put(trackerId, t);

    }
    return trackers.get(trackerId);
  }
}
