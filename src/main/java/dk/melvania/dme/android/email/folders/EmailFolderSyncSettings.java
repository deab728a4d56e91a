/*
 * Builds the folder part of a sync settings request. It starts from the user's default
 * email-folder settings and writes them as XML tags between the base class's settings start and
 * end tags, followed by the function tag.
 */
package dk.melvania.dme.android.email.folders;

import dk.melvania.dme.G;
import dk.melvania.dme.data.DmeSyncSettings;
import dk.melvania.dme.data.Function;
import dk.melvania.dme.util.XmlUtil;

public class EmailFolderSyncSettings extends DmeSyncSettings {

  /**
   * Number of days back of emails to keep.
   */
  public int folder_daysback;
  public boolean folder_included_in_sync;
  public boolean folder_headers_only;
  public boolean folder_recursive_search;

  public EmailFolderSyncSettings(Function function) {
    // this() runs first, so the defaults are loaded before the function is set.
    this();
    this.function = function;
  }

  public EmailFolderSyncSettings() {
    // The defaults come from the app's email-folder settings; folder_recursive_search is not set
    // here, so it keeps Java's default of false.
    folder_daysback = G.instance.getSettings().getEmailFolder().getDaysBack().getValue();
    folder_headers_only = G.instance.getSettings().getEmailFolder().getHeadersOnly().getValue();
    folder_included_in_sync = G.instance.getSettings().getEmailFolder().getIncludeInSync().getValue();
  }

  @Override
  public void toInnerXmlSettings(StringBuffer b, boolean addEndTag) {
    addSettingsTagStart(b, addEndTag);
    XmlUtil.appendXmlTag(b, "folder_daysback", folder_daysback);
    XmlUtil.appendXmlTag(b, "included_in_sync", folder_included_in_sync);
    XmlUtil.appendXmlTag(b, "folder_sync_enabled", folder_included_in_sync); // Same value as included_in_sync.
    XmlUtil.appendXmlTag(b, "headers_only", folder_headers_only);
    addTagFunction(b);
    addSettingsTagEnd(b, addEndTag);
  }

}
