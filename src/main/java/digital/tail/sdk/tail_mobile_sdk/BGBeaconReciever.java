package digital.tail.sdk.tail_mobile_sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;
import android.util.Log;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;

import java.util.Date;

/**
 * Receives the beacons Nearby finds (PendingIntent 15953 of TailBeaconMan): records the sighting
 * in the device mapping, saves it and sends it with the current Wi-Fi scan.
 */
@Keep
public class BGBeaconReciever extends BroadcastReceiver {

    private int classNameHash = "BGBeaconReciever".hashCode();

    @Override
    public void onReceive(final Context context, Intent intent) {
        Nearby.Messages.handleIntent(intent, new MessageListener() {
            @Override
            public void onFound(Message message) {
                try {
                    TailDMPDeviceMapping mapping = TailDMP.getInstance().deviceMapping;
                    String beaconID = new String(message.getContent());
                    String now = new Date().getTime() + "";
                    TailBeaconData beacon = new TailBeaconData(beaconID, now);
                    mapping.setBeaconData(beacon);
                    TailWifiData wifi = new TailWifiData(context);
                    new TAsyncSaveBeaconData(beaconID, context, mapping.getLatitude() + "",
                            mapping.getLongitude() + "", mapping.getActivity(), now, wifi).execute();
                    new TAsyncSendWifiAndBeaconData(context, beacon, wifi).execute();
                } catch (Exception e) {
                    Log.e("TAIL-SDK", "Unable to handle the beacon found");
                    TailDMPLogger.setMessage(e, classNameHash, context);
                }
            }
        });
    }
}
