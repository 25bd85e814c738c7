package digital.tail.sdk.tail_mobile_sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;

/**
 * Target of TailBeaconMan's PendingIntent 3456: reconnects beacon tracking in the background.
 */
@Keep
public class CheckNearbyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new TailBeaconMan(context.getApplicationContext()).buildClient(null);
    }
}
