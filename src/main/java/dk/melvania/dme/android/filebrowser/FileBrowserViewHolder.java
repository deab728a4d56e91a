/*
 * Keeps the name, size and icon views of one file row and fills them from a File. The constructor
 * stores the holder as the view's tag, which FileBrowserListAdapter reads back when it reuses a
 * row. bindData also records the bound file in item.
 */
package dk.melvania.dme.android.filebrowser;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dk.melvania.dme.util.FileUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.io.File;

/**
 * Holds the attachment view controls.
 *
 */
public class FileBrowserViewHolder {

    public File item;
    public TextView fileName;
    public TextView fileSize;
    public ImageView fileIcon;

    public FileBrowserViewHolder(View view) {
        fileName = (TextView) view.findViewById(R.id.fileName);
        fileSize = (TextView) view.findViewById(R.id.fileSize);
        fileIcon = (ImageView) view.findViewById(R.id.itemImg);
        view.setTag(this);
    }

    /**
     * Folders get the folder icon and their size line is hidden. Files get an icon chosen by
     * extension and a visible, readable size. The size text is set in both cases, and visibility
     * decides whether it shows.
     */
    public void bindData(File file) {
        item = file;
        fileName.setText(file.getName());
        fileSize.setText(StringUtil.getHumanFriendlySize(file.length()));
        if (!file.isDirectory()) {
            String extension = FileUtil.getExtension(file.getName());
            int fileIconResource = FileUtil.getFileIcon(extension);
            fileIcon.setImageResource(fileIconResource);
            fileSize.setVisibility(View.VISIBLE);
        } else {
            fileIcon.setImageResource(R.drawable.folder_small);
            fileSize.setVisibility(View.GONE);
        }
    }

}
