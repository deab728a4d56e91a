/*
 * Stand-in for the native side of com.renvaren.tgv.lib.TGVDisplay (see TGVEngine): the engine
 * keeps the software display to draw into. TGVDisplay is a View, so its shadow extends
 * Robolectric's ShadowView.
 */
package dk.melvania.stubs.natives.tgv;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

@Implements(className = "com.renvaren.tgv.lib.TGVDisplay", isInAndroidSdk = false)
public class ShadowTGVDisplay extends ShadowView {

    @RealObject
    private Object realDisplay;

    @Implementation
    protected void initDisplay() {
        TGVEngine.display = realDisplay;
    }
}
