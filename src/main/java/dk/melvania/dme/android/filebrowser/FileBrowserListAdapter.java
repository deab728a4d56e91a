/*
 * Turns a list of File objects into rows of R.layout.filebrowser_item. Recycled rows are reused
 * through the FileBrowserViewHolder stored as each row's tag. It also keeps one boolean per
 * position, all false at construction, which getChoicePosition exposes.
 */
package dk.melvania.dme.android.filebrowser;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import dk.melvania.dmemail.R;

import java.io.File;
import java.util.List;

/**
 * Loads the File Explorer views
 * Binds each item in the ArrayList to a view
 */
public class FileBrowserListAdapter extends ArrayAdapter<File> {
    private final LayoutInflater inflater;
    List<File> copyfiles;
    FileBrowserListActivity parentoactivity;

    /**
     * The context must be a FileBrowserListActivity; any other activity causes a
     * ClassCastException. The choice array is sized once here and does not follow later changes to
     * the list's size.
     */
    public FileBrowserListAdapter(Activity context, List<File> files) {
        super(context, R.layout.filebrowser_item, files);
        inflater = context.getLayoutInflater();
        parentoactivity = (FileBrowserListActivity) context;
        //start with none marked
        choicePosition = new boolean[files.size()];
        for (int i = 0; i < files.size(); i++) {
            choicePosition[i] = false;
        }
        copyfiles = files;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileBrowserViewHolder holder;
        View rowView = convertView;
        // New rows get a holder whose constructor stores itself as the tag. Recycled rows reuse
        // that tag instead of looking up their child views again. attachToRoot is false because
        // the ListView adds the row itself.
        if (rowView == null) {
            // Inflate a new view based on an existing one.
            rowView = inflater.inflate(R.layout.filebrowser_item, parent, false);
            holder = new FileBrowserViewHolder(rowView);
        } else {
            holder = (FileBrowserViewHolder) rowView.getTag();
        }
        holder.bindData(getItem(position));
        return rowView;
    }

    private boolean isCheckItem;

    private boolean[] choicePosition;

    /**
     * Returns the array itself, so changes made by callers are seen by the adapter.
     */
    public boolean[] getChoicePosition() {
        return choicePosition;
    }
}
