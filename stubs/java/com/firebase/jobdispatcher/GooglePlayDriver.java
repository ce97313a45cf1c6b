package com.firebase.jobdispatcher;

import android.content.Context;

/**
 * Stand-in for the Firebase JobDispatcher library (not served by any registry): the driver only
 * carries the Context whose JobScheduler FirebaseJobDispatcher hands the jobs on to.
 */
public class GooglePlayDriver {
    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }
}
