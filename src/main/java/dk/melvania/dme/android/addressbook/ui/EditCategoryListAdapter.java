package dk.melvania.dme.android.addressbook.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import dk.melvania.dmemail.R;

import java.util.ArrayList;

/**
 * Shows each category with a checkbox. Checkbox changes edit the caller's `selected` list in
 * place, and `getSelected()` returns that same list.
 */
public class EditCategoryListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

    private LayoutInflater 	mInflater;
    public  ArrayList<String> list;
    public  ArrayList<String> selected;

    static class ViewHolder {
        CheckBox selectedBox;
        TextView selectedView;
    }

    public EditCategoryListAdapter(Context context, ArrayList<String> list, ArrayList<String> selected) {
        mInflater = LayoutInflater.from(context);
        this.list = list;
        this.selected = selected;
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public ArrayList<String> getSelected() {
        return selected;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the view supplied by
        // ListView is null.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.addressbook_category_list_child, parent, false);

            // Creates a ViewHolder and store references
            holder = new ViewHolder();
            holder.selectedBox = (CheckBox) convertView.findViewById(R.id.cbCategory);
            holder.selectedView = (TextView) convertView.findViewById(R.id.txtCategory);

            // tag to keep track on which item number is changed at checked change listener
            holder.selectedBox.setTag(list.get(position));
            // The listener is attached only once per inflated row. Reused rows keep it, and only
            // their tag is refreshed.
            holder.selectedBox.setOnCheckedChangeListener(this);
            // The tag can be any Object, not just a string.

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // tag to keep track on which item number is changed at checked change listener
            holder.selectedBox.setTag(list.get(position));

        }

        // Bind the data efficiently with the holder
        holder.selectedView.setText(list.get(position));
        // The tag must be updated before this call. `setChecked` can fire `onCheckedChanged` on a
        // recycled row, and a stale tag would toggle the previous item's selection.
        holder.selectedBox.setChecked(selected.contains(list.get(position)));

        return convertView;

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Concatenation turns the tag into a string even when it is null.
        String item = "" + buttonView.getTag();
        if (isChecked) {
            // This check keeps `selected` free of duplicates, so a single `remove` clears the
            // item.
            if (!selected.contains(item))
                selected.add(item);
        } else {
            selected.remove(item);
        }

    }
}
