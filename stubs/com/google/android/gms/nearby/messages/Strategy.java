/* Stand-in for Google Play services (not served here): only the members this SDK calls. */
package com.google.android.gms.nearby.messages;

public class Strategy {
    public static final Strategy BLE_ONLY = new Strategy();
}
