package dk.melvania.dme.android.filebrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.email.Mailbox;
import dk.melvania.dme.android.email.ui.EmailComposerActivity;
import dk.melvania.dme.android.email.viewer.ui.EmailViewerActivity;
import dk.melvania.dme.data.Blocks;
import dk.melvania.dme.renvaren.RenvarenViewer;
import dk.melvania.dme.settings.EmailSettings;
import dk.melvania.dme.settings.GeneralSettings;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.MailCollection;
import dk.melvania.stubs.server.UserState;

/**
 * Mails with attachments the attachment tests seed on the server before login: in the inbox
 * "Report" from Bob with a three-page report.docx and PHOTO.PNG, and "Files" with a vCard, a
 * CSV file and notes.xyz; in Sent "Slides" with slides.pptx. The viewer is on and may edit and
 * print, CSV files go to their app and attachments may be sent on. And the attachment lists' rows, tapped and long-pressed as a user does.
 */
public final class Attachments {
	/** A document of three pages */
	public static final byte[] REPORT = "Summary\fFigures\fBudget plan".getBytes(StandardCharsets.UTF_8);
	public static final byte[] CARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Lund;Eva;;;\r\nFN:Eva Lund\r\nEMAIL:eva@x.dk\r\nEND:VCARD\r\n"
			.getBytes(StandardCharsets.UTF_8);

	private Attachments() {
	}

	public static void seed(UserState user) {
		user.setting(GeneralSettings.PROFILE_RENVAREN_ENABLE, "1", Blocks.LOCKED);
		user.setting(GeneralSettings.PROFILE_RENVAREN_ALLOW_EDITING, "1", Blocks.LOCKED);
		user.setting(GeneralSettings.PROFILE_RENVAREN_ALLOW_PRINTING, "1", Blocks.LOCKED);
		user.setting(GeneralSettings.PROFILE_WHITELIST_FILE_TYPES, "*csv", Blocks.LOCKED);
		user.setting(EmailSettings.PROFILE_HIDE_SEND_AS_FUNCTION, "0", Blocks.LOCKED);
		Mailbox.mail(user, "m1", "folder_id", "1", "subject", "Report", "sender", "Bob <bob@x.dk>",
				"recipients", "anna@dme.dk", "sentDate", "2026-12-01T09:30", "body", "Attached", "read_mark", "1",
				"attachment_id", "a1|a2", "attachment_name", "report.docx|PHOTO.PNG", "attachment_size", "27|3");
		MailCollection.of(user).attachments.put("m1/a1", REPORT);
		Mailbox.mail(user, "m2", "folder_id", "2", "subject", "Slides", "sender", "Anna <anna@dme.dk>",
				"recipients", "bob@x.dk", "sentDate", "2026-12-02T09:30", "body", "Sent", "read_mark", "1",
				"attachment_id", "a3", "attachment_name", "slides.pptx", "attachment_size", "4");
		Mailbox.mail(user, "m3", "folder_id", "1", "subject", "Files", "sender", "Carl <carl@x.dk>",
				"recipients", "anna@dme.dk", "sentDate", "2026-11-30T09:30", "body", "Three files", "read_mark", "1",
				"attachment_id", "a4|a5|a6", "attachment_name", "card.vcf|data.csv|notes.xyz", "attachment_size", "80|3|5");
		MailCollection.of(user).attachments.put("m3/a4", CARD);
		MailCollection.of(user).attachments.put("m3/a5", "1,2".getBytes(StandardCharsets.UTF_8));
		MailCollection.of(user).attachments.put("m3/a6", "notes".getBytes(StandardCharsets.UTF_8));
	}

	/** Opens the mail with that subject from the inbox tile, and its attachments from the mail's clip */
	public static AttachmentsActivity open(TestApp app, Activity desktop, String subject) throws Exception {
		int row = java.util.Arrays.asList(Mailbox.subjects(desktop).split(", ")).indexOf(subject);
		Activity viewer = Mailbox.open(app, desktop, row, EmailViewerActivity.class);
		viewer.findViewById(R.id.attachment_clip).performClick();
		return app.next(AttachmentsActivity.class);
	}

	/** A new mail from the inbox's button */
	public static EmailComposerActivity newMail(TestApp app, Activity desktop) throws Exception {
		desktop.findViewById(R.id.fab).performClick();
		return app.next(EmailComposerActivity.class);
	}

	/** The mail's attachments, empty so far, and the choice of what to add (Files, Images, Word, ...) */
	public static AttachmentsActivity add(TestApp app, EmailComposerActivity composer, int choice) throws Exception {
		composer.findViewById(R.id.txtAttachments).performClick();
		AttachmentsActivity attachments = app.next(AttachmentsActivity.class);
		shadowOf(dialog(app, composer.getString(R.string.qtn_add_attachment))).clickOnItem(choice);
		app.idle();
		return attachments;
	}

	/**
	 * The device's gallery (MediaStore's provider) with the pictures given: returns their content
	 * URIs, ".../media/0", ".../media/1", ... A picture inserted is kept in memory and listed beside
	 * the first, as image{n}.jpg; a file scanned stays out of the gallery, at its file URI.
	 */
	public static Uri[] gallery(File... given) {
		List<File> pictures = new ArrayList<File>(Arrays.asList(given));
		ContentProvider gallery = new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
				MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
				cursor.addRow(new Object[] { pictures.get(Integer.parseInt(uri.getLastPathSegment())).getPath() });
				return cursor;
			}

			public String getType(Uri uri) {
				return "image/jpeg";
			}

			public Uri insert(Uri uri, ContentValues values) {
				pictures.add(new File(given[0].getParentFile(), "image" + pictures.size() + ".jpg"));
				Uri picture = Uri.withAppendedPath(uri, String.valueOf(pictures.size() - 1));
				shadowOf(getContext().getContentResolver()).registerOutputStream(picture, new ByteArrayOutputStream());
				return picture;
			}

			public Bundle call(String method, String arg, Bundle extras) {
				Bundle scanned = new Bundle();
				scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
				return scanned;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		gallery.attachInfo(RuntimeEnvironment.getApplication(), info);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, gallery);
		Uri[] uris = new Uri[given.length];
		for (int i = 0; i < uris.length; i++) {
			uris[i] = Uri.parse("content://media/external/images/media/" + i);
		}
		return uris;
	}

	/** The text another app reads at the content URI it was handed */
	public static String read(Uri uri) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Picks the file of that name in the file browser the attachments opened */
	public static void pick(TestApp app, Activity attachments, String name) throws Exception {
		FileBrowserListActivity browser = app.next(FileBrowserListActivity.class);
		ListView files = browser.getListView();
		app.waitFor(() -> files.getAdapter() != null);
		int row = 0;
		while (!((File) files.getAdapter().getItem(row)).getName().equals(name)) row++;
		tap(app, browser, row);
		app.finishTo(attachments);
	}

	/** Waits for a dialog with that title to show */
	public static AlertDialog dialog(TestApp app, String title) throws Exception {
		return app.waitFor(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			return latest != null && latest.isShowing() && title.equals(String.valueOf(shadowOf(latest).getTitle())) ? latest : null;
		});
	}

	/** Taps a row of the list */
	public static void tap(TestApp app, Activity activity, int row) throws Exception {
		ListView list = activity.findViewById(android.R.id.list);
		app.waitFor(() -> list.getAdapter() != null);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		app.idle();
	}

	/** Taps a row not downloaded yet, agrees to download it and follows the viewer it opens */
	public static RenvarenViewer view(TestApp app, Activity attachments, int row) throws Exception {
		tap(app, attachments, row);
		app.answer(R.string.qtn_G_DOWNLOAD_FROM_SERVER, DialogInterface.BUTTON_POSITIVE);
		return app.next(RenvarenViewer.class);
	}

	/** Long-presses a row of the list: the titles of its context menu */
	public static String menu(TestApp app, Activity activity, int row) throws Exception {
		ListView list = activity.findViewById(android.R.id.list);
		app.waitFor(() -> list.getChildCount() > row);
		list.getChildAt(row).performLongClick();
		app.idle();
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			titles.append(i == 0 ? "" : ", ").append(items.getAdapter().getItem(i));
		}
		return titles.toString();
	}

	/** Long-presses a row of the list and picks the context menu's item of that title */
	public static void menu(TestApp app, Activity activity, int row, String title) throws Exception {
		int item = java.util.Arrays.asList(menu(app, activity, row).split(", ")).indexOf(title);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = dialog.getListView();
		items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
		app.idle();
	}

	/** The rows of the list shown, as "name  size|subject(sender)", one a line */
	public static String rows(TestApp app, Activity activity) throws Exception {
		ListView list = activity.findViewById(android.R.id.list);
		app.waitFor(() -> list.getAdapter() != null);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.append(i == 0 ? "" : "\n").append(((TextView) row.findViewById(R.id.fileName)).getText())
					.append('|').append(((TextView) row.findViewById(R.id.subjects)).getText());
		}
		return rows.toString();
	}
}
