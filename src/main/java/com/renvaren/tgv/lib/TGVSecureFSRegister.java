/*
 * Holds one TGVSecureFS subclass in a static field; each register call replaces it, and
 * getSecureObject returns null until the first call.
 */
package com.renvaren.tgv.lib;

public class TGVSecureFSRegister {

    private static Class<? extends TGVSecureFS> secureClass;

    public static Class<? extends TGVSecureFS> getSecureObject() {
        return secureClass;
    }

    public static void register(Class<? extends TGVSecureFS> secureClass) {
        TGVSecureFSRegister.secureClass = secureClass;
    }
}
