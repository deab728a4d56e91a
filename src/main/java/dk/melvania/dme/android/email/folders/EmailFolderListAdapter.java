/*
 * Feeds a two-level expandable list of folders. Each top-level EmailFolderTreeItem is a group, and
 * the entries in its items list are that group's children. Groups and children share one row
 * layout through getView, which indents each row by its tree level and highlights the row whose
 * folder id matches the one given to setDmeId. The list comes either from the provider's loadTree
 * or from the caller.
 */
package dk.melvania.dme.android.email.folders;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import dk.melvania.dme.G;
import dk.melvania.dme.android.email.folders.ui.EmailFolderViewHolder;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.util.List;

public class EmailFolderListAdapter extends BaseExpandableListAdapter {
  private final LayoutInflater inflater;
  private List<EmailFolderTreeItem> items;
  /**
   * Folder id of the row to highlight; a null or empty value means no row is highlighted.
   */
  private String dmeId;
  private final boolean selectable;

  public EmailFolderListAdapter(Activity activity, boolean selectable) {
    inflater = activity.getLayoutInflater();
    items = G.instance.getEmailFolderProvider().loadTree();
    this.selectable = selectable;
  }

  public EmailFolderListAdapter(Activity activity, List<EmailFolderTreeItem> items, boolean selectable) {
    inflater = activity.getLayoutInflater();
    this.items = items;
    this.selectable = selectable;
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    return items.get(groupPosition).items.get(childPosition);
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    // Child ids step groups by 1024, so group 2, child 3 gives 2048 + 3 = 2051. Child ids within
    // different groups stay distinct only while each group has fewer than 1024 children.
    long groupId = groupPosition * 1024;
    return groupId + childPosition;
  }

  private View getView(EmailFolderTreeItem item, View convertView, ViewGroup parent, boolean isExpanded) {
    // Views are reused through the holder kept in the view tag. The indent of 20 per level is set
    // on every bind, since a reused row may come from another level.
    EmailFolderViewHolder vh;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.email_folder_list_child, parent, false);
      vh = new EmailFolderViewHolder(convertView, selectable);
      convertView.setTag(vh);
    }
    else {
      vh = (EmailFolderViewHolder) convertView.getTag();
    }
    convertView.setPadding(item.level * 20, 0, 0, 0);

    // A row is highlighted only when an id has been set and it equals this folder's id.
    if (!StringUtil.isNullOrEmpty(dmeId) && dmeId.equals(item.item.getDmeId())) {
      vh.bindData(item, isExpanded, true);
    }
    else {
      vh.bindData(item, isExpanded, false);
    }

    return convertView;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    // Children are always bound as collapsed, since only groups expand.
    convertView = getView(items.get(groupPosition).items.get(childPosition), convertView, parent, false);
    return convertView;
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    return items.get(groupPosition).items.size();
  }

  @Override
  public Object getGroup(int groupPosition) {
    return items.get(groupPosition);
  }

  @Override
  public int getGroupCount() {
    return items.size();
  }

  @Override
  public long getGroupId(int groupPosition) {
    long groupId = groupPosition * 1024;
    return groupId;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    convertView = getView(items.get(groupPosition), convertView, parent, isExpanded);
    return convertView;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  /**
   * Only rows bound after this call show the new highlight, so rows already on screen change only
   * when they are bound again.
   */
  public void setDmeId(String id) {
    this.dmeId = id;
  }
}
