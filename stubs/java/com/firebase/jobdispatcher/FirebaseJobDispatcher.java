package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

/**
 * Stand-in for the Firebase JobDispatcher library (not served by any registry): hands each job on
 * to Android's JobScheduler. The job id is the tag's hash, so scheduling a tag again replaces the
 * earlier job; the tag travels in the extras for JobService.
 */
public class FirebaseJobDispatcher {
    static final String EXTRA_TAG = "jobdispatcher_tag";

    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.context = driver.context;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Schedules the job; returns JobScheduler's result (RESULT_SUCCESS or RESULT_FAILURE). */
    public int schedule(Job job) {
        JobInfo.Builder builder = new JobInfo.Builder(job.tag.hashCode(), new ComponentName(context, job.service));
        PersistableBundle extras = new PersistableBundle();
        extras.putString(EXTRA_TAG, job.tag);
        builder.setExtras(extras);
        for (int constraint : job.constraints) {
            if ((constraint & Job.CONSTRAINT_ON_ANY_NETWORK) != 0) {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            }
            if ((constraint & Job.CONSTRAINT_ON_UNMETERED_NETWORK) != 0) {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
            }
            if ((constraint & Job.CONSTRAINT_DEVICE_CHARGING) != 0) {
                builder.setRequiresCharging(true);
            }
            if ((constraint & Job.CONSTRAINT_DEVICE_IDLE) != 0) {
                builder.setRequiresDeviceIdle(true);
            }
        }
        if (job.recurring) {
            // JobScheduler raises a shorter period to its own minimum.
            builder.setPeriodic(job.trigger.windowEnd * 1000L);
        } else {
            builder.setMinimumLatency(job.trigger.windowStart * 1000L);
            builder.setOverrideDeadline(job.trigger.windowEnd * 1000L);
        }
        builder.setPersisted(job.lifetime == Job.LIFETIME_FOREVER);
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return scheduler.schedule(builder.build());
    }

    public void cancel(String tag) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(tag.hashCode());
    }
}
