package digital.tail.sdk.tail_mobile_sdk;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.support.annotation.Keep;

/**
 * The periodic job scheduled while the tracked activity is in the background: it reconnects
 * beacon tracking without an Activity.
 */
@Keep
public class CheckNearByJobService extends JobService {

    public static final int JOB_ID = 15954;

    public void scheduleJob(JobInfo job, Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(job);
    }

    public void stopJobService(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        new TailBeaconMan(getApplicationContext()).buildClient(null);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
