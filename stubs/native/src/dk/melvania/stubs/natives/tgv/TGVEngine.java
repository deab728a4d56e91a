/*
 * Stand-in for the TGV document engine (the native library libtgvcore.so behind
 * com.renvaren.tgv). The Shadow* classes of this package replace the native methods of the
 * com.renvaren.tgv classes under Robolectric (registered in src/test/resources/robolectric.properties);
 * this class holds the engine state they share and calls back into the Java side the way the
 * library does: from "its own thread", here by posting to the main looper, never from inside
 * an init* call.
 *
 * It is a plain stand-in, not a renderer: a document is read as text (a secure file through the
 * host's file system, TGVFile, as the library does), its pages are the parts between form feeds,
 * the display and printed pages are white, and the engine's own UI is absent: what a user picks
 * there (print, search for printers, send, help, edit a cell, paste, insert an image) a test
 * picks with the public methods below, and the engine asks the host through TGVRequest. Keys do
 * what the library does with them: page up and down turn the page, search asks for the text and
 * goes to its page, save writes the document into the user's documents folder; two fingers
 * moving apart zoom. Commands answer 1 (queued) and report their results through the same
 * callbacks the library uses.
 * TGVTrial (the trial check) is not shadowed: its native trialLength() keeps the instrumented
 * default of 0 days.
 *
 * The shadows name their targets by class name and call the package-private JNI callbacks by
 * reflection, so this folder compiles without the app classes.
 */
package dk.melvania.stubs.natives.tgv;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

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
    static final int CONTROL_STATE_MOVE = 1;
    static final int CONTROL_STATE_END = 2;
    static final int VIEW_STATE_SUCCESS = 0;
    static final int ROTATION_0 = 0;
    static final int FLOW_RESULT_FAILURE = 0;
    static final int FLOW_RESULT_SUCCESS = 1;
    static final int KEY_BACK = 0xE000;
    static final int KEY_PAGEUP = 0xE009;
    static final int KEY_PAGEDOWN = 0xE00A;
    static final int COMMAND_SEARCH = 0xE109;
    static final int COMMAND_SAVE = 0xE10A;
    static final int IMAGE_CAMERA = 0;
    static final int IMAGE_GALLERY = 1;
    static final int CELL_TEXT = 0;
    static final int REQUEST_ACCEPTED = 0;
    /** SecureFileStore's open mode for writing: create, truncate, read and write */
    static final int OPEN_WRITE = 578;
    static final String USER_GUIDE = "https://docs.renvaren.com/docs/user-guide/";

    /** Page size reported for printing, in whole inches (A4 and Letter both fit 8 by 11). */
    static final int[] PAGE_SIZE_INCHES = { 8, 11 };

    // Java objects the library talks to, recorded by the shadows' init* methods
    static Object app;
    static Object config;
    static Object display;
    static Object control;
    static Object request;
    static Object file;

    /** What the host configured (TGVConfig), by key */
    static final Map<String, Object> settings = new HashMap<String, Object>();
    /** The host's answers to the engine's requests, as "kind result response", in order */
    public static final List<String> answers = new CopyOnWriteArrayList<String>();
    private static int handles;
    private static int searchHandle;
    /** The printers of the last search's answer (PrintInterface.PrinterInfo) */
    private static Object[] printers;

    static boolean running;
    static String documentPath;
    static int pageCount;
    static int currentPage;
    static String text;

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
        text = null;
        settings.clear();
        answers.clear();
        searchHandle = 0;
        printers = null;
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

    /** Loads a document: it is reported loaded with its pages, on screen, in the document view. */
    static int load(String file) {
        if (!running) {
            return 0;
        }
        documentPath = file;
        text = read(file);
        pageCount = text.split("\f", -1).length;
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

    /** A secure file is read through the host's TGVFile, another one directly; "" when unreadable. */
    private static String read(String path) {
        try {
            if (file != null && (Boolean) ReflectionHelpers.callInstanceMethod(file, "fileIsSecure", s(path))) {
                Object stream = ReflectionHelpers.callInstanceMethod(file, "fileOpen", s(path), i(0));
                if (stream == null) {
                    return "";
                }
                ClassParameter<?> from = ClassParameter.from(stream.getClass(), stream);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = (Integer) ReflectionHelpers.callInstanceMethod(file, "fileRead", from,
                        ClassParameter.from(byte[].class, buffer), i(buffer.length))) > 0) {
                    out.write(buffer, 0, count);
                }
                ReflectionHelpers.callInstanceMethod(file, "fileClose", from);
                return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
            }
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    private static boolean enabled(String key) {
        return Integer.valueOf(1).equals(settings.get(key));
    }

    /** Key commands of the library: turn the page, search, save. */
    static void key(int code) {
        if (code == KEY_PAGEDOWN || code == KEY_PAGEUP) {
            gotoPage(currentPage + (code == KEY_PAGEDOWN ? 1 : -1));
        } else if (code == COMMAND_SEARCH && documentPath != null) {
            searchHandle = ++handles;
            call(request, "fireRequestString", i(searchHandle), s(""), s("Search"), i(0), b(false), b(false));
        } else if (code == COMMAND_SAVE && documentPath != null && enabled("RenvarenConfig_allowSave")) {
            save();
        }
    }

    /** Writes the document through the host's file system into the user's documents folder. */
    private static void save() {
        String path = settings.get("Renvaren_userDocumentsFolder") + "/" + new File(documentPath).getName();
        Object stream = ReflectionHelpers.callInstanceMethod(file, "fileOpen", s(path), i(OPEN_WRITE));
        if (stream == null) {
            return;
        }
        ClassParameter<?> to = ClassParameter.from(stream.getClass(), stream);
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        ReflectionHelpers.callInstanceMethod(file, "fileWrite", to, ClassParameter.from(byte[].class, bytes), i(bytes.length));
        ReflectionHelpers.callInstanceMethod(file, "fileClose", to);
    }

    /** The host answered a request (ShadowTGVRequest): the engine does what the answer asks. */
    static void answered(String kind, int handle, int result, String response) {
        answers.add(kind + " " + result + " " + response);
        if (result != REQUEST_ACCEPTED || response == null) {
            return;
        }
        if (handle == searchHandle) {
            String[] pages = text.split("\f", -1);
            for (int page = 0; page < pages.length; page++) {
                if (pages[page].toLowerCase().contains(response.toLowerCase())) {
                    gotoPage(page + 1);
                    return;
                }
            }
        } else if (kind.equals("cell") || kind.equals("clipboard")) {
            text = text + response;
        }
    }

    static void foundPrinters(Object[] found) {
        printers = found;
    }

    /** The page shown */
    public static int page() {
        return currentPage;
    }

    // ---- what a user picks in the engine's own UI ----

    /** Print: all pages, in copies, on the first printer of the last search, at 300 dpi. */
    public static boolean print(int copies) {
        if (documentPath == null || printers == null || !enabled("RenvarenConfig_printingSupported")) {
            return false;
        }
        Object printer = printers[0];
        boolean colour = ReflectionHelpers.getField(printer, "colour");
        int emulation = ReflectionHelpers.getField(printer, "emulation");
        int options = copies | (colour ? 0x100 : 0) | emulation << 9 | (300 / 50) << 23;
        call(request, "fireRequestPrintDocument", i(++handles), ClassParameter.from(int[].class, null), i(options),
                s((String) ReflectionHelpers.getField(printer, "identifier")), b(true), i(0), i(0));
        return true;
    }

    /** Search for printers at an address. */
    public static void searchPrinters(String address) {
        call(request, "fireRequestSearchForPrinters", i(++handles), s(address));
    }

    /** Send the document by mail, as a mailto text with the document as attachment. */
    public static boolean email(String to, String subject) {
        if (documentPath == null || !enabled("RenvarenConfig_emailSupported")) {
            return false;
        }
        String mailto = "mailto:" + Uri.encode(to) + "?subject=" + Uri.encode(subject) + "&attachment=" + Uri.encode(documentPath);
        call(request, "fireRequestMessageEdit", i(++handles), i(0), s(mailto), s(subject), s(null), s(null), s(null),
                s(null), ClassParameter.from(String[].class, null), ClassParameter.from(String[].class, null));
        return true;
    }

    /** Open the user guide, a web page. */
    public static void help() {
        call(app, "fireStartActivityWithIntent", s(Intent.ACTION_VIEW), b(false), s(USER_GUIDE));
    }

    /** Edit the text of a cell; the value entered is added to the document. */
    public static void editCell(String value) {
        call(request, "fireRequestExcelCellEdit", i(++handles), s(value), s("A1"), i(0), b(false), i(CELL_TEXT),
                ClassParameter.from(Object[].class, null));
    }

    /** Paste: the clipboard's text is added to the document. */
    public static void paste() {
        call(request, "fireRequestGetClipboard", i(++handles));
    }

    /** Insert an image from the camera or the gallery. */
    public static void insertImage(boolean camera) {
        call(request, "fireRequestGetImage", i(++handles), i(camera ? IMAGE_CAMERA : IMAGE_GALLERY));
    }

    static void shutDown() {
        running = false;
        documentPath = null;
        pageCount = 0;
        currentPage = 0;
    }
}
