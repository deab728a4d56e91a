/*
 * Stand-in for the TGV engine's native context lookup (see TGVEngine): every thread shares one
 * non-zero context, so each TGV singleton exists once.
 */
package dk.melvania.stubs.natives.tgv;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.renvaren.tgv.lib.TGVInstanceManager", isInAndroidSdk = false)
public class ShadowTGVInstanceManager {

    /** The engine's one native context. */
    public static final int CONTEXT = 1;

    @Implementation
    protected static int getAlienContext() {
        return CONTEXT;
    }
}
