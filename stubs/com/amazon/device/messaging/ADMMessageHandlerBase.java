package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

/**
 * Stand-in for Amazon Device Messaging's ADMMessageHandlerBase (the ADM SDK is not served by any
 * registry): the service that ADMMessageReceiver hands the runtime's broadcasts to; it calls the
 * matching handler method for each.
 */
public abstract class ADMMessageHandlerBase extends IntentService {

    protected ADMMessageHandlerBase(String name) {
        super(name);
    }

    public abstract void onMessage(Intent intent);

    public abstract void onRegistrationError(String errorId);

    public abstract void onRegistered(String registrationId);

    public abstract void onUnregistered(String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ADMMessageReceiver.ACTION_REGISTRATION.equals(intent.getAction())) {
            if (intent.hasExtra(ADMMessageReceiver.EXTRA_ERROR)) {
                onRegistrationError(intent.getStringExtra(ADMMessageReceiver.EXTRA_ERROR));
            } else if (intent.hasExtra(ADMMessageReceiver.EXTRA_UNREGISTERED)) {
                onUnregistered(intent.getStringExtra(ADMMessageReceiver.EXTRA_UNREGISTERED));
            } else if (intent.hasExtra(ADMMessageReceiver.EXTRA_REGISTRATION_ID)) {
                onRegistered(intent.getStringExtra(ADMMessageReceiver.EXTRA_REGISTRATION_ID));
            }
        } else if (ADMMessageReceiver.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(intent);
        }
    }
}
