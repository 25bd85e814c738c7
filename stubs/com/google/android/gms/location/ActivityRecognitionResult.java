/* Stand-in for Google Play services (not served here): only the members this SDK calls. */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** Reads the detected activities that a sender placed in the Intent as two int arrays. */
public class ActivityRecognitionResult {
    public static final String EXTRA_TYPES = "com.google.android.gms.location.EXTRA_TYPES";
    public static final String EXTRA_CONFIDENCES = "com.google.android.gms.location.EXTRA_CONFIDENCES";

    private final List<DetectedActivity> activities;

    private ActivityRecognitionResult(List<DetectedActivity> activities) {
        this.activities = activities;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPES) && intent.hasExtra(EXTRA_CONFIDENCES);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
        int[] confidences = intent.getIntArrayExtra(EXTRA_CONFIDENCES);
        List<DetectedActivity> list = new ArrayList<>();
        for (int i = 0; i < Math.min(types.length, confidences.length); i++) {
            list.add(new DetectedActivity(types[i], confidences[i]));
        }
        return new ActivityRecognitionResult(list);
    }

    public List<DetectedActivity> getProbableActivities() {
        return activities;
    }
}
