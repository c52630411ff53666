package com.zenvebex.proximity.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.scheduler.alarm.ScheduledService;
import com.zenvebex.proximity.scheduler.job.ConfigurationJob;
import com.zenvebex.proximity.scheduler.job.DatabaseCleanupJob;
import com.zenvebex.proximity.scheduler.job.PlaceStatusJob;
import com.zenvebex.proximity.scheduler.job.TracesJob;
import com.zenvebex.proximity.scheduler.job.WifiScanJob;
import com.zenvebex.proximity.util.Logger;

import java.util.Calendar;
import java.util.Locale;

/**
 * Scheduler wrapper to call the Jobs and Alarms in order to handle several Android versions without
 * crashing for usage of the intended API on older ones.
 */
public class Scheduler {
    /**
     * Job IDs are this base plus a fixed offset: 1 configuration, 2 traces, 3 Wi-Fi scan, 4 place
     * status, 5 database cleanup. With the default base that gives 182734747 to 182734751.
     */
    private static int baseJobId = 182734746;

    // prevent instantiation
    private Scheduler() {
    }

    /**
     * Gets the base JobId used to schedule the jobs.
     *
     * @return the JobId
     */
    public static int getBaseJobId() {
        return baseJobId;
    }

    /**
     * Sets a base ID used to schedule the jobs.
     * <p>
     * The default value is 182734746, each <code>Job</code> has an offset relative to this id.
     * </p>
     *
     * @param newBaseJobId the new base ID for the jobs managed by the SDK
     */
    public static void setBaseJobId(int newBaseJobId) {
        // Change this before anything is scheduled. cancelJob looks jobs up by the current base,
        // so jobs scheduled under an earlier base are not cancelled and stay persisted.
        baseJobId = newBaseJobId;
    }


    /**
     * Schedules a job to check for configuration changes about the SDK.
     *
     * @param context the context of the caller component
     */
    public static void scheduleConfigurationUpdate(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 1,800,000 ms, so it runs every 30 minutes and only with a network.
            scheduleJob(context, ConfigurationJob.class, 1800000, 1, true);
        } else {
            // cancel if present
            cancelAlarm(context, "com.zenvebex.proximity.intent.action.CONFIGURATION_UPDATE");
            scheduleRepeatingAlarm(context, "com.zenvebex.proximity.intent.action.CONFIGURATION_UPDATE", AlarmManager.INTERVAL_HALF_HOUR);
        }
    }

    /**
     * Schedules a job to send traces related to the SDK.
     *
     * @param context the context of the caller component
     */
    public static void scheduleTraces(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 900,000 ms, so it runs every 15 minutes with a network. The alarm path
            // uses the configured interval instead.
            scheduleJob(context, TracesJob.class, 900000L, 2, true);
        } else {
            // The configured interval is in seconds, e.g. 900 becomes 900,000 ms.
            scheduleRepeatingAlarm(context, "com.zenvebex.proximity.intent.action.TRACES_SEND", Factory.getStorageManager(context).getConfigurations().getTracesSendInterval() * 1000L);
        }
    }

    /**
     * Cancels the jobs scheduled to send the traces.
     *
     * @param context the context of the caller component
     */
    public static void cancelTraces(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cancelJob(context, 2);
        } else {
            cancelAlarm(context, "com.zenvebex.proximity.intent.action.TRACES_SEND");
        }
    }

    /**
     * Schedules a job to scan for wireless networks nearby.
     *
     * @param context the context of the caller component
     */
    public static void scheduleWifiScan(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 1,200,000 ms, so it runs every 20 minutes on both paths with no
            // network required.
            scheduleJob(context, WifiScanJob.class, 1200000, 3, false);
        } else {
            scheduleRepeatingAlarm(context, "com.zenvebex.proximity.intent.action.WIFISCAN_START", 1200000);
        }
    }

    /**
     * Cancels the jobs scheduled to execute a scan for wireless networks.
     *
     * @param context the context of the caller component
     */
    public static void cancelWifiScan(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cancelJob(context, 3);
        } else {
            cancelAlarm(context, "com.zenvebex.proximity.intent.action.WIFISCAN_START");
        }
    }

    /**
     * Schedules a job to update the Place data and statuses periodically.
     *
     * @param context the context of the caller component
     */
    public static void schedulePlaceStatus(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The job runs every 15 minutes (900,000 ms), while the alarm path uses 600,000 ms,
            // every 10 minutes.
            scheduleJob(context, PlaceStatusJob.class, 900000L, 4, false);
        } else {
            scheduleRepeatingAlarm(context, "com.zenvebex.proximity.intent.action.PLACESTATUS_START", 600000);
        }
    }

    /**
     * Cancels the jobs scheduled to update the Place statuses.
     *
     * @param context the context of the caller component
     */
    public static void cancelPlaceStatus(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cancelJob(context, 4);
        } else {
            cancelAlarm(context, "com.zenvebex.proximity.intent.action.PLACESTATUS_START");
        }
    }

    /**
     * Schedules a job for recurrent cleaning of the database.
     *
     * @param context the context of the caller component
     */
    public static void scheduleDatabaseCleanup(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 3,600,000 ms, so it runs hourly on both paths.
            scheduleJob(context, DatabaseCleanupJob.class, 3600000L, 5, false);
        } else {
            scheduleRepeatingAlarm(context, "com.zenvebex.proximity.intent.action.DATABASE_CLEANUP_START", AlarmManager.INTERVAL_HOUR);
        }
    }

    /**
     * Cancels the jobs scheduled to cleanup the database.
     *
     * @param context the context of the caller component
     */
    public static void cancelDatabaseCleanup(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cancelJob(context, 5);
        } else {
            cancelAlarm(context, "com.zenvebex.proximity.intent.action.DATABASE_CLEANUP_START");
        }
    }

    /**
     * Schedules a job for internal service stop after a certain delay.
     * <p>
     * The method uses only the <code>AlarmManager</code> instance to execute the <code>ScheduledService</code> method.
     * </p>
     *
     * @param context the context of the caller component
     * @param delay the delay (in ms) after which the service should stop
     */
    public static void scheduleForcedForegroundStop(Context context, long delay) {
        // One-shot. A later call for this action replaces the pending alarm, since the
        // PendingIntent matches.
        scheduleAlarm(context, "com.zenvebex.proximity.intent.action.FORCED_FOREGROUND_STOP", delay);
    }

    /**
     * Schedule a service operation to be executed by an <code>AlarmManager</code> instance.
     *
     * @param context the context of the caller component
     * @param action  the String representing the service operation name
     * @param delay   the delay after which the operation should start
     */
    private static void scheduleAlarm(Context context, String action, long delay) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            Intent serviceIntent = new Intent(context, ScheduledService.class);
            serviceIntent.setAction(action);

            // All alarms share request code 0 and are told apart only by action. cancelAlarm must
            // rebuild the same class and action to match.
            PendingIntent pendingIntent = PendingIntent.getService(
                    context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT
            );

            // RTC does not wake the device, so the alarm fires at the next wake-up after this
            // wall-clock time. Changing the clock shifts it.
            alarmManager.set(
                    AlarmManager.RTC,
                    (Calendar.getInstance().getTimeInMillis() + delay),
                    pendingIntent
            );

            Logger.d(String.format(
                    Locale.getDefault(),
                    "Scheduling action %s after %d seconds",
                    action, delay / 1000
            ));
        }
    }

    /**
     * Schedule a repeating service operation to be executed by an <code>AlarmManager</code> instance.
     *
     * @param context the context of the caller component
     * @param action  the String representing the service operation name
     * @param delay   the delay between two service operation calls
     */
    private static void scheduleRepeatingAlarm(Context context, String action, long delay) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            Intent serviceIntent = new Intent(context, ScheduledService.class);
            serviceIntent.setAction(action);

            PendingIntent pendingIntent = PendingIntent.getService(
                    context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT
            );

            // First run is about 100 ms from now. Delivery is inexact, so the system may batch and
            // shift it.
            alarmManager.setInexactRepeating(
                    AlarmManager.RTC,
                    (Calendar.getInstance().getTimeInMillis() + 100),
                    delay,
                    pendingIntent
            );

            Logger.d(String.format(
                    Locale.getDefault(),
                    "Scheduling action %s every %d seconds",
                    action,
                    delay / 1000
            ));
        }
    }

    /**
     * Cancel an <code>AlarmManager</code> instance if existing.
     *
     * @param context the context of the caller component
     * @param action  the String representing the service operation name
     */
    private static void cancelAlarm(Context context, String action) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            Intent serviceIntent = new Intent(context, ScheduledService.class);
            serviceIntent.setAction(action);

            PendingIntent pendingIntent = PendingIntent.getService(
                    context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT
            );

            // This matches only an alarm set with an equal Intent, meaning the same component and
            // action.
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Schedule a repeating operation to be executed by a <code>JobScheduler</code> instance.
     *
     * @param context     the context of the caller component
     * @param jobClass    the JobSevice to schedule
     * @param delay       the delay between two method calls
     * @param jobOffset   the job ID offset, to be summed with the baseJobID 
     * @param needNetwork if true requires an active Internet connection 
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static void scheduleJob(Context context, Class jobClass, long delay, int jobOffset, boolean needNetwork) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        if (jobScheduler != null) {
            // cancel the old job if any, using the same ID
            jobScheduler.cancel(baseJobId + jobOffset);

            ComponentName componentName = new ComponentName(context, jobClass);
            JobInfo.Builder builder = new JobInfo.Builder((baseJobId + jobOffset), componentName);

            if (needNetwork) {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            }
            builder.setPeriodic(delay);
            // persist the job in the JobScheduler after a Reboot
            builder.setPersisted(true);

            // A persisted job requires the app to hold RECEIVE_BOOT_COMPLETED; without it
            // schedule() throws.
            jobScheduler.schedule(builder.build());

            // delay / 1000 is integer division, e.g. 900,000 ms logs as 900 seconds.
            Logger.d(String.format(
                    Locale.getDefault(),
                    "Scheduling job %d (%s) every %d seconds",
                    baseJobId + jobOffset,
                    componentName.toShortString(),
                    delay / 1000
            ));
        }
    }

    /**
     * Cancel a <code>JobScheduler</code> instance if existing.
     *
     * @param context   the context of the caller component
     * @param jobOffset the job ID offset, to be summed with the baseJobID
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static void cancelJob(Context context, int jobOffset) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        if (jobScheduler != null) {
            // Cancelling an ID that has no job does nothing.
            jobScheduler.cancel(baseJobId + jobOffset);
        }
    }
}
