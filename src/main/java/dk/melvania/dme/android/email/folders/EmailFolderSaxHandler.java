/*
 * Binds DmeSaxHandler to EmailFolder items through a new EmailFolderCollection.
 */
package dk.melvania.dme.android.email.folders;

import dk.melvania.dme.data.DmeSaxHandler;

public class EmailFolderSaxHandler extends DmeSaxHandler<EmailFolder, EmailFolderCollection> {
  public EmailFolderSaxHandler() {
    super(new EmailFolderCollection());
  }

}
