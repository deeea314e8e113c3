/*
 * Sends formatted log text to the Android system log under one fixed tag, choosing the Log method
 * by level; each createLogger call returns a new instance named after the given class.
 */
package com.fenbetia;

import android.util.Log;

/**
 * Logger that writes to the Android system log.
 */
final class AndroidLogger extends SkyhookLogger {

    public AndroidLogger(Class<?> clazz) {
        super(clazz);
    }

    protected SkyhookLogger createLogger(Class<?> clazz) {
        return new AndroidLogger(clazz);
    }

    protected void write(final Level level, final String msg) {
        // NONE has no case, so a message at that level writes nothing.
        switch (level) {
        case TRACE:
            Log.v("com.fenbetia.xps", msg); 
            break;
            
        case DEBUG:
            Log.d("com.fenbetia.xps", msg);
            break;
            
        case INFO:
            Log.i("com.fenbetia.xps", msg);
            break;
            
        case WARN:
            Log.w("com.fenbetia.xps", msg);
            break;
            
        case ERROR:
            Log.e("com.fenbetia.xps", msg);
            break;
        }
    }
}
