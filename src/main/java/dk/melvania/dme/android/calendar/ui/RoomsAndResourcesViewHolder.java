/*
 * Caches a row's child views and the tree item last bound to it; the activity's click handler
 * reads that item back from the row tag. bindData shows a checkbox for items backed by a
 * RoomAndResource, and capacity only for rooms with a positive capacity. For grouping nodes it
 * hides both and returns false.
 */
package dk.melvania.dme.android.calendar.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dk.melvania.dme.calendar.RoomAndResourceTreeItem;
import dk.melvania.dmemail.R;

public class RoomsAndResourcesViewHolder {
	public RoomAndResourceTreeItem item;
	public ImageView imgIcon;
	public ImageView imgCheckbox;
	public TextView txtName;
	public TextView txtCapacity;

	public RoomsAndResourcesViewHolder(View v) {
		txtName = (TextView) v.findViewById(R.id.itemName);
		txtCapacity = (TextView) v.findViewById(R.id.itemCapacity);
		imgCheckbox = (ImageView) v.findViewById(R.id.itemCheckbox);
		imgIcon = (ImageView) v.findViewById(R.id.itemImg);
		// The icon is hidden for every row and is never shown again.
		imgIcon.setVisibility(View.GONE);
	}

	public boolean bindData(RoomAndResourceTreeItem data)
	{
		// Kept so a click on a recycled row resolves to the item now shown in it, not an earlier
		// one.
		item = data;
		txtName.setText(data.getName());
		txtName.setSingleLine();

		if (data.item != null) {
			imgCheckbox.setImageResource(data.item.selected ? R.drawable.check_box_on : R.drawable.check_box_off);
			imgCheckbox.setVisibility(View.VISIBLE);

			if (data.item.isRoom()) {
				txtCapacity.setVisibility(View.VISIBLE);
				txtCapacity.setText(data.item.capacity + "");
				// A capacity of zero or less is hidden rather than shown as a number.
				if (data.item.capacity <= 0)
					txtCapacity.setVisibility(View.GONE);
			} else
				txtCapacity.setVisibility(View.GONE);

			return true;
		} else {
			imgCheckbox.setVisibility(View.GONE);
			txtCapacity.setVisibility(View.GONE);
			return false;
		}

	}
}
