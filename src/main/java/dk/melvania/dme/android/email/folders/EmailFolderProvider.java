package dk.melvania.dme.android.email.folders;

import dk.melvania.dme.G;
import dk.melvania.dme.util.StringUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public abstract class EmailFolderProvider {
  public abstract void add(EmailFolder folder);

  public abstract void update(EmailFolder folder, boolean includeDetails);

  public abstract void clear();

  public abstract List<EmailFolder> load(EmailFolderSearchData sd);

  /**
   * Returns null when nothing matches. Otherwise returns the first row matching the id.
   */
  public EmailFolder loadById(String id) {
    EmailFolderSearchData sd = new EmailFolderSearchData();
    sd.id = id;
    List<EmailFolder> list = load(sd);

    if (list.isEmpty()) return null;

    return list.get(0);
  }

  /**
   * Top-level folders become the groups. The full list, including general folders, is then used as
   * a pool that fillTree takes children from.
   */
  public List<EmailFolderTreeItem> loadTree() {
    EmailFolderSearchData sd = new EmailFolderSearchData();
    sd.onlyRoot = true;
    sd.addGeneral = true;
    List<EmailFolder> folders = load(sd);
    List<EmailFolderTreeItem> items = new ArrayList<EmailFolderTreeItem>();

    sd = new EmailFolderSearchData();
    sd.addGeneral = true;
    List<EmailFolder> allFolders = load(sd);

    for (EmailFolder folder : folders) {
      EmailFolderTreeItem newItem = new EmailFolderTreeItem(folder);
      items.add(newItem);
    }

    Hashtable<String, Integer> countByFolders = G.instance.getEmailProvider().getCountByFolders();
    // Fills in ids "0", "1" and "5" only when at least one count came back. With no counts at all,
    // every item keeps a count of 0.
    if (!countByFolders.isEmpty()) {
      //Make sure the correct mapping is present
      if (!countByFolders.containsKey("0")) {
        countByFolders.put("0", G.instance.getEmailProvider().getCount(null, false));
      }
      if (!countByFolders.containsKey("1")) {
        countByFolders.put("1", G.instance.getEmailProvider().getCountUnread());
      }
      if (!countByFolders.containsKey("5")) {
        countByFolders.put("5", G.instance.getEmailProvider().getCountUnread());
      }
    }
    fillTree(items, allFolders, countByFolders);
    fillTreeCount(items);
    return items;
  }

  /**
   * After this runs, each top item holds its own count plus the counts of all its descendants.
   * Each second-level item holds its own plus its descendants'. For example, root 2, child 3 and
   * grandchild 4 give root 9 and child 7.
   */
  private void fillTreeCount(List<EmailFolderTreeItem> allItems) {
    for (EmailFolderTreeItem item : allItems) {
      if (!item.items.isEmpty()) {
        fillTreeCount(item, item.items);
        for (EmailFolderTreeItem subItem : item.items) {
          fillTreeCount(subItem, subItem.items);
        }
      }
    }
  }

  private void fillTreeCount(EmailFolderTreeItem topItem, List<EmailFolderTreeItem> items) {
    for (EmailFolderTreeItem item : items) {
      // countAsTotal is set only when some descendant added a non-zero count.
      if (item.count != 0) {
        topItem.countAsTotal = true;
        topItem.count += item.count;
      }
      if (!item.items.isEmpty()) fillTreeCount(topItem, item.items);
    }
  }

  private void fillTree(List<EmailFolderTreeItem> items, List<EmailFolder> allFolders, Hashtable<String, Integer> countByFolders) {
    // Each matched folder is removed from allFolders, so a folder is attached under one parent
    // only. Folders with an empty parentId are never attached here.
    if (allFolders.isEmpty()) return;
    if (items.isEmpty()) return;
    for (EmailFolderTreeItem item : items) {
      String parentId = item.item.getDmeId();
      if (countByFolders.containsKey(parentId)) {
        item.count = countByFolders.get(parentId);
      }
      if (EmailFolderType.isGeneralFolder(parentId)) {
        // For id "0", the unread count is taken from the "5" entry (all unread mail); the inbox
        // counts its own unread mail.
        if (parentId.equals("0") && countByFolders.containsKey("5")) {
          item.unreadCount = countByFolders.get("5");
        }
        if (parentId.equals("1") && countByFolders.containsKey("5")) {
          item.unreadCount = G.instance.getEmailProvider().getCount("1", true);
        }
      }

      int i=0;
      while (i < allFolders.size()) {
        EmailFolder folder = allFolders.get(i);
        if (!StringUtil.isNullOrEmpty(folder.parentId) && parentId.equals(folder.parentId)) {
          EmailFolderTreeItem titem = new EmailFolderTreeItem(folder);
          titem.level = item.level + 1;
          if (countByFolders.containsKey(folder.getDmeId())) {
            titem.count = countByFolders.get(folder.getDmeId());
          }
          allFolders.remove(i);
          item.items.add(titem);
        }
        else i++;
      }
      // Recurses depth-first into the new children, each one level deeper than its parent.
      fillTree(item.items, allFolders, countByFolders);
    }
  }

  public List<EmailFolder> loadGeneralFolders() {
    return loadGeneralFolders(false);
  }

  /**
   * The order here is the display order. When searchOnServerEmailsOnly is set, "4" and "5" are
   * left out.
   */
  public List<EmailFolder> loadGeneralFolders(boolean searchOnServerEmailsOnly) {
    List<EmailFolder> folders = new LinkedList<EmailFolder>();
    folders.add(new EmailFolder(EmailFolderType.getFolderName("0"), "0"));
    folders.add(new EmailFolder(EmailFolderType.getFolderName("1"), "1"));
    if (!searchOnServerEmailsOnly) folders.add(new EmailFolder(EmailFolderType.getFolderName("4"), "4"));
    folders.add(new EmailFolder(EmailFolderType.getFolderName("3"), "3"));
    folders.add(new EmailFolder(EmailFolderType.getFolderName("2"), "2"));
    if (!searchOnServerEmailsOnly) folders.add(new EmailFolder(EmailFolderType.getFolderName("5"), "5"));
    return folders;
  }

  public abstract void updateSyncState(String dmeId, int syncState);

  public abstract void delete(String dmeId);

}
