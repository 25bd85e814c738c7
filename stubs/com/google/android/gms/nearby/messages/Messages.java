/* Stand-in for Google Play services (not served here): only the members this SDK calls. */
package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/** Keeps the PendingIntent that found messages go to, with the options it was subscribed with. */
public class Messages {
    public PendingIntent subscribed;
    public SubscribeOptions options;

    public void subscribe(GoogleApiClient client, PendingIntent pendingIntent, SubscribeOptions options) {
        this.subscribed = pendingIntent;
        this.options = options;
    }

    public void unsubscribe(GoogleApiClient client, PendingIntent pendingIntent) {
        if (pendingIntent != null && pendingIntent.equals(subscribed)) {
            subscribed = null;
            options = null;
        }
    }

    /** Hands the message that a sender placed in the Intent to the listener's onFound. */
    public void handleIntent(Intent intent, MessageListener listener) {
        byte[] content = intent == null ? null : intent.getByteArrayExtra(Message.EXTRA_CONTENT);
        if (content != null) {
            listener.onFound(new Message(content));
        }
    }
}
