/*
 * Job that sends collected traces and holds the job open until the traces manager's completion
 * listener fires.
 */
package com.zenvebex.proximity.scheduler.job;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.manager.TracesManager;
import com.zenvebex.proximity.util.Logger;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TracesJob extends JobService {
    public TracesJob() {
    }

    @Override
    public boolean onStartJob(final JobParameters parameters) {
        if (ProximitySDK.isInitialized()) {
            Logger.v("TracesJob is started");
            Factory.getTracesManager(this).send(new TracesManager.SendCompletionListener() {
                @Override
                public void onComplete(boolean success) {
                    Logger.v("TracesJob has finished");
                    jobFinished(parameters, false);
                }
            });

            // True keeps the job running until jobFinished is called in the listener above.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
