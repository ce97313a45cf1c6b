package com.firebase.jobdispatcher;

/**
 * Stand-in for the Firebase JobDispatcher library (not served by any registry): the parameters of
 * a started job, read from the JobScheduler job that FirebaseJobDispatcher scheduled.
 */
public class JobParameters {
    private final android.app.job.JobParameters params;

    JobParameters(android.app.job.JobParameters params) {
        this.params = params;
    }

    public String getTag() {
        return params.getExtras().getString(FirebaseJobDispatcher.EXTRA_TAG);
    }
}
