/*
 * Sets the tag name to "emailfolder" and has createItem supply a blank EmailFolder for
 * DmeItemCollection to fill.
 */
package dk.melvania.dme.android.email.folders;

import dk.melvania.dme.data.DmeItemCollection;

public class EmailFolderCollection extends DmeItemCollection<EmailFolder> {
  public EmailFolderCollection() {
    tagName = "emailfolder";
  }

  @Override
  public EmailFolder createItem() {
    return new EmailFolder();
  }
}
