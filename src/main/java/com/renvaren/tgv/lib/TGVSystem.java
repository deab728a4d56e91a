package com.renvaren.tgv.lib;

import android.content.Context;

/**
 * Makes the system services of the device available to the native library.
 */
public final class TGVSystem {

    /**
     * @param context Context of the application whose services the library uses.
     */
    public TGVSystem(Context context) {
        initSystem(context.getPackageName());
    }

    private native void initSystem(String packageName);
}
