/*
 * Schedules and cancels two JobScheduler jobs, each under its own fixed job id: a periodic
 * auto-sync job that needs a network and a one-shot end-of-showing reminder. Each method looks up
 * the scheduler service itself and returns after an error log if the service is missing. Any
 * exception is caught and logged at debug level, never rethrown, so callers get no failure signal.
 * Each schedule method cancels the old job with its id before scheduling the new one.
 */
package com.brivono.fs.ekey.framework.device;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import androidx.annotation.NonNull;

import uu.toolbox.core.UUDate;
import uu.toolbox.logging.UULog;

/**
 * Handles scheduling and de-scheduling of various delayed operations such as automatic sync, end of display reminder, etc.
 */
public class EKAlarmManager {

    /**
     * The two ids differ, so cancelling or replacing one job never touches the other.
     */
    public static final int AUTO_SYNC_JOB_ID = 10001;
    public static final int EOS_REMINDER_JOB_ID = 10000;

    /**
     * Shared by both cancel methods; cancelling an id with no pending job only drops nothing.
     */
    private static void cancelJob(@NonNull Context context, int jobId) {
        try {
            JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) {
                UULog.error(EKAlarmManager.class, "cancelJob", "Unable to get job scheduler service!");
                return;
            }

            js.cancel(jobId);
        } catch (Exception ignored) {
            UULog.debug(EKAlarmManager.class, "cancelJob", ignored);
        }
    }

    public static void cancelAutosync(Context ctx) {
        cancelJob(ctx, AUTO_SYNC_JOB_ID);
    }

    public static void cancelEndOfShowingReminder(Context ctx) {
        cancelJob(ctx, EOS_REMINDER_JOB_ID);
    }

    /**
     * delay is passed to setPeriodic, so it is the repeat interval of the job, not a wait before a
     * single run.
     */
    public static void scheduleAutoSync(Context ctx, @NonNull Class jobSvcClass, long delay) {
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) {
                UULog.error(EKAlarmManager.class, "scheduleAutoSync", "Unable to get job scheduler service!");
                return;
            }

            JobInfo.Builder builder = new JobInfo.Builder(AUTO_SYNC_JOB_ID, new ComponentName(ctx, jobSvcClass));
            builder.setPeriodic(delay);
            // A persisted job is kept by JobScheduler across a device reboot.
            builder.setPersisted(true);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

            JobInfo info = builder.build();
            // Cancelling under the same id first means the new job replaces any pending auto-sync
            // job rather than running beside it.
            js.cancel(info.getId());
            // rv is JobScheduler.RESULT_SUCCESS or RESULT_FAILURE; it is only logged, never
            // returned.
            int rv = js.schedule(info);

            UULog.debug(EKAlarmManager.class, "scheduleAutoSync", "schedule returned: " + rv);
        } catch (Exception ignored) {
            UULog.debug(EKAlarmManager.class, "scheduleAutoSync", ignored);
        }
    }

    public static void scheduleEndOfShowingReminder(@NonNull Context ctx, long delay, @NonNull Class jobSvcClass) {
        try {
            // when is built only for the log line below and does not affect scheduling.
            String when = UUDate.formatRfc3999JavaDate(System.currentTimeMillis() + delay);
            UULog.debug(EKAlarmManager.class, "scheduleEndOfShowingReminder", "Scheduling end of showing reminder to trigger " + delay + " millis from now, at: " + when);

            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) {
                UULog.error(EKAlarmManager.class, "scheduleEndOfShowingReminder", "Unable to get job scheduler service!");
                return;
            }

            JobInfo.Builder builder = new JobInfo.Builder(EOS_REMINDER_JOB_ID, new ComponentName(ctx, jobSvcClass));
            // Together with the deadline below, this sets a two-second window: for delay 60000 the
            // job may run from 60000 to 62000 ms after scheduling.
            builder.setMinimumLatency(delay);
            builder.setOverrideDeadline(delay + 2000);

            JobInfo info = builder.build();
            js.cancel(info.getId());
            int rv = js.schedule(info);

            UULog.debug(EKAlarmManager.class, "scheduleEndOfShowingReminder", "schedule returned: " + rv);
        } catch (Exception ignored) {
            UULog.debug(EKAlarmManager.class, "scheduleEndOfShowingReminder", ignored);
        }
    }

}
