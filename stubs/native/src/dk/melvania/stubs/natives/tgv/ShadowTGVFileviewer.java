/*
 * Stand-in for the native side of com.renvaren.tgv.lib.fileviewer.TGVFileviewer (see TGVEngine).
 */
package dk.melvania.stubs.natives.tgv;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.renvaren.tgv.lib.fileviewer.TGVFileviewer", isInAndroidSdk = false)
public class ShadowTGVFileviewer {

    /** TGVFileviewerPageTurn.FORWARD */
    private static final int FORWARD = 0;

    @Implementation
    protected int nativeTurnPage(int pageTurnInt) {
        return TGVEngine.gotoPage(TGVEngine.currentPage + (pageTurnInt == FORWARD ? 1 : -1));
    }

    @Implementation
    protected int nativeGotoPage(int pageNumber) {
        return TGVEngine.gotoPage(pageNumber);
    }
}
