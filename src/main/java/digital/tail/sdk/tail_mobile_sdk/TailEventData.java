package digital.tail.sdk.tail_mobile_sdk;

import android.support.annotation.Keep;

import java.util.List;
import java.util.Map;

/**
 * One request of events, as TAsyncSendEvents posts it: each tag key with its "value;insertTime"
 * entries.
 */
@Keep
class TailEventData {
    public String accountID;
    public String advertisingId;
    public Map<String, List<String>> events;
    public String timezone;

    TailEventData(String accountID, String advertisingId, Map<String, List<String>> events, String timezone) {
        this.accountID = accountID;
        this.advertisingId = advertisingId;
        this.events = events;
        this.timezone = timezone;
    }
}
