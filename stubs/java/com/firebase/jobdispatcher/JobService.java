package com.firebase.jobdispatcher;

/**
 * Stand-in for the Firebase JobDispatcher library (not served by any registry): a JobScheduler
 * service that hands each start and stop on to the subclass with the job's parameters.
 */
public abstract class JobService extends android.app.job.JobService {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        return onStartJob(new JobParameters(params));
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        return onStopJob(new JobParameters(params));
    }
}
