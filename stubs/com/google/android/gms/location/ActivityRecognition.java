/* Stand-in for Google Play services (not served here): only the members this SDK calls. */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class ActivityRecognition {
    public static final Api<Void> API = new Api<>("ActivityRecognition.API");
    public static final Updates ActivityRecognitionApi = new Updates();

    /** Keeps the PendingIntent that activity updates go to until it is removed. */
    public static class Updates {
        public PendingIntent pendingIntent;
        public long intervalMillis;

        public void requestActivityUpdates(GoogleApiClient client, long intervalMillis, PendingIntent callback) {
            this.intervalMillis = intervalMillis;
            this.pendingIntent = callback;
        }

        public void removeActivityUpdates(GoogleApiClient client, PendingIntent callback) {
            if (callback != null && callback.equals(pendingIntent)) {
                pendingIntent = null;
            }
        }
    }
}
