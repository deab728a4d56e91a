package dk.melvania.dme.sysinfo;

/**
 * The applications of the phone as reported to the server. G creates and hands out the one
 * instance.
 */
public class ApplicationCollectionProvider {
}
