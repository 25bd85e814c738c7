/* Stand-in for Google Play services (not served here): only the members this SDK calls. */
package com.google.android.gms.nearby.messages;

public class Message {
    public static final String EXTRA_CONTENT = "com.google.android.gms.nearby.messages.EXTRA_CONTENT";
    private final byte[] content;

    public Message(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }
}
