// Stand-in for Google Analytics' Tracker: a plain handle, since no analytics server exists here.
package com.google.android.gms.analytics;

public class Tracker {
    Tracker() {
    }
}
