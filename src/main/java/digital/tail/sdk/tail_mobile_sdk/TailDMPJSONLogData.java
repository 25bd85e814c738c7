package digital.tail.sdk.tail_mobile_sdk;

import android.support.annotation.Keep;

/**
 * One batch of errors to send: its JSON and the comma-separated errorHashIds it holds.
 */
@Keep
class TailDMPJSONLogData {
    public String jsonMessage = "";
    public String logHashes = "";
}
