/*
 * Stand-in for the native side of com.renvaren.tgv.lib.TGVCore (see TGVEngine): the core renders
 * in software, never with OpenGL ES, so TGVBase uses the software TGVDisplay and does not probe
 * the GPU (Robolectric has no EGL driver).
 */
package dk.melvania.stubs.natives.tgv;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.renvaren.tgv.lib.TGVCore", isInAndroidSdk = false)
public class ShadowTGVCore {

    @Implementation
    protected boolean nativeUseOpenGL() {
        return false;
    }
}
