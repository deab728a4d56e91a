package dk.melvania.dme.android.addressbook.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.addressbook.AddressbookSearchOnServerProvider;
import dk.melvania.dmemail.R;

import java.util.List;

/**
 * Rows of a global address book search. The search runs on the server when the adapter is built,
 * so it must be built off the UI thread. Each row shows name, company and address with a checkbox
 * that marks the contact selected.
 */
public class AddressbookListAdapter extends BaseAdapter {

    private final AddressbookListActivity activity;
    private final List<Addressbook> items;

    public AddressbookListAdapter(AddressbookListActivity activity, Addressbook filter) {
        this.activity = activity;
        this.items = new AddressbookSearchOnServerProvider().load(filter);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Addressbook getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder {
        TextView name;
        TextView details;
        CheckBox selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.addressbook_list_row, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.txtContactName);
            holder.details = (TextView) view.findViewById(R.id.txtContactDetails);
            holder.selected = (CheckBox) view.findViewById(R.id.chkContactSelected);
            // The row's position is looked up when clicked, since rows are recycled.
            holder.selected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = activity.getPosition(v);
                    if (pos >= 0 && pos < items.size()) {
                        items.get(pos).selected = ((CheckBox) v).isChecked();
                    }
                }
            });
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Addressbook contact = items.get(position);
        holder.name.setText(contact.getDisplayName(false));
        StringBuilder details = new StringBuilder();
        if (contact.companyName != null && contact.companyName.length() > 0) {
            details.append(contact.companyName);
        }
        String email = contact.getPrimaryEmail();
        if (email != null && email.length() > 0) {
            if (details.length() > 0) details.append(", ");
            details.append(email);
        }
        holder.details.setText(details.toString());
        holder.selected.setChecked(contact.selected);
        return view;
    }
}
