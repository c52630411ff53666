/*
 * JobScheduler entry point that refreshes the SDK configuration and holds the job open until the
 * asynchronous update reports back through its listener.
 */
package com.zenvebex.proximity.scheduler.job;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.util.Logger;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ConfigurationJob extends JobService {
    public ConfigurationJob() {
    }

    @Override
    public boolean onStartJob(final JobParameters parameters) {
        if (ProximitySDK.isInitialized()) {
            Logger.v("ConfigurationJob is started");
            ProximitySDK.getInstance().updateConfiguration(new ProximitySDK.UpdateConfigurationListener() {
                @Override
                public void onConfigurationUpdate(boolean updated) {
                    Logger.v("ConfigurationJob has finished");
                    // False tells JobScheduler the job should not be rescheduled, whether or not
                    // the configuration changed.
                    jobFinished(parameters, false);
                }
            });

            // True tells JobScheduler the work continues after this method returns; jobFinished in
            // the listener releases the job.
            return true;
        } else {
            // No work was started, so the job is reported finished at once.
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // If the system stops the job early, false asks it not to retry.
        return false;
    }
}
