package digital.tail.sdk.tail_mobile_sdk;

import android.support.annotation.Keep;

/**
 * A beacon sighting: the beacon's id and when it was seen (ms since the epoch, as text).
 */
@Keep
class TailBeaconData {
    private final String beaconID;
    private final String beaconTimestamp;

    TailBeaconData(String beaconID, String beaconTimestamp) {
        this.beaconID = beaconID;
        this.beaconTimestamp = beaconTimestamp;
    }

    public String getBeaconID() {
        return beaconID;
    }

    public String getBeaconTimestamp() {
        return beaconTimestamp;
    }
}
