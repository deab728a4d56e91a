package com.renvaren.tgv.lib;

import android.app.Activity;

import java.io.File;

/**
 * Loads the native TGV library and activates its core for an activity. Create it before any
 * other TGV object.
 */
public final class TGVCore {

    private static final String debugTag = "TGVCore";

    /** Name of the native library, as given to System.loadLibrary. */
    private static final String LIBRARY = "tgvcore";

    /**
     * Loads the library from the application's own native library directory.
     *
     * @param activity The activity the core works for.
     */
    public TGVCore(Activity activity) {
        this(activity, null);
    }

    /**
     * Loads the library from the given directory, or from the application's own native library
     * directory when it is null.
     *
     * @param activity The activity the core works for.
     * @param libraryPath Directory holding the library, or null.
     */
    public TGVCore(Activity activity, String libraryPath) {
        if (libraryPath == null) {
            System.loadLibrary(LIBRARY);
        } else {
            System.load(new File(libraryPath, System.mapLibraryName(LIBRARY)).getAbsolutePath());
        }
        TGVLog.d(debugTag, "library loaded for " + activity.getClass().getName());
        initCore(activity.getApplicationInfo().dataDir);
    }

    /**
     * @return True if the core renders with OpenGL ES, so an OpenGL display can be used.
     */
    public boolean useOpenGL() {
        return nativeUseOpenGL();
    }

    private native void initCore(String dataDirectory);

    private native boolean nativeUseOpenGL();
}
