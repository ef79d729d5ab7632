package com.amazon.device.messaging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

/**
 * Stand-in for Amazon Device Messaging's client class ADM: the ADM SDK is not served by any
 * registry, so this build carries its own. It looks for an ADM runtime on the device (a service
 * answering ACTION_REGISTER); where there is none, as on a device or host without ADM, it reports
 * itself unsupported. The registration id is the last one the runtime delivered to
 * ADMMessageReceiver.
 */
public class ADM {
    static final String ACTION_REGISTER = "com.amazon.device.messaging.intent.REGISTER";
    private static final String PREFERENCES = "com.amazon.device.messaging.ADM";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    public boolean isSupported() {
        return findRuntime() != null;
    }

    public String getRegistrationId() {
        return preferences(context).getString(KEY_REGISTRATION_ID, null);
    }

    /** Asks the ADM runtime for a registration id; the answer arrives at ADMMessageReceiver. */
    public void startRegister() {
        ComponentName runtime = findRuntime();
        if (runtime == null) {
            throw new IllegalStateException("ADM is not supported on this device");
        }
        Intent intent = new Intent(ACTION_REGISTER)
                .setComponent(runtime)
                .putExtra("app", context.getPackageName());
        context.startService(intent);
    }

    private ComponentName findRuntime() {
        ResolveInfo info = context.getPackageManager().resolveService(new Intent(ACTION_REGISTER), 0);
        if (info == null || info.serviceInfo == null) {
            return null;
        }
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    /** Keeps the id from a registration broadcast, or forgets it when the app was unregistered. */
    static void storeRegistration(Context context, Intent intent) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (intent.hasExtra(ADMMessageReceiver.EXTRA_REGISTRATION_ID)) {
            editor.putString(KEY_REGISTRATION_ID, intent.getStringExtra(ADMMessageReceiver.EXTRA_REGISTRATION_ID));
        } else if (intent.hasExtra(ADMMessageReceiver.EXTRA_UNREGISTERED)) {
            editor.remove(KEY_REGISTRATION_ID);
        }
        editor.apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
