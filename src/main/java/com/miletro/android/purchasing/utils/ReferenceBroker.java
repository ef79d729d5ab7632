/*
 * Keeps one shared registry mapping each object's exact runtime class to a weak reference, so code
 * can fetch the last instance put for a class without keeping it alive.
 */
package com.miletro.android.purchasing.utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ReferenceBroker {

    private static ReferenceBroker _instance = null;
    private final Map<Class, Object> _objectMap = new HashMap<>();

    private ReferenceBroker(){

    }

    public static ReferenceBroker getInstance(){
        if( _instance == null ) _instance = new ReferenceBroker();
        return _instance;
    }

    public <T> void put(T object  ){
        WeakReference<T> ref = new WeakReference<>(object);
        _objectMap.put( object.getClass(), ref);
    }

    public <T> T get( Class<T> clazz ){
        WeakReference ref = (WeakReference) _objectMap.get(clazz);
        if( ref == null )
            return null;
        // Gives null once the object has been garbage-collected; the stale entry stays until
        // remove is called.
        return (T) ref.get();
    }

    public void remove( Class clazz ){
        _objectMap.remove(clazz);
    }
}
