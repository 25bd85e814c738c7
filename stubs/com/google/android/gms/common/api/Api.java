/* Stand-in for Google Play services (not served here): only the members this SDK calls. */
package com.google.android.gms.common.api;

/** An API a client is built for; O is the type of its options. */
public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
