package com.amazon.device.messaging;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Stand-in for Amazon Device Messaging's ADMMessageReceiver (the ADM SDK is not served by any
 * registry). It takes the ADM runtime's broadcasts (REGISTRATION, RECEIVE) and hands each one to
 * the app's handler: as job work to the registered ADMMessageHandlerJobBase on API 26 and later,
 * else to the ADMMessageHandlerBase service.
 */
public class ADMMessageReceiver extends BroadcastReceiver {
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private final Class<? extends ADMMessageHandlerBase> handlerClass;
    private Class<? extends ADMMessageHandlerJobBase> jobHandlerClass;
    private int jobId;

    protected ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handlerClass) {
        this.handlerClass = handlerClass;
    }

    protected void registerJobServiceClass(Class<? extends ADMMessageHandlerJobBase> jobHandlerClass, int jobId) {
        this.jobHandlerClass = jobHandlerClass;
        this.jobId = jobId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            ADM.storeRegistration(context, intent);
        }
        Intent work = new Intent(intent);
        if (jobHandlerClass != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobInfo job = new JobInfo.Builder(jobId, new ComponentName(context, jobHandlerClass))
                    .setOverrideDeadline(0)
                    .build();
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.enqueue(job, new JobWorkItem(work.setComponent(null)));
        } else {
            context.startService(work.setClass(context, handlerClass));
        }
    }
}
