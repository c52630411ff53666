/*
 * Job that cleans up stored data in four managers synchronously inside onStartJob, in the same
 * order ScheduledService uses for its cleanup action.
 */
package com.zenvebex.proximity.scheduler.job;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.util.Logger;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DatabaseCleanupJob extends JobService {
    public DatabaseCleanupJob() {
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        if (ProximitySDK.isInitialized()) {
            Logger.v("DatabaseCleanupJob is started");
            Factory.getAdvManager(getApplicationContext()).cleanup();
            Factory.getBeaconareaManager(getApplicationContext()).cleanup();
            Factory.getBeaconsManager(getApplicationContext()).cleanup();
            Factory.getTracesManager(getApplicationContext()).cleanup();
            Logger.v("DatabaseCleanupJob has finished");
        }

        // The cleanup has already finished on the calling thread, so false reports the job done;
        // with no initialized SDK it is done without any work.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
