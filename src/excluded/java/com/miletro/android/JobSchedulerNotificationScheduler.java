/*
 * Schedules local notifications as JobScheduler jobs, to be run by JobSchedulerService. Each job
 * id is the notification id, and its extras carry the bundled notification fields. Every scheduled
 * id is also recorded in ScheduledNotificationsStore. Cancelling removes the job, the displayed
 * notification and that record, and cancelAllNotifications walks the recorded ids. Scheduling and
 * cancelling do nothing below Lollipop, where JobScheduler is unavailable.
 */
package com.miletro.android;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.miletro.android.compat.CompatBundle;

import java.util.Map;

public class JobSchedulerNotificationScheduler implements INotificationScheduler{

    /**
     * This is how many milliseconds the job may run past its requested delay before the deadline
     * forces it.
     */
    private static final long MaximumLag = 2000l;
    static final String TAG = "JobScheduler";

    private final Context context;

    public JobSchedulerNotificationScheduler(Context context) {
        this.context = context;
    }

    @Override
    public void cancelLocalNotification(int notificationId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(notificationId);

            ScheduledNotificationsStore.deleteStoredNotificationId(context, notificationId);
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
            Log.d(TAG, "Notification canceled id=" + notificationId);
        }
    }

    @Override
    public void cancelAllNotifications() {
        // The id array is a fresh array parsed from preferences, so deleting ids while looping
        // does not disturb the iteration.
        for (int notificationId : ScheduledNotificationsStore.getStoredScheduledNotificationIds(context)) {
            cancelLocalNotification(notificationId);
        }
    }

    @Override
    public void notificationShowed(int notificationId) {
        // The job has run, so its id is no longer pending.
        ScheduledNotificationsStore.deleteStoredNotificationId(context, notificationId);
    }

    @Override
    public void scheduleLocalNotification(
            final int seconds,
            final String channelId,
            final NotificationData notificationData,
            final boolean isPersistent) {
        final int notificationId = notificationData.getId();
        final String title = notificationData.getTitle();
        final String text = notificationData.getText();
        final Map<String, String> intentData = notificationData.getUserData();
        final String profileId = notificationData.getProfile();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ComponentName serviceName =
                    new ComponentName(context, JobSchedulerService.class);

            // Reusing the notification id as the job id means that scheduling the same id again
            // replaces the pending job.
            JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(notificationId, serviceName);

            CompatBundle bundle = NotificationUtils
                    .bundleNotificationData(intentData, channelId, title, text, profileId);

            // The cast comes before the multiplication to avoid int overflow; for example, 10
            // seconds gives a minimum latency of 10000 ms and a deadline of 12000 ms.
            long delay = ((long) seconds) * 1000;

            if (isPersistent) {
                // Persisted jobs survive a reboot through JobScheduler itself, so unlike the alarm
                // path no JSON payload is stored.
                jobInfoBuilder.setPersisted(true);
            }

            jobInfoBuilder.setMinimumLatency(delay);
            jobInfoBuilder.setOverrideDeadline(delay + MaximumLag);
            // JobInfo extras take a PersistableBundle.
            jobInfoBuilder.setExtras(bundle.getPersistableBundle());

            JobScheduler jobScheduler =
                    (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(jobInfoBuilder.build());

            ScheduledNotificationsStore.storeNotificationId(context, notificationId);
        }
    }

    @Override
    public boolean initialize() {
        return false;
    }
}
