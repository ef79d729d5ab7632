package com.amazon.device.messaging;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Amazon Device Messaging's ADMMessageHandlerJobBase (the ADM SDK is not served by
 * any registry): the job service that ADMMessageReceiver enqueues the runtime's broadcasts to on
 * API 26 and later; it calls the matching handler method for each work item.
 */
public abstract class ADMMessageHandlerJobBase extends JobService {

    public abstract void onMessage(Context context, Intent intent);

    public abstract void onRegistrationError(Context context, String errorId);

    public abstract void onRegistered(Context context, String registrationId);

    public abstract void onUnregistered(Context context, String registrationId);

    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(() -> {
            JobWorkItem item;
            while ((item = params.dequeueWork()) != null) {
                handle(item.getIntent());
                params.completeWork(item);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    private void handle(Intent intent) {
        Context context = getApplicationContext();
        if (ADMMessageReceiver.ACTION_REGISTRATION.equals(intent.getAction())) {
            if (intent.hasExtra(ADMMessageReceiver.EXTRA_ERROR)) {
                onRegistrationError(context, intent.getStringExtra(ADMMessageReceiver.EXTRA_ERROR));
            } else if (intent.hasExtra(ADMMessageReceiver.EXTRA_UNREGISTERED)) {
                onUnregistered(context, intent.getStringExtra(ADMMessageReceiver.EXTRA_UNREGISTERED));
            } else if (intent.hasExtra(ADMMessageReceiver.EXTRA_REGISTRATION_ID)) {
                onRegistered(context, intent.getStringExtra(ADMMessageReceiver.EXTRA_REGISTRATION_ID));
            }
        } else if (ADMMessageReceiver.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }
}
