package dk.melvania.dme.android.email.folders.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dk.melvania.dme.android.email.folders.EmailFolderTreeItem;
import dk.melvania.dmemail.R;

/**
 * Holds the views of one folder row (layout email_folder_list_child). It is kept as the tag of the
 * row's root LinearLayout, which is also the parent of the name view whose onClick is
 * "onFolderClick".
 */
public class EmailFolderViewHolder {
  /**
   * The folder shown in the row, set by bindData.
   */
  public EmailFolderTreeItem item;

  private final View row;
  private final ImageView imgArrow;
  private final TextView txtName;
  private final TextView txtCount;
  private final boolean selectable;

  /**
   * @param selectable when set, the current folder of the list is marked
   */
  public EmailFolderViewHolder(View row, boolean selectable) {
    this.row = row;
    this.selectable = selectable;
    imgArrow = (ImageView) row.findViewById(R.id.email_folder_arrow);
    txtName = (TextView) row.findViewById(R.id.email_folder_name);
    txtCount = (TextView) row.findViewById(R.id.email_folder_count);
  }

  public void bindData(EmailFolderTreeItem treeItem, boolean isExpanded, boolean isCurrent) {
    item = treeItem;
    txtName.setText(treeItem.item.name);

    // The unread count, when known, goes before the total: "3/12".
    if (treeItem.count > 0) {
      txtCount.setText(treeItem.unreadCount > 0 ? treeItem.unreadCount + "/" + treeItem.count : Integer.toString(treeItem.count));
      txtCount.setVisibility(View.VISIBLE);
    }
    else {
      txtCount.setText("");
      txtCount.setVisibility(View.GONE);
    }

    if (treeItem.isExpandable()) {
      imgArrow.setImageResource(isExpanded ? R.drawable.folders_arrow_down : R.drawable.folders_arrow);
      imgArrow.setVisibility(View.VISIBLE);
    }
    else {
      imgArrow.setVisibility(View.INVISIBLE);
    }

    row.setBackgroundResource(selectable && isCurrent ? R.color.email_folder_current : android.R.color.transparent);
  }
}
