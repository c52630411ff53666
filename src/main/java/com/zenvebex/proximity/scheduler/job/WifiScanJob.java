/*
 * Job that starts a Wi-Fi scan through the manager when the SDK is initialized, then reports
 * itself finished right away.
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
public class WifiScanJob extends JobService {
    public WifiScanJob() {
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        if (ProximitySDK.isInitialized()) {
            Logger.v("WifiScanJob is started");
            Factory.getWifiManager(this).startScan();
            Logger.v("WifiScanJob has finished");
        }

        // The job ends as soon as startScan returns, not when the scan produces results.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
