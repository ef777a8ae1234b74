// Stand-in for Firebase Remote Config: only the app's XML defaults are active, since no config server exists here.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.app.Application;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> values = new HashMap<String, String>();
    private final FirebaseRemoteConfigInfo info = new FirebaseRemoteConfigInfo();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        info.settings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return info;
    }

    // Reads <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>.
    public void setDefaults(int xmlResId) {
        Application app = ActivityThread.currentApplication();
        if (app == null)
            return;
        Map<String, String> defaults = new HashMap<String, String>();
        XmlResourceParser parser = app.getResources().getXml(xmlResId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag))
                        key = parser.getText().trim();
                    else if ("value".equals(tag))
                        value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null)
                        defaults.put(key, value != null ? value : "");
                    tag = null;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not read defaults " + xmlResId, e);
            return;
        } finally {
            parser.close();
        }
        synchronized (values) {
            values.clear();
            values.putAll(defaults);
        }
    }

    public boolean getBoolean(String key) {
        String value;
        synchronized (values) {
            value = values.get(key);
        }
        if (value == null)
            return false;
        value = value.trim();
        // Only 1 or true count as true here; the library also accepts t, yes, y and on,
        // case-insensitively.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        // Always fails without a network call; the library fetches from the config server.
        return Task.forException(new FirebaseRemoteConfigFetchException("no config server"));
    }

    public boolean activateFetched() {
        return false;
    }
}
