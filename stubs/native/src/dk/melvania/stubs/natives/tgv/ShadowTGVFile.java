/*
 * Stand-in for the native side of com.renvaren.tgv.lib.TGVFile (see TGVEngine): the engine keeps
 * the host's file system, through which it reads and writes secure files.
 */
package dk.melvania.stubs.natives.tgv;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.renvaren.tgv.lib.TGVFile", isInAndroidSdk = false)
public class ShadowTGVFile {

    @RealObject
    private Object realObject;

    @Implementation
    protected void initFile() {
        TGVEngine.file = realObject;
    }
}
