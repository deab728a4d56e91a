/*
 * Stores folder dmeIds: load the list, add or delete one id, or clear them all.
 */
package dk.melvania.dme.android.email.folders;

import java.util.List;

public interface EmailFolderOnDesktopProvider {
  List<String> load();
  void add(String dmeId);
  void delete(String dmeId);
  void clear();
}
