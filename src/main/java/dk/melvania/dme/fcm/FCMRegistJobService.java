/*
 * Job-scheduler service doing the same token fetch and store as the intent service. schedule
 * queues a persisted job that waits for any network and for charging; onStartJob runs the fetch on
 * a new thread and returns false, so the system treats the job as finished at once while the
 * thread carries on.
 */
package dk.melvania.dme.fcm;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;

public class FCMRegistJobService extends JobService {
    private final static String TAG = FCMRegistJobService.class.getSimpleName();
    /**
     * Fixed ID, so scheduling again replaces any pending job with this ID rather than adding a
     * second one.
     */
    private final static int JOB_ID = 1000;
    /**
     * Built when the class loads, so GApp.instance must already exist by then.
     */
    private final static ComponentName JOB_SERVICE_NAME = new ComponentName(GApp.instance, FCMRegistJobService.class);

    public static void schedule(Context __context) {
        JobScheduler jobScheduler = (JobScheduler)__context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, JOB_SERVICE_NAME);
        builder.setExtras(new PersistableBundle());
        // Persisted jobs survive a reboot, which requires the RECEIVE_BOOT_COMPLETED permission.
        builder.setPersisted(true);
        // 10000 ms initial backoff.
        builder.setBackoffCriteria(10000, JobInfo.BACKOFF_POLICY_LINEAR);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresCharging(true);
        JobInfo jobInfo = builder.build();
        jobScheduler.schedule(jobInfo);
    }

    @Override
    public boolean onStartJob( JobParameters __jobParameters ) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = FirebaseInstanceId.getInstance().getToken();

                Log.i(TAG,"onStartJob start");
                Log.i(TAG,"onStartJob token="+(token==null ? "null" : "<received>"));

                if (token==null) return;
                DmePreferences.getDmePreferences().edit().putString("GCM Device Token",token).commit();
            }
        }).start();

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters __jobParameters) {
        return false;
    }
}
