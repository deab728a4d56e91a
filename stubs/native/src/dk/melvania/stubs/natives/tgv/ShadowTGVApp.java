/*
 * Stand-in for the native side of com.renvaren.tgv.lib.app.TGVApp (see TGVEngine).
 */
package dk.melvania.stubs.natives.tgv;

import static dk.melvania.stubs.natives.tgv.TGVEngine.i;
import static dk.melvania.stubs.natives.tgv.TGVEngine.s;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import android.graphics.Point;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Implements(className = "com.renvaren.tgv.lib.app.TGVApp", isInAndroidSdk = false)
public class ShadowTGVApp {

    @RealObject
    private Object realObject;

    private static boolean softKeyRepeats;
    private static boolean softKeyRelease;

    static void resetKeys() {
        softKeyRepeats = false;
        softKeyRelease = false;
        pointers.clear();
        pressed.clear();
    }

    @Implementation
    protected void initApp() {
        TGVEngine.app = realObject;
    }

    @Implementation
    protected int nativeSetHeapLimit(int limit) {
        return 1;
    }

    @Implementation
    protected int nativeSetExpandingHeap() {
        return 1;
    }

    @Implementation
    protected int nativeStart(String message, String fileUri) {
        return TGVEngine.start(fileUri);
    }

    @Implementation
    protected int nativeStartWithView(String message, String fileUri, int view) {
        return TGVEngine.start(fileUri);
    }

    /** Embedded applications are not supported by the stand-in. */
    @Implementation
    protected int nativeAddEmbedded(String message, String hints) {
        return 0;
    }

    @Implementation
    protected int nativeRemoveEmbedded(int appHandlePtr) {
        return 0;
    }

    @Implementation
    protected int nativeBringEmbeddedToFront(int appHandlePtr, int initFnPtr) {
        return 0;
    }

    @Implementation
    protected int nativeShutDown() {
        TGVEngine.shutDown();
        return 1;
    }

    @Implementation
    protected int nativeLoadUrlUserInput(String userInput, int loadFlag) {
        return TGVEngine.load(userInput);
    }

    @Implementation
    protected int nativeLoadDocument(String fileUri, int loadFlag) {
        return TGVEngine.load(fileUri);
    }

    @Implementation
    protected int nativeLoadDocumentWithView(String fileUri, int loadFlag, int flags) {
        return TGVEngine.load(fileUri);
    }

    @Implementation
    protected int nativeLoadDocumentFromMemory(byte[] dataPtr, long length, String mimeType, int loadFlag) {
        return TGVEngine.load(mimeType == null ? "memory" : "memory." + mimeType.substring(mimeType.indexOf('/') + 1));
    }

    @Implementation
    protected int nativeLoadDocumentUrl(String urlStr, int loadFlag) {
        return TGVEngine.load(urlStr);
    }

    @Implementation
    protected int nativeReloadDocument(int loadFlag) {
        return TGVEngine.documentPath == null ? 0 : TGVEngine.load(TGVEngine.documentPath);
    }

    @Implementation
    protected int nativeCloseDocument() {
        return TGVEngine.close();
    }

    /**
     * Saves a copy of the document into the application's local storage and reports it.
     */
    @Implementation
    protected int nativeSaveToTemporaryFile() {
        String document = TGVEngine.documentPath;
        if (document == null) {
            TGVEngine.call(realObject, "fireSaveToTempFileInfoEvent", i(TGVEngine.SAVE_TEMP_UNABLE_TO_START), s(null));
            return 1;
        }
        TGVEngine.call(realObject, "fireSaveToTempFileInfoEvent", i(TGVEngine.SAVE_TEMP_STARTED), s(null));
        String storage = ReflectionHelpers.callInstanceMethod(realObject, "getLocalAppStorage");
        File output = new File(storage, "temp-" + new File(document).getName());
        try {
            Files.copy(new File(document).toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
            TGVEngine.call(realObject, "fireSaveToTempFileInfoEvent", i(TGVEngine.SAVE_TEMP_ENDED_SUCCESS),
                    s(output.getAbsolutePath()));
        } catch (IOException | RuntimeException e) {
            TGVEngine.call(realObject, "fireSaveToTempFileInfoEvent", i(TGVEngine.SAVE_TEMP_ENDED_ERROR), s(null));
        }
        return 1;
    }

    @Implementation
    protected int nativeHidden() {
        return 1;
    }

    @Implementation
    protected int nativeExposed() {
        return 1;
    }

    @Implementation
    protected int nativeKeyPress(int linuxOutKeyCode, int modifiers) {
        if (!TGVEngine.running) {
            return 0;
        }
        pressed.add(linuxOutKeyCode);
        TGVEngine.key(linuxOutKeyCode);
        return 1;
    }

    /** Back, pressed and released, leaves the engine: it asks its host to shut down. */
    @Implementation
    protected int nativeKeyRelease(int linuxOutKeyCode) {
        if (!TGVEngine.running) {
            return 0;
        }
        if (pressed.remove(linuxOutKeyCode) && linuxOutKeyCode == TGVEngine.KEY_BACK) {
            TGVEngine.call(realObject, "fireRequestShutdownEvent", i(TGVEngine.SHUTDOWN_HOST_APPLICATION));
        }
        return 1;
    }

    @Implementation
    protected int nativeImeTextComposing(String charPressed) {
        return 1;
    }

    @Implementation
    protected int nativeImeTextCommitted(String charPressed) {
        return 1;
    }

    @Implementation
    protected int nativeKeyboardVisible(boolean isVisible, boolean isVisible2) {
        return 1;
    }

    @Implementation
    protected int nativePostMessage(int msgtype, byte[] buffer, int size) {
        return 1;
    }

    /** The keys pressed and not released yet */
    private static final Set<Integer> pressed = new HashSet<Integer>();

    /** Where each finger on the display is, by pointer number */
    private static final Map<Integer, Point> pointers = new HashMap<Integer, Point>();

    private static double spread() {
        Point[] points = pointers.values().toArray(new Point[0]);
        return Math.hypot(points[0].x - points[1].x, points[0].y - points[1].y);
    }

    @Implementation
    protected int nativePointerDown(int pointerNumber, long ts, int xCord, int yCord) {
        pointers.put(pointerNumber, new Point(xCord, yCord));
        return 1;
    }

    /** Two fingers zoom the view as their distance changes. */
    @Implementation
    protected int nativePointerMove(int pointerNumber, long ts, int xCord, int yCord) {
        if (pointers.size() == 2 && pointers.containsKey(pointerNumber)) {
            double before = spread();
            pointers.put(pointerNumber, new Point(xCord, yCord));
            if (before > 0) {
                ShadowTGVControl.pinch(spread() / before, TGVEngine.CONTROL_STATE_MOVE);
            }
        }
        return 1;
    }

    @Implementation
    protected int nativePointerUp(int pointerNumber, long ts, int xCord, int yCord) {
        pointers.remove(pointerNumber);
        return 1;
    }

    @Implementation
    protected boolean nativeGetSoftKeyRepeats() {
        return softKeyRepeats;
    }

    @Implementation
    protected void nativeSetSoftKeyRepeats(boolean enable) {
        softKeyRepeats = enable;
    }

    @Implementation
    protected boolean nativeGetSoftKeyRelease() {
        return softKeyRelease;
    }

    @Implementation
    protected void nativeSetSoftKeyRelease(boolean enable) {
        softKeyRelease = enable;
    }

    /** The stand-in knows a document by its file name only: that is its title. */
    @Implementation
    protected int nativeGetFileInfo() {
        if (TGVEngine.documentPath == null) {
            return 0;
        }
        TGVEngine.call(realObject, "fireFileInfoResultEvent", s(new File(TGVEngine.documentPath).getName()),
                s(null), s(null));
        return 1;
    }

    @Implementation
    protected int nativeStopDocument() {
        return 1;
    }

    @Implementation
    protected int nativeFitDocument(int fit) {
        return TGVEngine.documentPath == null ? 0 : 1;
    }
}
