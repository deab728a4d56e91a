package dk.melvania.dme.android.email.folders;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the folder tree built by EmailFolderProvider.loadTree: the folder, its subfolders,
 * its depth and its mail counts.
 */
public class EmailFolderTreeItem {
  /**
   * The folder of this node. A new node holds an empty folder, never null.
   */
  public EmailFolder item;

  /**
   * Subfolders, in the order loadTree attached them.
   */
  public List<EmailFolderTreeItem> items = new ArrayList<EmailFolderTreeItem>();

  /**
   * Depth in the tree; top-level folders are 0.
   */
  public int level;

  /**
   * Number of mails in the folder, plus those of its descendants when countAsTotal is set.
   */
  public int count;

  public int unreadCount;

  /**
   * Set when count includes the mails of subfolders.
   */
  public boolean countAsTotal;

  public EmailFolderTreeItem() {
    this(new EmailFolder());
  }

  public EmailFolderTreeItem(EmailFolder folder) {
    this.item = folder;
  }

  public boolean isExpandable() {
    return !items.isEmpty();
  }

  /**
   * Number of all folders below this one, at any depth.
   */
  public int getExpandableFilderCount() {
    int total = 0;
    for (EmailFolderTreeItem child : items) {
      total += 1 + child.getExpandableFilderCount();
    }
    return total;
  }

  @Override
  public String toString() {
    return item.toString();
  }
}
