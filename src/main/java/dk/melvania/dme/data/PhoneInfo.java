/*
 * Abstract base whose subclasses supply MAC address, radio revision, model and manufacturer, plus
 * a wireless-connection flag.
 */
package dk.melvania.dme.data;

public abstract class PhoneInfo {
    public abstract String getMacAddress();

    public abstract String getRadioRevision();

    public abstract String getRadioModel();

    public abstract String getRadioManufacturer();

    public abstract boolean freeWirelessConnectionEnabled();
}
