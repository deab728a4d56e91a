/*
 * Stand-in for the native side of com.renvaren.tgv.lib.flow.TGVFlow (see TGVEngine).
 */
package dk.melvania.stubs.natives.tgv;

import static dk.melvania.stubs.natives.tgv.TGVEngine.i;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.renvaren.tgv.lib.flow.TGVFlow", isInAndroidSdk = false)
public class ShadowTGVFlow {

    @RealObject
    private Object realObject;

    private static int flowMode;

    static void resetFlowMode() {
        flowMode = 0;
    }

    @Implementation
    protected int nativeGetFlowMode() {
        TGVEngine.call(realObject, "fireFlowModeInfoEvent", i(TGVEngine.FLOW_RESULT_SUCCESS), i(flowMode));
        return 1;
    }

    /** Flow mode needs a document; without one the request fails. */
    @Implementation
    protected int nativeSetFlowMode(int modeInt) {
        if (TGVEngine.documentPath == null) {
            TGVEngine.call(realObject, "fireFlowModeInfoEvent", i(TGVEngine.FLOW_RESULT_FAILURE), i(flowMode));
        } else {
            flowMode = modeInt;
            TGVEngine.call(realObject, "fireFlowModeInfoEvent", i(TGVEngine.FLOW_RESULT_SUCCESS), i(flowMode));
        }
        return 1;
    }

    @Implementation
    protected int nativeSetTextSize(int textSize) {
        return 1;
    }
}
