package dk.melvania.dme.android.email.folders;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

/**
 * The fixed folder ids: "0" whole mailbox, "1" inbox, "2" sent, "3" drafts, "4" outbox, "5"
 * unread, "6" flagged, "7" trash, "8" meeting bookings. Folders made on the server have longer ids.
 */
public class EmailFolderType {
  public static final String ALL = "0";
  public static final String INBOX = "1";
  public static final String SENT = "2";
  public static final String DRAFTS = "3";
  public static final String OUTBOX = "4";
  public static final String UNREAD = "5";
  public static final String FLAGGED = "6";
  public static final String TRASH = "7";
  public static final String MEETING_BOOKINGS = "8";

  /**
   * The localized name of a general folder. Any other id gives the stored folder's name, or ""
   * when there is no such folder.
   */
  public static String getFolderName(String id) {
    if (ALL.equals(id)) return GApp.instance.getString(R.string.qtn_entire_mailbox);
    if (INBOX.equals(id)) return GApp.instance.getString(R.string.qtn_G_FOLDER_INBOX);
    if (SENT.equals(id)) return GApp.instance.getString(R.string.qtn_G_FOLDER_SENT);
    if (DRAFTS.equals(id)) return GApp.instance.getString(R.string.qtn_G_FOLDER_DRAFTS);
    if (OUTBOX.equals(id)) return GApp.instance.getString(R.string.qtn_G_FOLDER_OUTBOX);
    if (UNREAD.equals(id)) return GApp.instance.getString(R.string.qtn_G_TXT_UNREAD);
    if (FLAGGED.equals(id)) return GApp.instance.getString(R.string.Flagged);
    if (TRASH.equals(id)) return GApp.instance.getString(R.string.qtn_G_FOLDER_TRASH);
    if (MEETING_BOOKINGS.equals(id)) return GApp.instance.getString(R.string.email_folder_meeting_bookings);
    if (StringUtil.isNullOrEmpty(id)) return "";
    EmailFolder folder = G.instance.getEmailFolderProvider().loadById(id);
    return folder == null ? "" : folder.name;
  }

  /**
   * True for the fixed ids "0" to "8", and for no id at all (the whole mailbox).
   */
  public static boolean isGeneralFolder(String id) {
    if (StringUtil.isNullOrEmpty(id)) return true;
    return id.length() == 1 && id.charAt(0) >= '0' && id.charAt(0) <= '8';
  }

  /**
   * True for folders whose mails also live on the server: inbox, sent, trash and the server's own
   * folders. Drafts and outbox are local until sent, and the pseudo folders hold no mail.
   */
  public static boolean isReceivedOrSent(String id) {
    if (StringUtil.isNullOrEmpty(id)) return false;
    if (!isGeneralFolder(id)) return true;
    return INBOX.equals(id) || SENT.equals(id) || TRASH.equals(id);
  }

  /**
   * Ids that are no stored folder_id value (the whole mailbox and the unread, flagged and booking
   * views) become null, so no folder condition is added. Other ids are returned as given.
   */
  public static String unknownFolderToNull(String id) {
    if (StringUtil.isNullOrEmpty(id)) return null;
    if (ALL.equals(id) || UNREAD.equals(id) || FLAGGED.equals(id) || MEETING_BOOKINGS.equals(id)) return null;
    return id;
  }
}
