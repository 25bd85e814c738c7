/* Stand-in for Google Play services (not served here): only the members this SDK calls. */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/** The advertising id is a random UUID made once per process; tracking is not limited. */
public class AdvertisingIdClient {
    private static final Info INFO = new Info(UUID.randomUUID().toString(), false);

    public static Info getAdvertisingIdInfo(Context context) {
        return INFO;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
