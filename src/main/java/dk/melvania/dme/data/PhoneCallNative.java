/*
 * Declares one clear operation whose boolean flag selects clearing everything.
 */
package dk.melvania.dme.data;

public interface PhoneCallNative {
    void clear(boolean fAll);

}
