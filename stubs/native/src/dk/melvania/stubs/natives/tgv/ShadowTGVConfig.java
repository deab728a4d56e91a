/*
 * Stand-in for the native side of com.renvaren.tgv.lib.config.TGVConfig (see TGVEngine): the
 * options are kept; the engine reads those it acts on (documents folder, save, print, email).
 */
package dk.melvania.stubs.natives.tgv;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.renvaren.tgv.lib.config.TGVConfig", isInAndroidSdk = false)
public class ShadowTGVConfig {

    @RealObject
    private Object realObject;

    @Implementation
    protected void initConfig() {
        TGVEngine.config = realObject;
    }

    @Implementation
    protected int nativeSetString(String name, String value) {
        TGVEngine.settings.put(name, value);
        return 1;
    }

    @Implementation
    protected int nativeSetInt(String name, int value) {
        TGVEngine.settings.put(name, value);
        return 1;
    }
}
