/*
 * Stand-in for the native side of com.renvaren.tgv.lib.request.TGVRequest (see TGVEngine): the
 * engine asks the host through this object, and the host's answers reach the engine.
 */
package dk.melvania.stubs.natives.tgv;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "com.renvaren.tgv.lib.request.TGVRequest", isInAndroidSdk = false)
public class ShadowTGVRequest {

    @RealObject
    private Object realObject;

    @Implementation
    protected void initRequest() {
        TGVEngine.request = realObject;
    }

    @Implementation
    protected void nativeNotifyString(int handle, int result, String response) {
        TGVEngine.answered("string", handle, result, response);
    }

    @Implementation
    protected void nativeNotifyExcelCellEdit(int handle, int result, String resultString) {
        TGVEngine.answered("cell", handle, result, resultString);
    }

    @Implementation
    protected void nativeNotifyGetClipboard(int handle, int result, String response) {
        TGVEngine.answered("clipboard", handle, result, response);
    }

    @Implementation
    protected void nativeNotifyGetImage(int handle, int result, String response) {
        TGVEngine.answered("image", handle, result, response);
    }

    @Implementation
    protected void nativeNotifyMessageEdit(int handle, int result, String resultMessage) {
        TGVEngine.answered("message", handle, result, resultMessage);
    }

    @Implementation
    protected void nativeNotifyPrintDocument(int handle, int result, String resultMessage) {
        TGVEngine.answered("print", handle, result, resultMessage);
    }

    @Implementation
    protected void nativeNotifySearchForPrinters(int handle, int result, Object printers) {
        StringBuilder found = new StringBuilder();
        for (Object printer : printers == null ? new Object[0] : (Object[]) printers) {
            found.append(found.length() == 0 ? "" : ",").append((String) ReflectionHelpers.getField(printer, "identifier"));
        }
        TGVEngine.foundPrinters((Object[]) printers);
        TGVEngine.answered("printers", handle, result, printers == null ? null : found.toString());
    }
}
