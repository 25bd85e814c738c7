/*
 * Receives activity recognition results from Play services and rebroadcasts the single most likely
 * activity. onHandleIntent extracts the probable activities, and handleDetectedActivities keeps
 * the listed types with confidence above 75 and picks the highest. broadcastActivity then sends
 * that name as ACTIVITY_TYPE on the local USER_ACTIVITY action, where the receiver in
 * TailDMPActivityTracker stores it.
 */
package digital.tail.sdk.tail_mobile_sdk;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Keep
public class TailDMPActivityTrackerIntentService extends IntentService {

    private int classNameHash = TailDMPActivityTrackerIntentService.class.getSimpleName().hashCode();

    /**
     * The system instantiates the service through this no-argument constructor; the string names
     * the worker thread of the IntentService.
     */
    public TailDMPActivityTrackerIntentService() {
        super("TailDMPActivityTrackerIntentService");
    }

    public TailDMPActivityTrackerIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        // If the intent contains an update
        if (ActivityRecognitionResult.hasResult(intent)) {
            try {
                // Get the update
                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                // Each probable activity carries a type and a confidence from 0 to 100.
                handleDetectedActivities(result.getProbableActivities());
            } catch (Exception ex) {
                TailDMPLogger.setMessage(ex,classNameHash,this);
            }
        }
    }

    /**
     * LocalBroadcastManager keeps the broadcast inside this app's process.
     */
    private void broadcastActivity(String activityName) {
        try {
            Intent intent = new Intent();
            intent.setAction("digital.tail.sdk.tail_mobile_sdk.USER_ACTIVITY");
            intent.putExtra("ACTIVITY_TYPE", activityName);

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (Exception ex) {
            TailDMPLogger.setMessage(ex,classNameHash,this);
        }
    }

    /**
     * Example: STILL 10, WALKING 80 and ON_FOOT 90 leave WALKING and ON_FOOT as candidates, and
     * sorting puts ON_FOOT first, so ON_FOOT is broadcast. A confidence of exactly 75 is dropped,
     * and types not in the switch are ignored.
     */
    private void handleDetectedActivities(List<DetectedActivity> probableActivities) {
        try {
        ArrayList<ActivityResult> candidates = new ArrayList<ActivityResult>();
        for (DetectedActivity activity : probableActivities) {


            switch (activity.getType()) {

                case DetectedActivity.IN_VEHICLE:
                    if (activity.getConfidence() > 75) {
                        candidates.add(new ActivityResult("IN_VEHICLE", activity.getConfidence()));
                    }
                    break;
                case DetectedActivity.UNKNOWN:
                    if (activity.getConfidence() > 75) {
                        candidates.add(new ActivityResult("UNKNOWN", activity.getConfidence()));
                    }
                    break;
                case DetectedActivity.TILTING:
                    if (activity.getConfidence() > 75) {
                        candidates.add(new ActivityResult("TILTING", activity.getConfidence()));
                    }
                    break;
                case DetectedActivity.STILL:
                    if (activity.getConfidence() > 75) {
                        candidates.add(new ActivityResult("STILL", activity.getConfidence()));
                    }
                    break;
                case DetectedActivity.ON_BICYCLE:
                    if (activity.getConfidence() > 75) {
                        candidates.add(new ActivityResult("ON_BICYCLE", activity.getConfidence()));
                    }
                    break;
                case DetectedActivity.RUNNING:
                    if (activity.getConfidence() > 75) {
                        candidates.add(new ActivityResult("RUNNING", activity.getConfidence()));
                    }
                    break;
                case DetectedActivity.WALKING:
                    if (activity.getConfidence() > 75) {
                        candidates.add(new ActivityResult("WALKING", activity.getConfidence()));
                    }
                    break;
                case DetectedActivity.ON_FOOT:
                    if (activity.getConfidence() > 75) {
                        candidates.add(new ActivityResult("ON_FOOT", activity.getConfidence()));
                    }
                    break;
            }
        }
        // Sorting is skipped for zero or one candidate. Collections.sort is stable, so equal
        // confidences keep the order Play services returned.
        if(candidates.size() > 1) {
            // highest confidence first
            Collections.sort(candidates, new Comparator<ActivityResult>() {
                @Override
                public int compare(ActivityResult o1, ActivityResult o2) {
                    if (o1.value < o2.value) {
                        return 1;
                    } else if (o1.value == o2.value)
                        return 0;
                    else {
                        return -1;
                    }
                }
            });
        }
            // With no candidate above 75, UNKNOWN is broadcast, so a result with no confident
            // activity still produces a broadcast.
            String mostLikely = "UNKNOWN";
        if(candidates.size() > 0){
            mostLikely = candidates.get(0).name;
        }

            broadcastActivity(mostLikely);
        } catch (Exception ex) {
            TailDMPLogger.setMessage(ex,classNameHash,this);
        }
    }

    /**
     * Name and confidence of one candidate; value is what the sort compares.
     */
    public class ActivityResult{
        ActivityResult(String name, int value){
            this.name=name;
            this.value=value;
        }
        public String name="";
        public int value=0;
    }

}
