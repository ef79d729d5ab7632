package com.miletro.android.purchasing.utils;

import android.content.Context;
import android.content.Intent;

/**
 * It's just a glorified way of doing 'new Intent(....)'

 */
public class IntentFactory {

    /**
     * Instance method rather than static, so callers can substitute another factory; each call
     * returns a fresh explicit Intent.
     */
    public Intent create( Context context, Class<?> cls){
        return new Intent(context, cls);
    }
}
