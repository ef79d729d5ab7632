/*
 * Runs a scheduled notification job: it rebuilds the data bundle from the job extras and posts the
 * notification under the job id.
 */
package com.miletro.android;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.miletro.android.compat.CompatBundle;

public class JobSchedulerService extends JobService {


    @Override
    public boolean onStartJob(JobParameters params) {
        CompatBundle bundle = new CompatBundle(params.getExtras());
        int id = params.getJobId();
        NotificationsApi.postLocalNotification(getApplicationContext(), id, bundle);
        // Returning false marks the job finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
