package com.zennolor.ap.hebd.ford.download;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.zennolor.app.hebd.ford.ForDigaApplication;

public class FordJobService extends JobService {

    private static final String TAG = "FordJobService";

    /**
     * Returning false marks the job done as soon as this returns, so no jobFinished call follows.
     * While the app is in the foreground, the job ends without downloading.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d(TAG, "onStartJob");

        ForDigaApplication ford = (ForDigaApplication) getApplicationContext();
        if (ford.getSettings().isInForeground()) {
            return false;
        }

        // Only this tag starts a download; any other tag is ignored.
        if ("MOJAutoDownloadTask".equals(jobParameters.getTag())) {
            Log.d(TAG, "startAutoDownload");
            ford.getDownloader().startAutoDownload();
        }

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d(TAG, "onStopJob");
        // false asks JobDispatcher not to reschedule the stopped job.
        return false;
    }
}
