/*
 * Holds one mail folder's settings as exchanged with the server and stored on the device.
 * readServerResponse fills the fields from server key/value pairs and passes any key it does not
 * handle to DmeItem. toServerXmlCreate writes the same keys back, followed by the id tag.
 */
package dk.melvania.dme.android.email.folders;

import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dme.util.XmlUtil;

public class EmailFolder extends DmeItem {
  private static final long serialVersionUID = -530377541459829283L;

  /**
   * User definable name of the folder.
   */
  public String name = "";

  /**
   * Parent folder id. Empty means top level.
   */
  public String parentId = "";

  public boolean isPseudo;

  /** Number of days back of emails to keep. */
  public int folderDaysBack;

  public boolean includedInSync;

  public boolean includedInMailScan;

  public boolean headersOnly;

  /**
   * If folderDaysBack and headersOnly isn't set, use the general default parameters set for syncing.
   */
  public boolean useDefaultSettings;

  /**
   * Local only property
   */
  public boolean addToDesktop;

  public EmailFolder() {
  }

  public EmailFolder(String name) {
    this.name = name;
  }

  /**
   * Sets the id through setDmeId, so the id is held by the DmeItem base class.
   */
  public EmailFolder(String name, String id) {
    this.name = name;
    setDmeId(id);
  }

  @Override
  public void readServerResponse(String key, String value) {
    // Each server key maps to exactly one field. toServerXmlCreate writes the same key names, so
    // renaming a key means changing both methods.
    if (key.equals("name")) {
      name = value;
    }
    else if (key.equals("parent_id")) {
      parentId = value;
    }
    else if (key.equals("is_pseudo")) {
      isPseudo = StringUtil.getBoolean(value);
    }
    else if (key.equals("folder_daysback")) {
      folderDaysBack = StringUtil.getInt(value);
    }
    else if (key.equals("included_in_sync")) {
      includedInSync = StringUtil.getBoolean(value);
    }
    else if (key.equals("included_in_mail_scan")) {
      includedInMailScan = StringUtil.getBoolean(value);
    }
    else if (key.equals("headers_only")) {
      headersOnly = StringUtil.getBoolean(value);
    }
    else if (key.equals("use_default_settings")) {
      useDefaultSettings = StringUtil.getBoolean(value);
    }
    else {
      // Any other key is left for DmeItem to interpret.
      super.readServerResponse(key, value);
    }
  }

  @Override
  public void toServerXmlCreate(StringBuffer b) {
    // Writes the eight server fields in a fixed order. addToDesktop is not written, so it stays on
    // the device.
    XmlUtil.appendXmlTag(b, "name", name);
    XmlUtil.appendXmlTag(b, "parent_id", parentId);
    XmlUtil.appendXmlTag(b, "is_pseudo", isPseudo);
    XmlUtil.appendXmlTag(b, "folder_daysback", folderDaysBack);
    XmlUtil.appendXmlTag(b, "included_in_sync", includedInSync);
    XmlUtil.appendXmlTag(b, "included_in_mail_scan", includedInMailScan);
    XmlUtil.appendXmlTag(b, "headers_only", headersOnly);
    XmlUtil.appendXmlTag(b, "use_default_settings", useDefaultSettings);
    addIdTag(b);
  }

  @Override
  public String toString() {
    // A null or empty name falls back to DmeItem's own text.
    if (StringUtil.isNullOrEmpty(name)) return super.toString();

    return name;
  }
}
