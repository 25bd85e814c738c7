/*
 * Tracks the user's physical activity through the Activity Recognition API of Google Play Services
 * and stores each result. Once ACTIVITY_RECOGNITION is granted, createClient connects a
 * GoogleApiClient, and onConnected asks for updates every TRACKING_PERIOD milliseconds. Updates go
 * to TailDMPActivityTrackerIntentService through one kept PendingIntent. That service rebroadcasts
 * the chosen activity locally on the USER_ACTIVITY action; the inner receiver picks it up, and
 * updateActivity writes it to TailDMPDb and to the device mapping. startActivityTracking and
 * stopActivityTracking add or remove the updates on a connected client.
 */
package digital.tail.sdk.tail_mobile_sdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

@Keep
class TailDMPActivityTracker  implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Passed to TailDMPLogger to tag exceptions from this class.
     */
    private int classNameHash = TailDMPActivityTracker.class.getSimpleName().hashCode();

    public static final String TAG = "TAIL-SDK";

    public GoogleApiClient mApiClient;
    public Context context;
    /**
     * Receives each new activity type in updateActivity.
     */
    private TailDMPDeviceMapping deviceMapping;
    /**
     * Built once by getActivityDetectionPendingIntent and reused both for requesting and for
     * removing updates.
     */
    public PendingIntent pendingIntent = null;
    /**
     * 15 * 60 * 1000 = 900,000 ms (15 minutes) between updates. The value when the PendingIntent
     * is first built is also its request code.
     */
    public int TRACKING_PERIOD = 15 * 60 * 1000;
    /**
     * Created by createClient and registered for the local USER_ACTIVITY broadcast.
     */
    public TailDMPActivityTrackerBroadcastReceiver receiver;


    public int getTRACKING_PERIOD() {
        return TRACKING_PERIOD;
    }

    /**
     * Takes effect on the next request for updates; the request code of an already built
     * PendingIntent keeps the old value.
     */
    public void setTRACKING_PERIOD(int TRACKING_PERIOD) {
        this.TRACKING_PERIOD = TRACKING_PERIOD;
    }

    /**
     * True only when ACTIVITY_RECOGNITION is granted; a check that throws counts as not granted.
     */
    private boolean hasPermissionTracking(){
        boolean result = false;
        try{
            if (  ContextCompat.checkSelfPermission(context,"android.permission.ACTIVITY_RECOGNITION") == PackageManager.PERMISSION_GRANTED){
                result =  true;
            }
        }catch(Exception ex){
            TailDMPLogger.setMessage(ex,classNameHash,context);
        }
        return result;
    }

    TailDMPActivityTracker(Context ctx, TailDMPDeviceMapping mapping) {

        try {

             // With a null context the tracker is left without a client or a receiver.
             if (ctx != null) {
                context = ctx;
                this.deviceMapping = mapping;

                if(hasPermissionTracking()){
                    createClient();
                    // Unregistering before registering keeps the receiver from being registered
                    // twice with LocalBroadcastManager.
                    unregisterBroadcast();
                    registerBroadcast();
                }else{
                    Log.d(TAG,"WARNING - To track user activity you must ask ACTIVITY_RECOGNITION permission to user.");
                }
            }
        }catch(Exception ex){
            TailDMPLogger.setMessage(ex,classNameHash,context);
        }
    }

    public void createClient() {
        try {
            // The receiver is kept across calls so that unregisterBroadcast removes the same
            // instance that was registered.
            if (receiver == null)
                receiver = new TailDMPActivityTrackerBroadcastReceiver();

            // The client is built only once; a built one is connected again. onConnected requests
            // updates as soon as it connects.
            if (mApiClient == null) {
                mApiClient = new GoogleApiClient.Builder(context)
                        .addApi(ActivityRecognition.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
            mApiClient.connect();
        }catch (Exception ex){
            TailDMPLogger.setMessage(ex,classNameHash,context);
        }
    }

    public void registerBroadcast() {
        try {
            if (receiver != null) {

                // Matches the action set by TailDMPActivityTrackerIntentService in
                // broadcastActivity.
                LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("digital.tail.sdk.tail_mobile_sdk.USER_ACTIVITY"));

            }
        } catch (Exception ex) {
            TailDMPLogger.setMessage(ex, classNameHash, context);
        }
    }

    public void unregisterBroadcast() {
        try {
            if (receiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            }
        } catch (Exception ex) {
            TailDMPLogger.setMessage(ex, classNameHash, context);
        }
    }


    public void stopActivityTracking() {

        try {
            Log.i(TAG,"ActivityTracker STOP Tracking Activity");
            // Removal needs a connected client and the same PendingIntent used for the request;
            // otherwise nothing is removed.
            if (mApiClient != null && mApiClient.isConnected()) {
                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mApiClient, getActivityDetectionPendingIntent());
            }
        }catch (Exception ex) {
            TailDMPLogger.setMessage(ex, classNameHash, context);
        }
    }

    public void startActivityTracking() {
        try {

            if(hasPermissionTracking()){
                if (mApiClient != null && mApiClient.isConnected()) {
                    Log.i(TAG,"ActivityTracker - START Tracking Activity");
                    // Uses the current TRACKING_PERIOD, so a value from setTRACKING_PERIOD applies
                    // here.
                    ActivityRecognition.ActivityRecognitionApi
                            .requestActivityUpdates(mApiClient, TRACKING_PERIOD, getActivityDetectionPendingIntent());
                }else{
                    // A newly built or reconnected client requests updates itself in onConnected,
                    // so no request is made here.
                    Log.i(TAG,"Recreate ActivityTracker");
                    createClient();
                    unregisterBroadcast();
                    registerBroadcast();
                    Log.i(TAG,"ActivityTracker - START Tracking Activity");
                }
            }else{
                Log.d(TAG,"WARNING - To track user activity you must ask ACTIVITY_RECOGNITION permission to user.");
            }
        }catch (Exception ex) {
            TailDMPLogger.setMessage(ex, classNameHash, context);
        }
    }

    /**
     * Returns the kept PendingIntent and builds it on the first call. If building fails it returns
     * null, and the request or remove call receives that null.
     */
    private PendingIntent getActivityDetectionPendingIntent() {
        Intent intent = null;
        try {
            intent = new Intent(context, TailDMPActivityTrackerIntentService.class);
            int pIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;

            // From Android 12 (S) a PendingIntent must declare mutability. It must stay mutable,
            // because Play services fills the activity result into it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            }
            // Built once and kept, so removeActivityUpdates finds the registered PendingIntent
            // even after the period changes.
            if (pendingIntent == null) {
                // Example: with the default period, the request code is 900000.
                pendingIntent = PendingIntent.getService(context, TRACKING_PERIOD, intent, pIntentFlag);
            }
            return pendingIntent;
        } catch (Exception ex) {
            TailDMPLogger.setMessage(ex,classNameHash,context);
            return null;
        }

    }


    @Override
    public void onConnected(@Nullable Bundle bundle) {

        Log.i(TAG,"ActivityTracker Connected!");
        try{
            ActivityRecognition.ActivityRecognitionApi
                    .requestActivityUpdates(mApiClient, TRACKING_PERIOD, getActivityDetectionPendingIntent());
            Log.i(TAG,"ActivityTracker Start Tracking User Activity");
        }catch(Exception ex){
            TailDMPLogger.setMessage(ex,classNameHash,context);
        }

    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG,"ActivityTracker Client Api connection suspended, trying to reconnect");

        try{
            mApiClient.connect();
        }catch(Exception ex){
            TailDMPLogger.setMessage(ex,classNameHash,context);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Log.i(TAG,"ActivityTracker Connection failed: ConnectionResult erro code = " + result.getErrorCode());
    }

    /**
     * Called by the receiver for each USER_ACTIVITY broadcast.
     */
    protected void updateActivity(Intent broadcastedIntent) {

        try {
            Bundle extradata = broadcastedIntent.getExtras();
            // UNKNOWN applies only when the intent has no extras; a bundle without ACTIVITY_TYPE
            // yields null from getString.
            String activityType = "UNKNOWN";
            if (extradata != null) {

                activityType = extradata.getString("ACTIVITY_TYPE");
            }

            TailDMPDb dbHelper = TailDMPDb.getInstance(context);
            // The database is updated first, then the mapping; if the database call throws, the
            // mapping is left unchanged and the exception is logged.
            dbHelper.updateActivity(activityType);
            deviceMapping.setActivity(activityType);
        } catch (Exception ex) {
            TailDMPLogger.setMessage(ex, classNameHash, context);
        }
    }

    /**
     * Non-static, so onReceive can call the enclosing tracker's updateActivity.
     */
    public class TailDMPActivityTrackerBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateActivity(intent);
        }
    }



}
