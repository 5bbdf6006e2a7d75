/*
 * Application that hands out one analytics tracker per TrackerName. It creates each tracker on
 * first request with the fixed property id and caches it in the map. getTracker is synchronized,
 * so two threads can't both create one for the same name.
 */
package it.telroria.telroria;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class Telroria extends Application {

    private static final String PROPERTY_ID = "UA-00000000-1";

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    public synchronized Tracker getTracker(TrackerName trackerId) {
        // Each tracker is made once and kept for the life of the application.
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
        }
        return mTrackers.get(trackerId);
    }
}
