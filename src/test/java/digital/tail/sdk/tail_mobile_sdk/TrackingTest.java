package digital.tail.sdk.tail_mobile_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Message;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/** Beacon and activity tracking, started from the facade; sightings delivered as Play services would. */
public class TrackingTest extends TailTestBase {

    private ActivityController<Activity> screen;

    @Before
    public void setUpTracking() {
        Nearby.Messages.subscribed = null;
        ActivityRecognition.ActivityRecognitionApi.pendingIntent = null;
        screen = Robolectric.buildActivity(Activity.class).setup();
    }

    /** The device sees one Wi-Fi network. */
    private void scanned(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "00:11:22:33:44:55";
        result.capabilities = "[WPA2]";
        result.level = -50;
        result.frequency = 2412;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Collections.singletonList(result));
    }

    private void beaconSeen(String beaconID) throws Exception {
        PendingIntent subscribed = Nearby.Messages.subscribed;
        assertNotNull(subscribed);
        subscribed.send(app, 0, new Intent().putExtra(Message.EXTRA_CONTENT, beaconID.getBytes()));
        idle();
    }

    /** The server chooses the Wi-Fi "office"; the device scans {@code ssid}; tracking starts opted in. */
    private void trackBeaconsScanning(String ssid) throws Exception {
        tail.setOptIn(true);
        answer = "{\"ssid\":\"office\"}";
        tail.sendAllData();
        idle();
        received.clear();
        scanned(ssid);
        tail.startBeaconTracking(screen.get());
    }

    @Test
    public void aBeaconSightingIsSavedAndSentOnTheChosenWifi() throws Exception {
        trackBeaconsScanning("office");
        assertEquals("CFB3DBE6A3E1B065C4BB", Nearby.Messages.options.filter.eddystoneNamespace);
        beaconSeen("beacon-1");

        assertEquals("beacon-1", tail.deviceMapping.getBeaconData().getBeaconID());
        assertEquals("beacon-1", history().get(0).get("beaconID"));
        assertEquals("office", history().get(0).get("ssid"));
        assertEquals(1, received.size());
        assertTrue(received.get(0), received.get(0).contains("beacon-1"));

        tail.stopBeaconTracking();
        assertNull(Nearby.Messages.subscribed);
    }

    @Test
    public void noPostWhenTheChosenWifiIsNotScanned() throws Exception {
        trackBeaconsScanning("cafe");
        beaconSeen("beacon-2");
        assertEquals("beacon-2", history().get(0).get("beaconID"));
        assertTrue(received.isEmpty());
    }

    @Test
    public void optedOutNoBeaconIsSaved() throws Exception {
        tail.setOptIn(false);
        scanned("office");
        tail.startBeaconTracking(screen.get());
        beaconSeen("beacon-3");
        assertTrue(history().isEmpty());
        assertTrue(received.isEmpty());
    }

    @Test
    public void backgroundSchedulesTheNearbyJobAndForegroundCancelsIt() {
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        tail.startBeaconTracking(screen.get());
        screen.pause().stop();
        assertEquals(CheckNearByJobService.JOB_ID, jobs.getAllPendingJobs().get(0).getId());

        tail.stopBeaconTracking();
        assertNull(Nearby.Messages.subscribed);
        Robolectric.buildService(CheckNearByJobService.class).create().get().onStartJob(null);
        assertNotNull("the job reconnects beacon tracking", Nearby.Messages.subscribed);

        screen.start();
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void aDetectedActivityLandsInTheMainRowAndTheMapping() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        tail.startActivityTracking();
        PendingIntent updates = ActivityRecognition.ActivityRecognitionApi.pendingIntent;
        assertNotNull(updates);

        // Play services fills the result into the PendingIntent it was given.
        updates.send(app, 0, new Intent()
                .putExtra(ActivityRecognitionResult.EXTRA_TYPES, new int[] {DetectedActivity.WALKING})
                .putExtra(ActivityRecognitionResult.EXTRA_CONFIDENCES, new int[] {90}));
        Intent detected = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(TailDMPActivityTrackerIntentService.class, detected)
                .create().handleIntent();
        idle();
        assertEquals("WALKING", mainRow().get("activity"));
        assertEquals("WALKING", tail.deviceMapping.getActivity());

        tail.stopActivityTracking();
        assertNull(ActivityRecognition.ActivityRecognitionApi.pendingIntent);
    }

    @Test
    public void aChangedPeriodIsRequestedAsSetAndStillStops() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        TailDMPActivityTracker tracker = new TailDMPActivityTracker(app, tail.deviceMapping);
        tracker.setTRACKING_PERIOD(10 * 60 * 1000);
        tracker.startActivityTracking();
        assertEquals(10 * 60 * 1000, ActivityRecognition.ActivityRecognitionApi.intervalMillis);

        tracker.setTRACKING_PERIOD(5 * 60 * 1000);
        tracker.stopActivityTracking();
        assertNull(ActivityRecognition.ActivityRecognitionApi.pendingIntent);
    }

    @Test
    public void withoutAUserRowABeaconSightingEndsItsTransaction() throws Exception {
        TailDMPDb.getInstance(app).getdatabase().delete("tailtargetdata", "user_id = 9999", null);
        scanned("office");
        tail.startBeaconTracking(screen.get());
        beaconSeen("beacon-4");
        assertFalse(TailDMPDb.getInstance(app).getdatabase().inTransaction());
        assertTrue(received.isEmpty());
    }

    @Test
    public void withoutThePermissionNoActivityIsRequested() {
        tail.startActivityTracking();
        assertNull(ActivityRecognition.ActivityRecognitionApi.pendingIntent);
    }
}
