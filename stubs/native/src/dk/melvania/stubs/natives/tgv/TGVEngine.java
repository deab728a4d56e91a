/*
 * Stand-in for the TGV document engine (the native library libtgvcore.so behind
 * com.renvaren.tgv). The Shadow* classes of this package replace the native methods of the
 * com.renvaren.tgv classes under Robolectric (registered in src/test/resources/robolectric.properties);
 * this class holds the engine state they share and calls back into the Java side the way the
 * library does: from "its own thread", here by posting to the main looper, never from inside
 * an init* call.
 *
 * It is a plain stand-in, not a renderer: a loaded document is laid out as one blank page,
 * the display and printed pages are white, and the engine's own UI is absent. Commands answer
 * 1 (queued) and report their results through the same callbacks the library uses.
 * TGVTrial (the trial check) is not shadowed: its native trialLength() keeps the instrumented
 * default of 0 days.
 *
 * The shadows name their targets by class name and call the package-private JNI callbacks by
 * reflection, so this folder compiles without the app classes.
 */
package dk.melvania.stubs.natives.tgv;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

public final class TGVEngine {

    // Codes of the com.renvaren.tgv enums the engine reports (their toInt()/getValue() values)
    static final int LOADED_STATUS_FULLY_LOADED = 0;
    static final int CHARSET_UNKNOWN = 0;
    static final int LOADED_FLAGS_NONE = 0;
    static final int SHUTDOWN_HOST_APPLICATION = 1;
    static final int UE2_VIEW_HOME = 0;
    static final int UE2_VIEW_DOCUMENT = 1;
    static final int SAVE_TEMP_STARTED = 0;
    static final int SAVE_TEMP_ENDED_SUCCESS = 1;
    static final int SAVE_TEMP_ENDED_ERROR = 2;
    static final int SAVE_TEMP_UNABLE_TO_START = 3;
    static final int CONTROL_STATE_END = 2;
    static final int VIEW_STATE_SUCCESS = 0;
    static final int ROTATION_0 = 0;
    static final int FLOW_RESULT_FAILURE = 0;
    static final int FLOW_RESULT_SUCCESS = 1;
    static final int KEY_BACK = 0xE000;

    /** Pages of every document the stand-in loads. */
    static final int PAGES_PER_DOCUMENT = 1;

    /** Page size reported for printing, in whole inches (A4 and Letter both fit 8 by 11). */
    static final int[] PAGE_SIZE_INCHES = { 8, 11 };

    // Java objects the library talks to, recorded by the shadows' init* methods
    static Object app;
    static Object config;
    static Object display;

    static boolean running;
    static String documentPath;
    static int pageCount;
    static int currentPage;

    /**
     * Clears the engine state. Robolectric keeps static state between tests of one sandbox, so
     * tests call this in @Before. The Java objects stay known: the TGV singletons live as long as
     * the sandbox and are initialised only once.
     */
    public static synchronized void reset() {
        running = false;
        documentPath = null;
        pageCount = 0;
        currentPage = 0;
        ShadowTGVApp.resetKeys();
        ShadowTGVFlow.resetFlowMode();
        ShadowTGVControl.resetView();
        ShadowTGVPrint.resetJob();
    }

    // ---- engine behaviour used by the shadows ----

    /** Posts a JNI callback on the given Java object to the main looper. */
    static void call(final Object target, final String method, final ClassParameter<?>... args) {
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ReflectionHelpers.callInstanceMethod(target, method, args);
            }
        });
    }

    static ClassParameter<Integer> i(int value) {
        return ClassParameter.from(int.class, value);
    }

    static ClassParameter<Boolean> b(boolean value) {
        return ClassParameter.from(boolean.class, value);
    }

    static ClassParameter<String> s(String value) {
        return ClassParameter.from(String.class, value);
    }

    /**
     * Starts the application: the configuration is asked for, initialisation completes, then the
     * document (if any) is loaded or the home view is shown.
     */
    static int start(String file) {
        running = true;
        call(config, "fireConfigReadyEvent");
        call(app, "fireInitCompleteEvent", i(1), i(1));
        call(app, "fireSplashScreenDoneEvent");
        if (file != null) {
            return load(file);
        }
        call(app, "fireUe2FileviewerViewChangedEvent", i(UE2_VIEW_HOME));
        return 1;
    }

    /** Loads a document: it is reported loaded with one page, on screen, in the document view. */
    static int load(String file) {
        if (!running) {
            return 0;
        }
        documentPath = file;
        pageCount = PAGES_PER_DOCUMENT;
        currentPage = 1;
        call(app, "fireDocumentLoadedEvent", i(LOADED_STATUS_FULLY_LOADED), i(pageCount),
                b(false), b(false), b(false), i(0), i(CHARSET_UNKNOWN), i(LOADED_FLAGS_NONE));
        call(app, "firePagesChangedCallback", i(currentPage), i(pageCount));
        call(app, "fireTitleInfoEvent", s(new File(file).getName()));
        call(app, "fireDocumentOnScreenEvent", s(file));
        call(app, "fireUe2FileviewerViewChangedEvent", i(UE2_VIEW_DOCUMENT));
        return 1;
    }

    static int close() {
        if (documentPath == null) {
            return 0;
        }
        documentPath = null;
        pageCount = 0;
        currentPage = 0;
        call(app, "fireDocumentClosedEvent");
        return 1;
    }

    static int gotoPage(int page) {
        if (documentPath == null || page < 1 || page > pageCount) {
            return 0;
        }
        currentPage = page;
        call(app, "firePagesChangedCallback", i(currentPage), i(pageCount));
        return 1;
    }

    static void shutDown() {
        running = false;
        documentPath = null;
        pageCount = 0;
        currentPage = 0;
    }
}
