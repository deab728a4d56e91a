/*
 * ArrayAdapter that renders one attachment row per item: the name with its size, the subject/from
 * text, a file-type icon chosen by extension, and a download status icon. The status icon's image
 * shows whether the file is already local, and its visibility follows the download and Renvaren
 * settings. Rows are reused through convertView.
 */
package dk.melvania.dme.android.filebrowser;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.melvania.dme.G;
import dk.melvania.dme.data.Attachment;
import dk.melvania.dme.renvaren.RenvarenViewer;
import dk.melvania.dme.util.FileUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.util.List;
import java.util.Locale;

public class AttachmentsAdapter extends ArrayAdapter<Attachment> {

	private LayoutInflater inflater;

	public AttachmentsAdapter(Activity activity, List<Attachment> items, boolean isFromGoogle) {
		super(activity, R.layout.attachment, items);
		inflater = activity.getLayoutInflater();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused; new ones are inflated against the parent without being
		// attached to it.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.attachment, parent, false);

		TextView fileNameView = (TextView) convertView.findViewById(R.id.fileName);
		ImageView attStatusView = (ImageView) convertView.findViewById(R.id.attStatus);
		// The complete icon is shown when the file was attached from the phone or has been
		// downloaded; otherwise the download icon is shown.
		attStatusView.setImageResource(getItem(position).isAttachedFromPhone || getItem(position).downloaded() ? R.drawable.download_complete : R.drawable.download);

		TextView fileSizeView = (TextView) convertView.findViewById(R.id.fileSize);
		String size = StringUtil.getHumanFriendlySize(getItem(position).size);
		// The size is appended to the name after two spaces, which is why the separate size view
		// is hidden below.
		fileNameView.setText(getItem(position).getName() + "  " + size);
		TextView subsView = ((TextView) convertView.findViewById(R.id.subjects));
		subsView.setText(getItem(position).getSbj_From());

		// The extension is lowercased once and used for both the Renvaren check and the icon lookup.
		String extension = getItem(position).getExtension().toLowerCase(Locale.getDefault());


		// The status icon shows only when downloads are allowed. When Renvaren is enabled, the
		// extension must also be one RenvarenViewer supports.
		boolean allowDownload = G.instance.getSettings().getEmail().getAllowAttachmentDownload().getValue() && (!G.instance.getSettings().getGeneral().getRenvarenEnabled().getValue() || RenvarenViewer.isSupportedExtension(extension));
		if (allowDownload)
			attStatusView.setVisibility(View.VISIBLE);
		else
			attStatusView.setVisibility(View.GONE);


		// The size view is always hidden, whatever the settings.
		fileSizeView.setVisibility(View.GONE);

		ImageView itemImgView = (ImageView) convertView.findViewById(R.id.itemImg);
		// The type icon is chosen from the lowercased extension computed above.
		itemImgView.setImageResource(FileUtil.getFileIcon(extension));

		return convertView;
	}

}
