/*
 * Job that asks the places manager to refresh place status when the SDK is initialized, then
 * reports itself finished right away.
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
public class PlaceStatusJob extends JobService {
    public PlaceStatusJob() {
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        if (ProximitySDK.isInitialized()) {
            Logger.v("PlaceStatusJob is started");
            Factory.getPlacesManager(this).refreshPlacesStatus();
            Logger.v("PlaceStatusJob has finished");
        }

        // False ends the job as soon as refreshPlacesStatus returns, so JobScheduler does not
        // track anything that call leaves running.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
