/*
 * Orders folders alphabetically by name, ignoring case, so "inbox" and "Inbox" compare equal.
 */
package dk.melvania.dme.android.email.folders;

import java.util.Comparator;

public class EmailFolderComparator implements Comparator<EmailFolder> {

  public int compare(EmailFolder e1, EmailFolder e2) {
    return e1.name.compareToIgnoreCase(e2.name);
  }

}
