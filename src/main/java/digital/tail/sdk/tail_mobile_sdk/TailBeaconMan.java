/*
 * Manages beacon scanning through the Nearby Messages API of Google Play Services. buildClient
 * records the activity, turns canTrackBeacons on and connects a GoogleApiClient. When the
 * connection completes, onConnected subscribes a broadcast PendingIntent filtered to one Eddystone
 * namespace, or unsubscribes it if tracking was switched off in the meantime. When an activity is
 * given, a lifecycle callback is registered once: it reconnects the client while that activity is
 * in the foreground and hands a periodic job to CheckNearByJobService when the activity stops.
 * shutdown clears canTrackBeacons and unsubscribes, connecting first if needed so that onConnected
 * can finish the unsubscribe.
 */
package digital.tail.sdk.tail_mobile_sdk;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.MessageFilter;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeOptions;

/**
 * TailBeaconMan is a class that manages everything about
 * Indoor positioning. This class makes a communication with Nearby
 * Api from Google Play Services and subscribes / unsubscribes a
 * BroadcastReceiver to receive all the messages about the beacons
 */
@Keep
class TailBeaconMan implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

        /**
         * Passed to TailDMPLogger with each caught exception to tag it with this class.
         */
        private int classNameHash = TailBeaconMan.class.getSimpleName().hashCode();
        private Context ctx;
        private MessageListener mMessageListener;
        /**
         * Set once the lifecycle callbacks are registered with the Application, so later
         * connections do not register them a second time.
         */
        private boolean registered = false;
        /**
         * Built by connectToNearBy on its first call and reused afterwards; null until then.
         */
        private GoogleApiClient mGoogleApiClient;
        /**
         * Eddystone namespace given to includeEddystoneUids in subscribe; with a null instance,
         * any beacon in this namespace passes the filter.
         */
        private String TAIL_EDDYSTONE = "CFB3DBE6A3E1B065C4BB";
        /**
         * Read by onConnected to choose between subscribe and unsubscribe; set by buildClient and
         * cleared by shutdown.
         */
        public boolean canTrackBeacons = false;
        /**
         * Tracked activity; when non-null, connectToNearBy also registers the lifecycle callbacks
         * for it.
         */
        public Activity actvt;
        /**
         * Default Constructor
         *
         * @param ctx Context of the App
         */
        public TailBeaconMan(Context ctx) {
                this.ctx = ctx;
        }

        /**
         * This Method Builds up the Google Client Api
         *
         * @param actvt Activity of the App
         */
        public synchronized void buildClient(Activity actvt) {
                this.actvt = actvt;
                // Set before connecting, because onConnected checks this flag to decide to
                // subscribe.
                canTrackBeacons = true;
                try {
                        connectToNearBy();
                } catch (Exception ex) {
                        TailDMPLogger.setMessage(ex, classNameHash, ctx);
                        Log.d("TAIL-SDK", "Unable to buildClient, bluetooth");
                }
        }

        /**
         * This method connects to Nearby Api from Google Play Services
         */
        private void connectToNearBy() {
                try {
                        // Only the first call builds a client; later calls just reconnect the
                        // existing one.
                        if (mGoogleApiClient == null) {
                                if (actvt != null) {
                                        Log.i("TAIL-SDK", "Connecting to Nearby from foreground");
                                        // Foreground path: builds the same client as the
                                        // background path, plus the one-time lifecycle
                                        // registration below.
                                        mGoogleApiClient = new GoogleApiClient.Builder(ctx)
                                                .addApi(Nearby.MESSAGES_API, new MessagesOptions.Builder()
                                                        .setPermissions(2)
                                                        .build())
                                                .addConnectionCallbacks(this)
                                                .build();

                                        // A newly built client is not yet connected, so connect is
                                        // reached here; the outcome arrives later in onConnected.
                                        if (!mGoogleApiClient.isConnected()) {
                                                mGoogleApiClient.connect();
                                        }

                                        if (!registered) {
                                                // The callbacks share this client and receive the
                                                // reload PendingIntent and the app context.
                                                actvt.getApplication().registerActivityLifecycleCallbacks(new MyActivityLifecycleCallbacks(mGoogleApiClient, actvt, getPendingIntentReloadNearby(), ctx));
                                                registered = true;
                                        }

                                } else {
                                        // Background path with no activity: the client is built
                                        // and connected, but there is no activity whose lifecycle
                                        // can be followed.
                                        mGoogleApiClient = new GoogleApiClient.Builder(ctx)
                                                .addApi(Nearby.MESSAGES_API, new MessagesOptions.Builder()
                                                        .setPermissions(2)
                                                        .build())
                                                .addConnectionCallbacks(this)
                                                .build();
                                        Log.i("TAIL-SDK", "Connecting to Nearby from background");

                                        if (!mGoogleApiClient.isConnected()) {
                                                mGoogleApiClient.connect();
                                        }
                                }
                        } else if (!mGoogleApiClient.isConnected()) {
                                // An existing client that has lost its connection is reconnected;
                                // onConnected then applies the current canTrackBeacons.
                                mGoogleApiClient.connect();
                        }
                } catch (Exception ex) {
                        TailDMPLogger.setMessage(ex, classNameHash, ctx);
                        Log.e("TAIL-SDK", "Unable to Connect to Nearby");
                }
        }

        /**
         * This method stops beacon tracking and unsubscribes from Nearby
         */
        public void shutdown() {
                Log.i("TAIL-SDK", "Disconnecting beacon tracking");
                // Cleared first so that, if unsubscribe has to connect, onConnected runs
                // unsubscribe rather than subscribe.
                canTrackBeacons = false;
                unsubscribe();
        }


        /**
         * This class follows the lifecycle of the tracked activity: it reconnects the
         * Nearby client in the foreground and schedules the background Nearby job when stopped
         */
        public static class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

                private int classNameHash = MyActivityLifecycleCallbacks.class.getSimpleName().hashCode();
                private Activity activity;
                /**
                 * Created on the first start or stop of the tracked activity and reused
                 * afterwards.
                 */
                private CheckNearByJobService tCheckNearByService;
                private GoogleApiClient client;
                private PendingIntent intent;
                /**
                 * Rebuilt on each stop of the tracked activity.
                 */
                private JobInfo.Builder builder;
                private ComponentName tailServiceComponent;
                private Context context;

                /**
                 * Default Constructor
                 *
                 */
                public MyActivityLifecycleCallbacks(GoogleApiClient client, Activity activity, PendingIntent intent, Context ctx) {
                        this.activity = activity;
                        this.client = client;
                        this.intent=intent;
                        this.context=ctx;
                }


                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {
                        if (this.activity == activity) {
                        }

                }

                @Override
                public void onActivityStarted(Activity activity) {
                        try {

                                // Only the activity given to the constructor counts, and only on
                                // Lollipop (API 21) or later, where JobScheduler exists. The
                                // background job is stopped before the client reconnects in the
                                // foreground.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this.activity == activity) {
                                        if (tCheckNearByService == null) {
                                                tCheckNearByService = new CheckNearByJobService();
                                        }
                                        tCheckNearByService.stopJobService(context);
                                        if (client != null) {
                                                client.connect();
                                        }
                                }
                        } catch (Exception ex) {
                                TailDMPLogger.setMessage(ex, classNameHash, context);
                                Log.e("TAIL-SDK", "NearBy OnActivityStarted Failed!");
                        }
                }

                @Override
                public void onActivityResumed(Activity activity) {
                        // Reconnects only when the connection is down; onConnected then subscribes
                        // or unsubscribes.
                        if (this.activity == activity && client != null  && !client.isConnected()) {
                                client.connect();
                        }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                        if (this.activity == activity) {
                        }

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                        if (this.activity == activity) {
                        }

                }

                @Override
                public void onActivityStopped(Activity activity) {
                        // Scheduling needs JobInfo, so earlier versions do nothing when the
                        // activity stops.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                try{

                                        if (this.activity == activity) {
                                                if( client != null && client.isConnected()){
                                                }

                                                if(tCheckNearByService == null){
                                                        tCheckNearByService = new CheckNearByJobService();
                                                }
                                                if (tailServiceComponent == null)
                                                {
                                                        tailServiceComponent = new ComponentName(context, CheckNearByJobService.class);
                                                }
                                                // schedule the periodic background Nearby job
                                                builder = new JobInfo.Builder(CheckNearByJobService.JOB_ID, tailServiceComponent);
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                        // API 24 and later: a period of 9000 * 100 = 900,000
                                                        // ms (15 minutes) with a flex window of 9000 * 10 =
                                                        // 90,000 ms at the end of each period.
                                                        builder.setPeriodic(9000 * 100, 9000 * 10);
                                                        // Not persisted, so the job does not survive a
                                                        // device reboot.
                                                        builder.setPersisted(false);
                                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                        // API 21 to 23: the same 900,000 ms period without a
                                                        // flex window.
                                                        builder.setPeriodic(9000 * 100);
                                                        builder.setPersisted(false);
                                                }
                                                // The JobInfo is handed to CheckNearByJobService
                                                // together with the app context.
                                                tCheckNearByService.scheduleJob(builder.build(),context);
                                        }
                                } catch (Exception ex) {
                                        TailDMPLogger.setMessage(ex, classNameHash, context);
                                        Log.e("TAIL-SDK", "Unable to Stop Nearby Activity");
                                }
                        }
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                        if (this.activity == activity) {
                        }

                }


        }

        /**
         * Broadcast PendingIntent for CheckNearbyReceiver with request code 3456;
         * FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras. It is given
         * only to the lifecycle callbacks.
         */
        private PendingIntent getPendingIntentReloadNearby() {

                return PendingIntent.getBroadcast(
                        ctx,
                        3456,
                        new Intent(ctx, CheckNearbyReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);
        }




        /**
         * Broadcast PendingIntent for BGBeaconReciever, used by both subscribe and unsubscribe.
         * Each call builds it with the same request code and target, so both get an equivalent
         * PendingIntent, and that is how unsubscribe identifies the subscription.
         */
        private PendingIntent getPendingIntent() {
                return PendingIntent.getBroadcast(
                        ctx,
                        15953,
                        new Intent(ctx, BGBeaconReciever.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);
        }

        /**
         * No background subscribe service intent is used
         *
         * @return always null
         */
        private Intent getBackgroundSubscribeServiceIntent() {
            return null;
        }

        /**
         * Unsubscribes only on a connected client. Otherwise it starts a connection, and
         * onConnected calls back here once connected, because canTrackBeacons is false after
         * shutdown.
         */
        private void unsubscribe() {
                try {
                        Log.d("TAIL-SDK", "Unsubscribing.");
                        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()){
                            Nearby.Messages.unsubscribe(mGoogleApiClient, getPendingIntent());
                        }else{
                                connectToNearBy();
                        }
                } catch (Exception ex){
                        TailDMPLogger.setMessage(ex,classNameHash,ctx);
                        Log.e("TAIL-SDK", "Unable to  Unsubscribe beacon tracking");
                }
        }

        /**
         * This method subscribes to Nearby beacon messages
         */
        private void subscribe() {
                Log.d("TAIL-SDK", "Subscribing.");

                try {
                        // Limits matches to the one namespace; a null instance matches every
                        // instance in it.
                        MessageFilter messageFilter = new MessageFilter.Builder()
                                .includeEddystoneUids(TAIL_EDDYSTONE, null)
                                .build();
                        // BLE_ONLY restricts discovery to Bluetooth Low Energy scanning.
                        SubscribeOptions options = new SubscribeOptions.Builder()
                                .setStrategy(Strategy.BLE_ONLY)
                                .setFilter(messageFilter)
                                .build();

                        // Matching messages are delivered as broadcasts to BGBeaconReciever
                        // through the PendingIntent rather than to a listener.
                        Nearby.Messages.subscribe(mGoogleApiClient, getPendingIntent(), options);
                }catch (Exception ex){
                        TailDMPLogger.setMessage(ex,classNameHash,ctx);
                        Log.e("TAIL-SDK", "Unable to Subscribe beacon tracking");
                }
        }

        @Override
        public void onConnected(@Nullable Bundle bundle) {
                Log.i("TAIL-SDK", "Nearby Connected");
                // The flag decides the action each time a connection completes, including
                // reconnects made by the lifecycle callbacks.
                if(canTrackBeacons) {
                        subscribe();
                }else{
                        unsubscribe();
                }

        }

        @Override
        public void onConnectionSuspended(int i) {
                Log.d("TAIL-SDK", "Nearby Suspended");
        }

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                Log.i("TAIL-SDK", "Nearby Connection Failed");
        }

}
