/*
 * Backs a contact list in which each Addressbook item becomes a row showing its display name
 * rendered from HTML, its first letter, and a section letter shown only where the first letter
 * changes from the row above. setData replaces the items and, when asked, keeps the list as
 * originalData, the full set the filter searches. The filter looks for a lowercase substring in a
 * string joined from each contact's names, emails, furigana readings and phone. It then publishes
 * the hits through setData without replacing originalData, and sorts them with
 * SecureContactsComparator. setData(list, true) must have run before any filtering, since the
 * filter reads originalData.
 */
package dk.melvania.dme.android.addressbook.data;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.android.addressbook.ui.widget.SecureContactListFragment;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.util.ArrayList;
import java.util.List;

public class ContactArrayAdapter extends ArrayAdapter<Addressbook> {
    private Filter filter;
    /**
     * The full list, kept by reference from setData(data, true). Filtering reads it but never
     * replaces it, so clearing a search can restore every contact.
     */
    private List<Addressbook> originalData;

    private static class ViewHolder {
        TextView name;
        TextView initial;
        TextView topinitial;
    }

    public ContactArrayAdapter(Context context) {
        super(context, R.layout.secure_contacts_row, R.id.firstnameLastName,  new ArrayList<Addressbook>());
    }

    /**
     * Clears the items, then adds each element of data in order, so null or an empty list leaves
     * the adapter empty.
     */
    public void setData(List<Addressbook> data, boolean keepOriginalData) {
        if (keepOriginalData) {
            originalData = data;
        }
        this.clear();
        if (data != null && data.size() > 0) {
            for (Addressbook a : data) {
                add(a);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Uses the contact's database rowId rather than its position, so an item keeps the same id
        // when filtering or sorting moves its row.
        return getItem(position).rowId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Check if an existing view is being reused, otherwise inflate the view.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rowView;
        // A recycled row reuses the holder stored in its tag, so findViewById runs once per row
        // view instead of on every bind.
        if (convertView == null) {
            // Get new holder instance.
            holder = new ViewHolder();
            rowView = inflater.inflate(R.layout.secure_contacts_row, parent, false);
            holder.name = (TextView)rowView.findViewById(R.id.firstnameLastName);
            holder.initial = (TextView)rowView.findViewById(R.id.txtInitial);
            holder.topinitial = (TextView)rowView.findViewById(R.id.txtTopInitial);
            // Set the view holder as a tag.
            rowView.setTag(holder);
        }
        else {
            // Get the saved view holder.
            holder = (ViewHolder)convertView.getTag();
            rowView = convertView;
        }

        String displayName = getItem(position).getDisplayName(true);
        // The display name is treated as HTML, and the plain text is used for the letters so that
        // markup never becomes the initial.
        String plainDisplayName = Html.fromHtml(displayName).toString();
        holder.name.setText(Html.fromHtml(displayName));

        // A name that is empty once markup is stripped has no first letter, so both letters are
        // hidden and the method returns before any substring call.
        if (plainDisplayName.length() == 0) {
            holder.topinitial.setVisibility(View.INVISIBLE);
            holder.initial.setVisibility(View.INVISIBLE);
            return rowView;
        } else {
            holder.initial.setText(plainDisplayName.substring(0, 1).toUpperCase());
        }
        // The section letter shows on the first row, after a row with an empty name, or where the
        // uppercased first letter differs from the previous row's. For example, "anna" after
        // "Adam" hides it, while "Bo" after "Adam" shows B. Every branch sets its visibility, so a
        // recycled row never keeps a stale section letter.
        if (position == 0) {
            holder.topinitial.setVisibility(View.VISIBLE);
            holder.topinitial.setText(plainDisplayName.substring(0, 1).toUpperCase());
        } else {
            String otherDisplayName = Html.fromHtml(getItem(position - 1).getDisplayName(true)).toString();
            if (otherDisplayName.length() == 0) {
                holder.topinitial.setVisibility(View.VISIBLE);
                holder.topinitial.setText(plainDisplayName.substring(0, 1).toUpperCase());
            } else {
                if (plainDisplayName.substring(0, 1).toUpperCase().equals(otherDisplayName.substring(0, 1).toUpperCase()))
                    holder.topinitial.setVisibility(View.INVISIBLE);
                else {
                    holder.topinitial.setVisibility(View.VISIBLE);
                    holder.topinitial.setText(plainDisplayName.substring(0, 1).toUpperCase());
                }
            }
        }
        return rowView;
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so every search goes through the same filter over originalData.
        if (filter == null)
            filter = new ContactSearchArrayFilter();
        return filter;
    }

    private class ContactSearchArrayFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            // A null or empty search returns originalData itself, which undoes any earlier filter.
            if (prefix == null || prefix.length() == 0) {
                results.values = originalData;
                results.count = originalData.size();
            }
            else {
                String prefixString = prefix.toString().toLowerCase();
                List<Addressbook> sourceValues = originalData;
                int sourceCount = sourceValues.size();
                List<Addressbook> newValues = new ArrayList<Addressbook>(sourceCount);
                Addressbook cur;
                String match;

                for (int i = 0; i < sourceCount; i++) {
                    cur = sourceValues.get(i);
                    // The first name is added again after the last name, so both word orders
                    // match. For example, "Anna" and "Berg" give "Anna Berg Anna ...", which
                    // contains both "anna berg" and "berg anna". Empty fields are skipped so they
                    // add no extra spaces.
                    match = cur.firstName == null ? "" : cur.firstName;
                    if (!StringUtil.isNullOrEmpty(cur.lastName)) match += " " + cur.lastName;
                    if (!StringUtil.isNullOrEmpty(cur.firstName)) match += " " + cur.firstName;
                    if (!StringUtil.isNullOrEmpty(cur.companyName)) match += " " + cur.companyName;
                    if (!StringUtil.isNullOrEmpty(cur.emailAddr)) match += " " + cur.emailAddr;
                    if (!StringUtil.isNullOrEmpty(cur.homeEmail)) match += " " + cur.homeEmail;
                    if (!StringUtil.isNullOrEmpty(cur.officeEmail)) match += " " + cur.officeEmail;
                    if (!StringUtil.isNullOrEmpty(cur.furiganaYomiFirstName)) match += " " + cur.furiganaYomiFirstName;
                    if (!StringUtil.isNullOrEmpty(cur.furiganaYomiLastName)) match += " " + cur.furiganaYomiLastName;
                    if (!StringUtil.isNullOrEmpty(cur.furiganaYomiCompanyName)) match += " " + cur.furiganaYomiCompanyName;
                    if (!StringUtil.isNullOrEmpty(cur.phone)) match += " " + cur.phone;
                    // This uses contains rather than startsWith, so a search can match in the
                    // middle of any field; for example, "berg" finds "Anna Berg".
                    if (match.toLowerCase().contains(prefixString)) {
                        newValues.add(cur);
                        continue;
                    }

                }
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // On the empty-search path this value is originalData itself, so that list must be an
            // ArrayList for the cast to hold.
            ArrayList<Addressbook> data = (ArrayList<Addressbook>)results.values;
            // Passing false keeps originalData as the full list, so the next search again starts
            // from every contact rather than from these hits.
            setData(data, false);
            // Sorted after loading, because the hits keep originalData's order.
            sort(new SecureContactListFragment.SecureContactsComparator());
            // With no hits the list is marked invalidated rather than changed.
            if (results.count > 0) {
                notifyDataSetChanged();
            }
            else {
                notifyDataSetInvalidated();
            }
        }
    }
}
