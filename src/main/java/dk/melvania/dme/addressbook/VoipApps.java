package dk.melvania.dme.addressbook;

/**
 * Holds the basic info for a VoIP URI: the URI, the app name and a link.
 */
public class VoipApps {

    private String strvpip_uri = "";
    private String strappname = "";
    private String strlink = "";

    public VoipApps() {
    }

    /**
     * Stores the value exactly as given, with no checks.
     */
    public void seturi(String value) {
        this.strvpip_uri = value;
    }

    public void setappname(String value) {
        this.strappname = value;
    }

    public void setlink(String value) {
        this.strlink = value;
    }

    public String geturi() {
        return this.strvpip_uri;
    }

    public String getappname() {
        return this.strappname;
    }

    public String getlink() {
        return this.strlink;
    }
}
