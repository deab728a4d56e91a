/*
 * Folder filters for EmailFolderProviderAndroid: root folders only or the children of one parent,
 * plus flags that put general folders first.
 */
package dk.melvania.dme.android.email.folders;

import dk.melvania.dme.email.SearchData;

public class EmailFolderSearchData extends SearchData {
  public boolean onlyRoot;
  public String parentId = "";
  public boolean addGeneral;
  public boolean addGeneralSearchOnServerOnly;

}
