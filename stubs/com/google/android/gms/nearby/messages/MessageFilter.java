/* Stand-in for Google Play services (not served here): only the members this SDK calls. */
package com.google.android.gms.nearby.messages;

public class MessageFilter {
    public final String eddystoneNamespace;
    public final String eddystoneInstance;

    private MessageFilter(String namespace, String instance) {
        this.eddystoneNamespace = namespace;
        this.eddystoneInstance = instance;
    }

    public static class Builder {
        private String namespace;
        private String instance;

        public Builder includeEddystoneUids(String namespace, String instance) {
            this.namespace = namespace;
            this.instance = instance;
            return this;
        }

        public MessageFilter build() {
            return new MessageFilter(namespace, instance);
        }
    }
}
