/*
 * Stand-in for the native side of com.renvaren.tgv.lib.control.TGVControl (see TGVEngine): the
 * view keeps a pan position and a zoom (65536 = 100%) and reports them as the library does.
 */
package dk.melvania.stubs.natives.tgv;

import static dk.melvania.stubs.natives.tgv.TGVEngine.b;
import static dk.melvania.stubs.natives.tgv.TGVEngine.i;
import static dk.melvania.stubs.natives.tgv.TGVEngine.s;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.renvaren.tgv.lib.control.TGVControl", isInAndroidSdk = false)
public class ShadowTGVControl {

    private static final long DEFAULT_ZOOM = 65536;

    // TGVControlPosition codes
    private static final int POSITION_TOP = 0;
    private static final int POSITION_BOTTOM = 1;

    @RealObject
    private Object realObject;

    static long zoom = DEFAULT_ZOOM;
    private static long panX;
    private static long panY;

    static void resetView() {
        zoom = DEFAULT_ZOOM;
        panX = 0;
        panY = 0;
    }

    private static ClassParameter<Long> l(long value) {
        return ClassParameter.from(long.class, value);
    }

    private void reportPan(int state) {
        TGVEngine.call(realObject, "firePanEvent", l(panX), l(panY), i(0), i(TGVEngine.currentPage),
                i((int) panX), i((int) panY), i(state));
    }

    private void reportZoom(long x, long y, int state) {
        TGVEngine.call(realObject, "fireZoomEvent", l(x), l(y), l(zoom), i(state));
    }

    @Implementation
    protected void initControl() {
        TGVEngine.control = realObject;
    }

    /** A pinch (ShadowTGVApp) zooms the view by the ratio of the fingers' distances. */
    static void pinch(double ratio, int state) {
        zoom = Math.round(zoom * ratio);
        TGVEngine.call(TGVEngine.control, "fireZoomEvent", l(0), l(0), l(zoom), i(state));
    }

    @Implementation
    protected int nativeGetPan() {
        reportPan(TGVEngine.CONTROL_STATE_END);
        return 1;
    }

    @Implementation
    protected int nativeSetPan(int x, int y) {
        panX = Math.max(x, 0);
        panY = Math.max(y, 0);
        reportPan(TGVEngine.CONTROL_STATE_END);
        return 1;
    }

    @Implementation
    protected int nativePan(int tx, int ty, int tgvstate) {
        panX = Math.max(panX + tx, 0);
        panY = Math.max(panY + ty, 0);
        reportPan(tgvstate);
        return 1;
    }

    /** The blank page has no extent, so bottom and right are the same place as top and left. */
    @Implementation
    protected int nativePanPosition(int panState) {
        if (panState == POSITION_TOP || panState == POSITION_BOTTOM) {
            panY = 0;
        } else {
            panX = 0;
        }
        reportPan(TGVEngine.CONTROL_STATE_END);
        return 1;
    }

    @Implementation
    protected int nativeGetZoom() {
        reportZoom(0, 0, TGVEngine.CONTROL_STATE_END);
        return 1;
    }

    @Implementation
    protected int nativeSetZoom(long x, long y, long newZoom) {
        zoom = newZoom;
        reportZoom(x, y, TGVEngine.CONTROL_STATE_END);
        return 1;
    }

    @Implementation
    protected int nativeZoom(long x, long y, int action, long difference) {
        zoom = zoom + difference;
        reportZoom(x, y, action);
        return 1;
    }

    /** Reports one view state: the document, without flow mode, at the current position. */
    @Implementation
    protected int nativeGetViewState() {
        if (TGVEngine.documentPath == null) {
            return 0;
        }
        TGVEngine.call(realObject, "fireViewStateInfoEventBegin", i(TGVEngine.VIEW_STATE_SUCCESS),
                i(TGVEngine.ROTATION_0), b(false));
        TGVEngine.call(realObject, "fireViewStateInfoEventOne", s(TGVEngine.documentPath), i(0), i((int) zoom),
                i(TGVEngine.currentPage), i((int) panX), i((int) panY), i(0));
        TGVEngine.call(realObject, "fireViewStateInfoEventEnd");
        return 1;
    }

    @Implementation
    protected long nativeSetViewStateBegin(int length, int rotation, boolean isFullScreen) {
        return 1;
    }

    /** The first view state is the one shown. */
    @Implementation
    protected int nativeSetViewStateOne(long tgvHandle, int index, String url, int flowModeValue,
            int zoomValue, int pageNumber, int xScroll, int yScroll, int layoutWidth) {
        if (index == 0) {
            zoom = zoomValue;
            panX = xScroll;
            panY = yScroll;
        }
        return 1;
    }

    @Implementation
    protected int nativeSetViewStateCall(long tgvHandle) {
        TGVEngine.call(realObject, "fireViewStateResultEvent", i(TGVEngine.VIEW_STATE_SUCCESS));
        return 1;
    }
}
