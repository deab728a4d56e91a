/*
 * Supplies one row per tree item, inflating a new row or reusing a recycled one, and keeps a
 * RoomsAndResourcesViewHolder in each row's tag. Rows backed by a room or resource are white and
 * enabled; grouping rows are light grey and disabled.
 */
package dk.melvania.dme.android.calendar.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import dk.melvania.dme.calendar.RoomAndResourceTreeItem;
import dk.melvania.dmemail.R;

import java.util.List;

public class RoomsAndResourcesListAdapter extends ArrayAdapter<RoomAndResourceTreeItem> {

	private final LayoutInflater inflater;
	private List<RoomAndResourceTreeItem> items;

	public RoomsAndResourcesListAdapter(Activity activity, List<RoomAndResourceTreeItem> items) {
		super(activity, R.layout.rooms_resources_list_child, items);
		inflater = activity.getLayoutInflater();
		// The same list is also handed to ArrayAdapter, and getView and isEnabled read items
		// directly.
		this.items = items;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		RoomsAndResourcesViewHolder holder = null;

		if (convertView == null)
		{
			v = inflater.inflate(R.layout.rooms_resources_list_child, parent, false);
			holder = new RoomsAndResourcesViewHolder(v);
			v.setTag(holder);
		} else
		{
			v = convertView;
			holder = (RoomsAndResourcesViewHolder) v.getTag();
		}

		// bindData returns true only for items backed by a RoomAndResource, and that result picks
		// the background colour.
		if (holder.bindData(items.get(position)))
			v.setBackgroundColor(Color.WHITE);
		else
			v.setBackgroundColor(Color.LTGRAY);

		return v;
	}

	/**
	 * Grouping rows, whose item is null, report as disabled.
	 */
	public boolean isEnabled(int position) {
		return items.get(position).item != null;
	}
}
