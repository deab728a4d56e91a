/*
 * Stand-in for the native side of com.renvaren.tgv.lib.request.TGVRequest (see TGVEngine): the
 * application's answers are kept for TGVEngine.getAnswers; TGVEngine.raiseRequest raises a
 * request.
 */
package dk.melvania.stubs.natives.tgv;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.renvaren.tgv.lib.request.TGVRequest", isInAndroidSdk = false)
public class ShadowTGVRequest {

    @RealObject
    private Object realObject;

    private static void answer(String request, int handle, int result, Object response) {
        TGVEngine.answers.add(new TGVEngine.RequestAnswer(request, handle, result, response));
    }

    @Implementation
    protected void initRequest() {
        TGVEngine.request = realObject;
    }

    @Implementation
    protected void nativeNotifySearchNextPage(int handle, int result) {
        answer("SearchNextPage", handle, result, null);
    }

    @Implementation
    protected void nativeNotifyDocumentPassword(int handle, int result, String password) {
        answer("DocumentPassword", handle, result, password);
    }

    @Implementation
    protected void nativeNotifyTransition(int handle, int response) {
        answer("Transition", handle, response, null);
    }

    @Implementation
    protected void nativeNotifyString(int handle, int result, String response) {
        answer("String", handle, result, response);
    }

    @Implementation
    protected void nativeNotifyUploadDocument(int handle, int result, String fileNameNew) {
        answer("UploadDocument", handle, result, fileNameNew);
    }

    @Implementation
    protected void nativeNotifyPrintDocument(int handle, int result, String resultMessage) {
        answer("PrintDocument", handle, result, resultMessage);
    }

    @Implementation
    protected void nativeNotifyGetClipboard(int handle, int result, String response) {
        answer("GetClipboard", handle, result, response);
    }

    @Implementation
    protected void nativeNotifyGetSavePath(int handle, int result, String response) {
        answer("GetSavePath", handle, result, response);
    }

    @Implementation
    protected void nativeNotifyGetImage(int handle, int result, String response) {
        answer("GetImage", handle, result, response);
    }

    @Implementation
    protected void nativeNotifyBoxLogin(int handle, int result, String accessToken, String refreshToken) {
        answer("BoxLogin", handle, result, accessToken);
    }

    @Implementation
    protected void nativeNotifyGoogleDocsLogin(int handle, int result, String authcode) {
        answer("GoogleDocsLogin", handle, result, authcode);
    }

    @Implementation
    protected void nativeNotifyExcelCellEdit(int handle, int result, String resultString) {
        answer("ExcelCellEdit", handle, result, resultString);
    }

    @Implementation
    protected void nativeNotifySearchForPrinters(int handle, int result, Object printers) {
        answer("SearchForPrinters", handle, result, printers);
    }

    @Implementation
    protected void nativeNotifyMessageEdit(int handle, int result, String resultMessage) {
        answer("MessageEdit", handle, result, resultMessage);
    }
}
