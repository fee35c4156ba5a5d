// Stand-in for the Flurry analytics service. Nothing is sent: it keeps the session started and the
// events logged, for a run to read.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FlurryAgent {
    public static String sessionApiKey;
    public static final List<String> events = new ArrayList<String>();

    public static void onStartSession(Context context, String apiKey) {
        sessionApiKey = apiKey;
    }

    public static void logEvent(String eventId) {
        events.add(eventId);
    }
}
