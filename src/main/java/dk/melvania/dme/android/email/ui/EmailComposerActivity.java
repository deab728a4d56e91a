package dk.melvania.dme.android.email.ui;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Html;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import dk.melvania.dme.G;
import dk.melvania.dme.android.addressbook.ui.AddressbookSearchActivity;
import dk.melvania.dme.android.contacts.ContactAccessor;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.android.email.EmailController;
import dk.melvania.dme.android.email.EmailImportance;
import dk.melvania.dme.android.filebrowser.AttachmentsActivity;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.android.ui.UiNavigator;
import dk.melvania.dme.data.Attachment;
import dk.melvania.dme.email.EmailUtil;
import dk.melvania.dme.ui.DmeOnClickListener;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a new mail, a reply, a reply to all, a forward or a draft. The mail edited is the item of
 * the current EmailController (built by the caller with its action code), or, when started by a
 * SEND, SENDTO or VIEW intent (directly or through the desktop), a new mail filled from that
 * intent. Send puts the mail in the outbox and starts the mail sync (2042); Save as draft keeps it
 * in the drafts folder.
 */
public class EmailComposerActivity extends DmeActivity {

	private static final int OPEN_ATTACHMENTS = 1;
	/** Request codes of the contact picker, plus the field index (0 to, 1 cc, 2 bcc). */
	private static final int PICK_CONTACT = 10;
	/** Request codes of the global address book search, plus the field index. */
	private static final int ADD_FROM_GAB = 20;

	private static final String QUERY_GAB = "QUERY";
	private static final String FILTER = "FILTER";

	public static final int FIELD_TO = 0;
	public static final int FIELD_CC = 1;
	public static final int FIELD_BCC = 2;

	private Email email;
	private EmailAutoCompleteTextView edTo;
	private EmailAutoCompleteTextView edCc;
	private EmailAutoCompleteTextView edBcc;
	private EditText edSubject;
	private EditText edBody;
	private Spinner spImportance;
	private TextView txtAttachments;

	/**
	 * The body as it was opened. A reply or forward starts with the quoted mail; the text typed
	 * above it goes into the HTML quote as well.
	 */
	private String initialBody;
	private String initialState;
	private final ContactAccessor mContactAccessor = ContactAccessor.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (G.instance.getStatus().moveToMainScreenIfCrashed(this))
			return;

		setContentView(R.layout.email_composer);

		Intent external = getExternalIntent();
		if (external != null) {
			email = createFromIntent(external);
			// The attachments screen works on the controller's item.
			new EmailController(email, 2029);
		} else {
			// An unknown action code leaves a placeholder item; it becomes a new mail.
			if (EmailController.instance == null || EmailController.instance.isNew())
				new EmailController(null, 2004);
			email = EmailController.instance.item;
		}

		edTo = createAddressControl(R.id.edTo, FIELD_TO);
		edCc = createAddressControl(R.id.edCc, FIELD_CC);
		edBcc = createAddressControl(R.id.edBcc, FIELD_BCC);
		edSubject = (EditText) findViewById(R.id.edSubject);
		edBody = (EditText) findViewById(R.id.edBody);
		txtAttachments = (TextView) findViewById(R.id.txtAttachments);
		spImportance = (Spinner) findViewById(R.id.spImportance);
		ArrayAdapter<CharSequence> importanceAdapter = ArrayAdapter.createFromResource(this,
				R.array.email_importance_items, android.R.layout.simple_spinner_item);
		importanceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spImportance.setAdapter(importanceAdapter);

		fillControls();
		initialBody = edBody.getText().toString();
		initialState = getControlsState();

		GApp.instance.setCurrentActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The attachments screen sets the list on the controller's item when it closes.
		if (email != null)
			updateAttachmentCount();
	}

	/**
	 * The starting intent when it carries a send action, else the one the desktop kept for this
	 * side step (it is used once).
	 */
	private Intent getExternalIntent() {
		if (isSendIntent(getIntent()))
			return getIntent();
		Intent kept = UiNavigator.getIntent();
		if (isSendIntent(kept)) {
			UiNavigator.resetIntent();
			return kept;
		}
		return null;
	}

	private static boolean isSendIntent(Intent intent) {
		if (intent == null || intent.getAction() == null)
			return false;
		String action = intent.getAction();
		return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)
				|| Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_VIEW.equals(action);
	}

	/**
	 * A new mail from a mailto: address (with its subject, body, cc and bcc parameters) and the
	 * standard send extras, with the shared files as attachments.
	 */
	private Email createFromIntent(Intent intent) {
		Email item = new EmailController(null, 2004).item;
		Uri data = intent.getData();
		if (data != null && "mailto".equalsIgnoreCase(data.getScheme())) {
			String part = data.getSchemeSpecificPart();
			String query = null;
			int q = part.indexOf('?');
			if (q >= 0) {
				query = part.substring(q + 1);
				part = part.substring(0, q);
			}
			item.recipients = joinAddresses(item.recipients, decode(part));
			if (query != null) {
				for (String param : query.split("&")) {
					int eq = param.indexOf('=');
					if (eq <= 0)
						continue;
					String name = param.substring(0, eq).toLowerCase();
					String value = decode(param.substring(eq + 1));
					if (name.equals("subject"))
						item.subject = value;
					else if (name.equals("body"))
						item.body = value;
					else if (name.equals("cc"))
						item.cc = joinAddresses(item.cc, value);
					else if (name.equals("bcc"))
						item.bcc = joinAddresses(item.bcc, value);
					else if (name.equals("to"))
						item.recipients = joinAddresses(item.recipients, value);
				}
			}
		}

		item.recipients = joinAddresses(item.recipients, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		item.cc = joinAddresses(item.cc, intent.getStringArrayExtra(Intent.EXTRA_CC));
		item.bcc = joinAddresses(item.bcc, intent.getStringArrayExtra(Intent.EXTRA_BCC));
		if (intent.hasExtra(Intent.EXTRA_SUBJECT))
			item.subject = StringUtil.nullToEmpty(intent.getStringExtra(Intent.EXTRA_SUBJECT));
		CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
		if (text != null)
			item.body = text.toString();

		List<Uri> streams = new ArrayList<Uri>();
		if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
			ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (list != null)
				streams.addAll(list);
		} else if (intent.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri) {
			streams.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
		}
		if (!streams.isEmpty()) {
			List<Attachment> attachments = new ArrayList<Attachment>(item.getAttachments());
			for (Uri uri : streams) {
				try {
					attachments.add(attachFromUri(uri, item));
				} catch (IOException e) {
					G.instance.getStatus().setStatus(getString(R.string.UnableToStoreAttachment), true, 5);
				}
			}
			item.setAttachments(attachments);
		}
		return item;
	}

	/**
	 * Copies the shared content to a file named as the sender named it, and stores a secure copy of
	 * that file as the attachment. The plain copy is removed.
	 */
	private Attachment attachFromUri(Uri uri, Email item) throws IOException {
		if (isOwnPrivateUri(uri))
			throw new IOException("Unable to read " + uri);
		String name = null;
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst())
						name = cursor.getString(0);
				} finally {
					cursor.close();
				}
			}
		}
		if (StringUtil.isNullOrEmpty(name))
			name = uri.getLastPathSegment();
		if (StringUtil.isNullOrEmpty(name))
			name = "attachment";
		name = new File(name).getName();

		File dir = new File(getCacheDir(), "compose_" + System.currentTimeMillis());
		if (!dir.mkdirs() && !dir.isDirectory())
			throw new IOException("Unable to create " + dir);
		File copy = new File(dir, name);
		InputStream in = getContentResolver().openInputStream(uri);
		if (in == null)
			throw new IOException("Unable to read " + uri);
		try {
			OutputStream out = new FileOutputStream(copy);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0)
					out.write(buffer, 0, read);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		try {
			return Attachment.createSecureCopy(copy.getAbsolutePath(), item.getDmeId(), item.parentType);
		} finally {
			copy.delete();
			dir.delete();
		}
	}

	/**
	 * True when the content lies in this app's own data directory or comes from one of its
	 * providers that other apps cannot open.
	 */
	private boolean isOwnPrivateUri(Uri uri) throws IOException {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			if (uri.getPath() == null)
				return false;
			String path = new File(uri.getPath()).getCanonicalPath();
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		}
		if ("content".equalsIgnoreCase(uri.getScheme()) && uri.getAuthority() != null) {
			ProviderInfo info = getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
			return info != null && getPackageName().equals(info.packageName) && !info.exported;
		}
		return false;
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return value;
		}
	}

	private static String joinAddresses(String field, String... addresses) {
		StringBuilder sb = new StringBuilder(StringUtil.nullToEmpty(field));
		if (addresses != null) {
			for (String address : addresses) {
				if (StringUtil.isNullOrEmpty(address) || StringUtil.isNullOrEmpty(address.trim()))
					continue;
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(address.trim());
			}
		}
		return sb.toString();
	}

	/**
	 * Suggestions come after one typed character. The "search" and "GAB" rows of the suggestions
	 * open the contact picker or the global address book search for this field.
	 */
	private EmailAutoCompleteTextView createAddressControl(int id, final int field) {
		final EmailAutoCompleteTextView control = (EmailAutoCompleteTextView) findViewById(id);
		control.setThreshold(1);
		control.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				if (!(view instanceof RelativeLayout) || ((RelativeLayout) view).getChildCount() != 2)
					return;
				View label = ((RelativeLayout) view).getChildAt(1);
				if (!(label instanceof TextView))
					return;
				String text = ((TextView) label).getText().toString();
				if (text.equals(getString(R.string.qtn_LAB_SEARCH))) {
					startActivityForResult(mContactAccessor.getContactPickerIntent(), PICK_CONTACT + field);
					removeLabelText(control);
				} else if (text.equals(getString(R.string.qtn_GAB_LABEL))) {
					Intent search = new Intent(getApplication(), AddressbookSearchActivity.class);
					search.putExtra(QUERY_GAB, true);
					EmailAutoCompleteAdapter adapter = (EmailAutoCompleteAdapter) control.getAdapter();
					if (adapter != null)
						search.putExtra(FILTER, adapter.getLastTypedFilter());
					startActivityForResult(search, ADD_FROM_GAB + field);
					removeLabelText(control);
				}
			}
		});
		return control;
	}

	/**
	 * A label row is converted to an empty address followed by ", "; that separator is dropped.
	 */
	private static void removeLabelText(EditText control) {
		String text = control.getText().toString();
		if (text.endsWith(", "))
			control.setText(text.substring(0, text.length() - 2));
		control.setSelection(control.getText().length());
	}

	private EditText getAddressField(int field) {
		switch (field) {
			case FIELD_CC:
				return edCc;
			case FIELD_BCC:
				return edBcc;
			default:
				return edTo;
		}
	}

	/**
	 * Adds an address picked from the contacts to the field given by from (0 to, 1 cc, 2 bcc).
	 */
	public void appendField(final String field, int from) {
		EditText control = getAddressField(from);
		control.append(field + ", ");
		control.setSelection(control.getText().toString().length());
	}

	private void fillControls() {
		edTo.setText(email.recipients);
		edCc.setText(email.cc);
		edBcc.setText(email.bcc);
		edSubject.setText(email.subject);
		edBody.setText(email.body);
		spImportance.setSelection(importanceToPosition(email.importance));
		updateAttachmentCount();
	}

	private static int importanceToPosition(int importance) {
		switch (importance) {
			case EmailImportance.HIGH:
				return 0;
			case EmailImportance.LOW:
				return 2;
			default:
				return 1;
		}
	}

	private static int positionToImportance(int position) {
		switch (position) {
			case 0:
				return EmailImportance.HIGH;
			case 2:
				return EmailImportance.LOW;
			default:
				return EmailImportance.NORMAL;
		}
	}

	private String getControlsState() {
		return edTo.getText() + "\n" + edCc.getText() + "\n" + edBcc.getText() + "\n" + edSubject.getText()
				+ "\n" + edBody.getText() + "\n" + spImportance.getSelectedItemPosition() + "\n"
				+ email.getAttachments().size();
	}

	private static String trimAddresses(String addresses) {
		String value = addresses.trim();
		while (value.endsWith(","))
			value = value.substring(0, value.length() - 1).trim();
		return value;
	}

	private void fillEmailFromControls() {
		email.recipients = trimAddresses(edTo.getText().toString());
		email.cc = trimAddresses(edCc.getText().toString());
		email.bcc = trimAddresses(edBcc.getText().toString());
		email.subject = edSubject.getText().toString();
		email.importance = positionToImportance(spImportance.getSelectedItemPosition());

		String body = edBody.getText().toString();
		if (!StringUtil.isNullOrEmpty(email.htmlBody) && !body.equals(initialBody)) {
			if (body.endsWith(initialBody)) {
				// Only text above the quote was added: it goes above the quote in the HTML too.
				String added = body.substring(0, body.length() - initialBody.length());
				String addedHtml = Html.escapeHtml(added).replace("\n", "<br>");
				email.htmlBody = StringUtil.injectTextToHtml(email.htmlBody, "<body", "<div dir=\"auto\">" + addedHtml + "</div>");
			} else {
				// The quote itself was edited, so the plain text is what is sent.
				email.htmlBody = "";
			}
			initialBody = body;
		}
		email.body = body;
	}

	private void updateAttachmentCount() {
		int count = email.getAttachments().size();
		txtAttachments.setText(getString(R.string.qtn_attachments) + " (" + count + ")");
		boolean allowed = G.instance.getSettings().getEmail().getAllowAttachmentUpload().getValue();
		txtAttachments.setVisibility(allowed || count > 0 ? View.VISIBLE : View.GONE);
	}

	public void onAttachments(View view) {
		fillEmailFromControls();
		Intent intent = new Intent(this, AttachmentsActivity.class);
		intent.putExtra(AttachmentsActivity.PARAM_ITEM_TYPE, 1);
		intent.putExtra(AttachmentsActivity.PARAM_EDITABLE, G.instance.getSettings().getEmail().getAllowAttachmentUpload().getValue());
		startActivityForResult(intent, OPEN_ATTACHMENTS);
	}

	/**
	 * Returns the addresses that do not look like mail addresses, comma separated, or "" when all
	 * do.
	 */
	private String getInvalidAddresses() {
		StringBuilder invalid = new StringBuilder();
		for (String field : new String[] { email.recipients, email.cc, email.bcc }) {
			for (String address : StringUtil.splitEmails(field)) {
				String plain = StringUtil.extractEmail(address.trim()).trim();
				if (!EmailUtil.isEmailCorrect(plain) || !Patterns.EMAIL_ADDRESS.matcher(plain).matches()) {
					if (invalid.length() > 0)
						invalid.append(", ");
					invalid.append(address.trim());
				}
			}
		}
		return invalid.toString();
	}

	public void onSend(View view) {
		fillEmailFromControls();
		if (StringUtil.isNullOrEmpty(email.recipients) && StringUtil.isNullOrEmpty(email.cc)
				&& StringUtil.isNullOrEmpty(email.bcc)) {
			G.instance.getStatus().setStatus(getString(R.string.email_no_recipients), true, 5);
			return;
		}
		if (G.instance.getSettings().getEmail().getEmailValidation().getValue()) {
			String invalid = getInvalidAddresses();
			if (!StringUtil.isNullOrEmpty(invalid)) {
				G.instance.getUserNotification().displayMessage(this, "", getString(R.string.email_invalid_addresses, invalid));
				return;
			}
		}
		if (G.instance.getSettings().getEmail().getPromptToSendoutEmail().getValue()) {
			G.instance.getUserNotification().displayQuestion(this, "", getString(R.string.email_send_now_question),
					new DmeOnClickListener() {
						@Override
						public void onClick(Object source, int index) {
							send();
						}
					}, null);
		} else {
			send();
		}
	}

	/**
	 * The mail goes to the outbox; the sync started here uploads it and moves it to sent.
	 */
	private void send() {
		G.instance.getEmailProvider().sendEmail(email);
		G.instance.getCommandHandler().invokeCommandFromUI(2042);
		setResult(RESULT_OK);
		finish();
	}

	public void onSaveDraft(View view) {
		fillEmailFromControls();
		saveDraft();
	}

	/**
	 * Drafts stay on the phone (folder "3"); saving again replaces the stored draft.
	 */
	private void saveDraft() {
		email.folderID = "3";
		email.read_mark = true;
		email.sentDate = System.currentTimeMillis();
		G.instance.getEmailProvider().update(email, true);
		setResult(RESULT_OK);
		finish();
	}

	public void onDiscard() {
		finish();
	}

	/**
	 * Leaving with changes asks whether to keep them as a draft.
	 */
	private void onLeave() {
		if (getControlsState().equals(initialState)) {
			finish();
			return;
		}
		G.instance.getUserNotification().displayQuestion(this, "", getString(R.string.qtn_G_SAVE_AS_DRAFT),
				new DmeOnClickListener() {
					@Override
					public void onClick(Object source, int index) {
						fillEmailFromControls();
						saveDraft();
					}
				}, new DmeOnClickListener() {
					@Override
					public void onClick(Object source, int index) {
						onDiscard();
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			onLeave();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == OPEN_ATTACHMENTS) {
			updateAttachmentCount();
			return;
		}
		if (requestCode >= PICK_CONTACT && requestCode <= PICK_CONTACT + FIELD_BCC) {
			if (resultCode == RESULT_OK && data != null && data.getData() != null)
				mContactAccessor.getContactsApi(data.getData(), getApplicationContext(), requestCode - PICK_CONTACT);
		} else if (requestCode >= ADD_FROM_GAB && requestCode <= ADD_FROM_GAB + FIELD_BCC) {
			EditText control = getAddressField(requestCode - ADD_FROM_GAB);
			if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
				String query = StringUtil.nullToEmpty(data.getExtras().getString(QUERY_GAB));
				// The result ends in ", ", like the text appended by appendField.
				if (query.endsWith(", "))
					query = query.substring(0, query.length() - 2);
				if (!StringUtil.isNullOrEmpty(query))
					control.append(query + ", ");
			}
			control.setSelection(control.getText().length());
		}
	}
}
