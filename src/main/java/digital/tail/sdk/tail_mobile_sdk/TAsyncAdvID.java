package digital.tail.sdk.tail_mobile_sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.ref.WeakReference;

/**
 * Returns the advertising ID, "opt-out" when ad tracking is limited, or "not-available" on any
 * failure.
 */
@Keep
class TAsyncAdvID extends AsyncTask<Void,Void,String> {

    private int classNameHash = "TAsyncAdvID".hashCode();
    private final WeakReference<Context> context;

    public TAsyncAdvID(Context context) {
        this.context = new WeakReference<>(context);
    }


    @Override
    protected String doInBackground (Void... voids){
        String id = "not-available";
        try {
            int isAvailable = GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(context.get());
            // The method does not return here, so the lookup below still decides the result.
            if (isAvailable != ConnectionResult.SUCCESS) { //Play Services indisponível
                Log.e("TAIL-SDK", "GoogleApiAvailability NOT available " + String.valueOf(isAvailable));
                id = "not-available";
            }


            // Blocking call, which is why it runs in the background.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.get());



            if (adInfo != null) {
                if (adInfo.isLimitAdTrackingEnabled()) {
                    id = "opt-out";
                }else {
                    id = adInfo.getId();
                }

            }

        } catch (Exception e) {

            TailDMPLogger.setMessage(e, classNameHash, context.get());

            id = "not-available";
        }catch (OutOfMemoryError e){
            Log.e("TAIL-SDK", e.getMessage());
            id = "not-available";
        }



        return id;
    }



}
