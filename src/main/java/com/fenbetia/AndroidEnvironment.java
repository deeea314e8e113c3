package com.fenbetia;

import android.content.Context;

/**
 * The Environment of the Android platform: carries the Context the adapters and providers use.
 */
public class AndroidEnvironment implements Environment
{
    private final Context context;

    public AndroidEnvironment(final Context context)
    {
        this.context = context;
    }

    public Context getContext()
    {
        return context;
    }
}
