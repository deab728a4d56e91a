/*
 * Lets the user create a new contact or edit one held in the app's secure contact table, using a
 * form of EditText fields. onCreate picks the driving intent (one parked in UiNavigator wins over
 * the launch intent), loads the record into an Addressbook by row id or by a native contact id
 * taken from a contacts URI, and copies it into the fields. onResume creates or reattaches a
 * BindDataTask whenever the user is logged in and unlocked. Saving runs that task: it shows a
 * progress dialog, copies the field text back into the shared addressbook object, and passes it to
 * the injected AddressbookRouter for insert or update before closing. The back key and the
 * previous button ask before discarding unless the five name and company fields are blank.
 */
package dk.melvania.dme.android.addressbook.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import dk.melvania.dme.G;
import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.addressbook.AddressbookRouter;
import dk.melvania.dme.android.addressbook.data.ContactSerializer;
import dk.melvania.dme.android.addressbook20.AddressbookProviderAndroid;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.provider.table.DmeContact;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.android.ui.DmeMenu;
import dk.melvania.dme.android.ui.DmeToast;
import dk.melvania.dme.android.ui.UiNavigator;
import dk.melvania.dme.data.LanguageUtil;
import dk.melvania.dme.ui.DmeOnClickListener;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Implements OnClickListener so the save and previous toolbar images can route their clicks to
 * onClick on this activity.
 */
public class AddEditContactActivity extends DmeActivity implements OnClickListener {

	/**
	 * Log tag used when onPostExecute swallows a failure while closing the progress dialog.
	 */
	private static final String TAG = "TabAddContact";
	/**
	 * Characters the phone key listener admits: digits, plus and minus, so spaces, parentheses or
	 * letters cannot be typed into phone fields.
	 */
	private static final String ACCEPTED_DIGITS = "0123456789+-";
	private static final String CATEGORY_ACTION = "CategoryAction";

	private EditText txtLastName;
	private EditText txtFirstName;
	private EditText txtCompany;
	private EditText txtDepartment;
	private EditText txtTitle;
	private EditText txtDescription;
	private EditText txtNickname;

	private EditText txtStreet;
	private EditText txtCity;
	private EditText txtRegion;
	private EditText txtPostalCode;
	private EditText txtCountry;

	private EditText txtOffStreet;
	private EditText txtOffCity;
	private EditText txtOffRegion;
	private EditText txtOffPostalCode;
	private EditText txtOffCountry;

	private EditText txtPO;

	private EditText txtMiddleName;

	private EditText txtOffPO;

	private EditText txtOfficePhone;

	private EditText txtOfficeFax;

	private EditText txtOfficeMobile;

	private EditText txtHomePhone;

	private EditText txtHomeMobile;

	private EditText txtHomeFax;

	private EditText txtPhone;

	private EditText txtOfficeInternetPhone;

	private EditText txtHomeInternetPhone;

	private EditText txtHomeEmail;

	private EditText txtOfficeEmail;

	private EditText txtEmail;

	/**
	 * One listener instance is shared by all the phone fields in initListeners; it keeps no
	 * per-field state, so sharing is possible.
	 */
	private DigitsKeyListener keyListener = DigitsKeyListener
			.getInstance(ACCEPTED_DIGITS);

	/**
	 * Options menu item ids; onPrepareOptionsMenu shows either this one or EDIT_CONTACT depending
	 * on the intent action.
	 */
	private static final int ADD_CONTACT = 1;

	/**
	 * Request code checked in onActivityResult; it shares the value 1 with ADD_CONTACT, but the
	 * two are used as different kinds of id.
	 */
	private static final int EDIT_CATEGORY = 1;

	private static final int EDIT_CONTACT = 3;

	private static final int CANCEL = 4;

	/**
	 * Classifies incoming edit URIs so onCreate can tell a contacts lookup URI from one that
	 * simply ends in a numeric id.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);

	private static final int LOOKUP = 1;

	static {
		// Matches URIs of the form contacts/lookup/<key>/<number>: '*' takes any single path
		// segment and '#' takes a number.
		URI_MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*/#",
				LOOKUP);
	}

	/**
	 * The intent that drives this screen; its action (edit or insert) decides the title, the menu
	 * item shown and whether a save inserts or updates.
	 */
	private Intent intent;

	/**
	 * Row _id in the secure table, read from the "id" extra in the secureFlag edit path; defaults
	 * to -1 when the extra is absent.
	 */
	private long mItemId;

	/**
	 * Besides naming the dialogs, these ids are passed to BindDataTask, and doInBackground
	 * picks insert or update by them.
	 */
	private static final int ADD_PROGRESS_DIALOG_ID = 0;
	private static final int EDIT_PROGRESS_DIALOG_ID = 1;

	/**
	 * Date picker dialog ids, handled by onCreateDialog alongside the two progress dialog ids.
	 */
	private static final int BIRTHDAY_DIALOG_ID = 2;

	private static final int ANNIVERSARY_DIALOG_ID = 3;

	/**
	 * The record being edited. onCreate builds it, extras may prefill it, bindDataToControls shows
	 * it, and the background task overwrites its fields from the form before handing it to the
	 * router.
	 */
	private Addressbook addressbook;

	private EditText txtIm1;

	/**
	 * Injected router that stores the contact; the task passes it the configured contact security
	 * mode with every insert or update.
	 */
	@Inject
	private AddressbookRouter addressbookRouter;

	/**
	 * Builds the form, resolves which record to show, then binds it; if no record can be resolved
	 * the screen shows a toast and closes.
	 */
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setTheme(R.style.AppTheme);

		// When the app status reports a crash and moves to the main screen, setup stops here,
		// before any layout or data work.
		if (G.instance.getStatus().moveToMainScreenIfCrashed(this)) {
			return;
		}

		DmeActivity.requestWindowFeature(this);
		setContentView(R.layout.add_edit_contact_layout);

		// An intent parked by onResume before redirecting to login is used once and then cleared,
		// so returning after login reopens the same add or edit request.
		Intent uiIntent = UiNavigator.getIntent();
		if (uiIntent != null) {
			UiNavigator.resetIntent();
			intent = uiIntent;
		} else {
			intent = getIntent();
		}

		String title;
		// Only ACTION_EDIT gives the edit title; every other action gets the add title here, and
		// unsupported actions are rejected further down.
		if (intent.getAction().equals(Intent.ACTION_EDIT)) {
			title = getResources().getString(R.string.qtn_txt_contact_edit);
		} else {
			title = getResources().getString(R.string.qtn_ADD_CONTACT);
		}

		((TextView) findViewById(R.id.title_text)).setText(title);

		// The views must be looked up by the init methods before listeners, input types or bound
		// data are applied to them, so this order matters.
		initToolBarmenu();

		initGeneralFields();
		initAddressFields();
		initPhonesFields();
		initEmailsFields();
		initOthersFields();
		initListeners();
		initPhoneInputType();
		initCalendar();

		// With secureFlag set the "id" extra names the row directly; without it the contact comes
		// from a contacts URI and is matched on the nativeid column.
		if (intent.getBooleanExtra("secureFlag", false)) {
			if (intent.getAction().equals(Intent.ACTION_EDIT)) {
				mItemId = intent.getLongExtra("id", -1L);
				Cursor cursor = getContentResolver().query(
						DmeContact.SecureContact.CONTENT_URI, null, "_id=" + mItemId,
						null, null);
				// When no row matches, addressbook stays null and the null check further down
				// shows a toast and closes the screen.
				if (cursor.moveToFirst()) {
					addressbook = bindToAddressbook(cursor);
				}
				cursor.close();
			} else if (intent.getAction().equals(Intent.ACTION_INSERT)) {
				addressbook = new Addressbook();
			} else {
				throw new IllegalArgumentException(
						"Action is not supported by DME Addressbook.");
			}
		} else {
			// Edit without secureFlag: the intent data URI identifies the contact in the platform
			// contacts store.
			if (intent.getAction().equals(Intent.ACTION_EDIT)) {
				Uri mUri = intent.getData();
				long myContactId;
				// A plain URI such as .../raw_contacts/42 yields 42 from its last segment; a
				// lookup URI is first resolved to a contact id and then to a raw contact id, which
				// is what the nativeid column is queried with.
				if (URI_MATCHER.match(mUri) != LOOKUP) {
					myContactId = ContentUris.parseId(mUri);
				} else {
					long contactId = AddressbookProviderAndroid
							.queryForContactId(getContentResolver(), mUri);
					myContactId = AddressbookProviderAndroid
							.queryForRawContactId(getContentResolver(),
									contactId);
				}
				Cursor cursor = getContentResolver().query(
						DmeContact.SecureContact.CONTENT_URI, null,
						"nativeid=" + myContactId, null, null);

				// No secure row for that native id means the contact is not one this app stores,
				// so the user is told and the screen closes before any binding.
				if (cursor.moveToFirst()) {
					addressbook = bindToAddressbook(cursor);
				} else {
					DmeToast.makeText(getBaseContext(),
							getString(R.string.qtnTxtLabelContactNonDME),
							false).show();
					cursor.close();
					finish();
					return;
				}
				cursor.close();

			} else if (intent.getAction().equals(Intent.ACTION_INSERT)) {
				addressbook = new Addressbook();
			} else {
				throw new IllegalArgumentException(
						"Action is not supported by DME Addressbook.");
			}
		}

		// Caller-supplied values overwrite the loaded ones before binding: "phone" fills the
		// office phone, otherwise "email" fills the main address; "offmail" is applied
		// independently of both.
		if (intent.hasExtra("phone")) {
			addressbook.offPhone = intent.getStringExtra("phone");
		} else if (intent.hasExtra("email")) {
			addressbook.emailAddr = intent.getStringExtra("email");
		}

		if (intent.hasExtra("offmail")) {
			addressbook.officeEmail = intent.getStringExtra("offmail");
		}

		DmeMenu.showActionBarOverflowMenuBtnIfNeed(this);

		// addressbook can still be null here only from the secureFlag path with no matching row.
		if (addressbook != null) {
			bindDataToControls();
		} else {
			DmeToast.makeText(this,
					getString(R.string.qtnTxtLabelContactNonDME)).show();
			finish();
		}

		// Swallow long presses so no text can be copied when copy/paste is not allowed
		if (!G.instance.getSettings().getSecurity().getAllowCopyPasteFlag()
				.getValue()) {

			// Returning true marks the long press as consumed, so the field's own selection and
			// copy actions never start; every text field gets the same listener below.
			txtFirstName.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View paramView) {
					return true;
				}
			});

			// The furigana fields get the same treatment even though initGeneralFields hides their
			// sections for non-Japanese system languages.
			txtFuriganaYomiFirstName.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});

			txtLastName.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View paramView) {
					return true;
				}
			});

			txtFuriganaYomiLastName.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});

			txtMiddleName.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			txtCompany.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			txtFuriganaYomiCompanyName.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			txtDepartment.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			txtTitle.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			txtDescription.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			txtNickname.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			txtStreet.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			txtPO.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			txtCity.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			txtRegion.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			txtPostalCode.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			txtCountry.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});

			txtOffStreet.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			txtOffPO.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			txtOffCity.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			txtOffRegion.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			txtOffPostalCode.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});

			txtOffCountry.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});

			txtOfficePhone.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			txtOfficeFax.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});

			txtOfficeMobile.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});

			txtHomePhone.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});

			txtHomeMobile.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});

			txtHomeFax.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});

			txtPhone.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});

			txtOfficeInternetPhone
					.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							return true;
						}
					});

			txtHomeInternetPhone
					.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							return true;
						}
					});

			txtHomeEmail.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});

			txtOfficeEmail.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});

			txtEmail.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});

			txtIm1.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});

		}

	}

	/**
	 * The save task is created here rather than in onCreate, so it exists only while the user is
	 * logged in and unlocked. After a configuration change getLastNonConfigurationInstance returns
	 * the task detached in onRetainNonConfigurationInstance, and attach points it at this new
	 * activity so its dialogs and finish reach the visible screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (G.instance.getUser().isLoggedIn()
				&& !G.instance.getUser().isLocked()) {
			task = (BindDataTask) getLastNonConfigurationInstance();
			if (task == null) {
				task = new BindDataTask(this);
			} else {
				task.attach(this);
			}
		} else {
			// Remember the intent so it can be reused after login
			UiNavigator.setIntent(this);
			Intent loginIntent = new Intent(GApp.instance,
					GApp.instance.getLoginScreenClass());
			loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // flag
																	// to
																	// go
																	// to
																	// top
																	// and
																	// finish
																	// if
																	// already
																	// active
			startActivity(loginIntent);
			// Closing this screen leaves only the login screen; after login the parked intent
			// recreates it.
			finish();
		}
	}

	/**
	 * Marks a status update on the address book provider and records desktop activity before
	 * dispatching to edit or add by the intent action.
	 */
	public void onSaveContact(View v) {

		G.instance.getDmeAddressbookProvider().SetStatusUpdate(true);
		G.instance.getStatus().updateDesktopActivity();

		if (intent.getAction().equals(Intent.ACTION_EDIT))
			editContact();
		else
			addContact();
	}

	/**
	 * Installs the digit filter on each phone field; initPhoneInputType runs after this and
	 * changes only the keyboard type, so the filter stays in place.
	 */
	private void initListeners() {

		txtOfficePhone.setKeyListener(keyListener);
		txtOfficePhone.setKeyListener(keyListener);
		txtOfficeFax.setKeyListener(keyListener);
		txtOfficeMobile.setKeyListener(keyListener);
		txtHomePhone.setKeyListener(keyListener);
		txtHomeMobile.setKeyListener(keyListener);
		txtHomeFax.setKeyListener(keyListener);
		txtPhone.setKeyListener(keyListener);
		txtOfficeInternetPhone.setKeyListener(keyListener);
		txtHomeInternetPhone.setKeyListener(keyListener);

	}

	/**
	 * Seeds the stored date with today; Calendar.MONTH is zero-based, so January is stored as 0.
	 */
	private void initCalendar() {
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Adds save, edit and cancel items; onPrepareOptionsMenu then hides whichever of save or edit
	 * does not fit the current action.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, ADD_CONTACT, 0, getString(R.string.qtn_save)).setIcon(
				android.R.drawable.ic_menu_add);

		menu.add(0, EDIT_CONTACT, 0, getString(R.string.qtn_edit_mnu)).setIcon(
				android.R.drawable.ic_menu_save);

		menu.add(0, CANCEL, 0, getString(R.string.qtn_cancel)).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Runs before each menu display: an edit intent shows only the edit item, any other action
	 * shows only the save item.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem mi = menu.findItem(EDIT_CONTACT);
		MenuItem mi1 = menu.findItem(ADD_CONTACT);

		if (intent.getAction().equals(Intent.ACTION_EDIT)) {

			mi.setVisible(true);
			mi1.setVisible(false);

		} else {
			mi.setVisible(false);
			mi1.setVisible(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * An AsyncTask can run only once, so any status other than PENDING (running or finished) makes
	 * a repeated save request return without doing anything.
	 */
	private void addContact() {
		if (task.getStatus() != AsyncTask.Status.PENDING) {
			return;
		}
		// ADD_PROGRESS_DIALOG_ID makes doInBackground call insert; the command handler is notified
		// after the task starts.
		task.execute(new Integer[] { ADD_PROGRESS_DIALOG_ID });
		G.instance.getCommandHandler().invokeCommandFromUI(2079);
	}

	/**
	 * Same guard as addContact; EDIT_PROGRESS_DIALOG_ID makes doInBackground call update instead
	 * of insert.
	 */
	private void editContact() {
		if (task.getStatus() != AsyncTask.Status.PENDING) {
			return;
		}
		task.execute(new Integer[] { EDIT_PROGRESS_DIALOG_ID });
		G.instance.getCommandHandler().invokeCommandFromUI(2079);
	}

	/**
	 * Each handled item still falls through to the superclass call, whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case CANCEL: {
			finish();
		}
			break;

		case ADD_CONTACT: {
			addContact();
		}
			break;

		case EDIT_CONTACT: {
			editContact();

		}
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the contact off the UI thread. Its single parameter is a progress dialog id that both
	 * names the dialog to show and selects insert or update; returning it lets onPostExecute
	 * dismiss the same dialog. The activity reference is swapped across configuration changes
	 * through attach and detach.
	 */
	private class BindDataTask extends
			AsyncTask<Integer, Integer, Integer> {

		private AddEditContactActivity activity = null;

		public BindDataTask(AddEditContactActivity activity) {
			attach(activity);
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			// publishProgress runs onProgressUpdate on the UI thread, so the progress dialog
			// appears before the store work starts.
			publishProgress(params[0]);

			try {
				// A ParseException from copying the form is only logged; the save still goes ahead
				// with whatever fields were set.
				bindDataToAddressBook();
			} catch (ParseException e) {
				Log.e("Parse Exception", e.toString());
				
			}
			// ADD_PROGRESS_DIALOG_ID leads to an insert and EDIT_PROGRESS_DIALOG_ID to an update.
			// The configured contact security mode is passed to the router with either.
			if (params[0] == ADD_PROGRESS_DIALOG_ID)

				addressbookRouter.insert(G.instance.getSettings().getContact()
						.getSecurityMode().getValue(), addressbook);
			else if (params[0] == EDIT_PROGRESS_DIALOG_ID) {

				addressbookRouter.update(G.instance.getSettings().getContact()
						.getSecurityMode().getValue(), addressbook);
			}

			// Returned unchanged so onPostExecute knows which dialog id to dismiss.
			return params[0];
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// showDialog with this id creates the progress dialog through onCreateDialog the first
			// time and runs onPrepareDialog to set its message.
			activity.showDialog(values[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// dismissDialog throws IllegalArgumentException when no dialog with that id was shown,
			// and a detached task has a null activity; both are caught and logged, and in either
			// case finish is not reached.
			try {
				activity.dismissDialog(result);

				activity.finish();

			} catch (NullPointerException e) {
				Log.e(TAG, e.getMessage() == null ? "" : e.getMessage());
			} catch (IllegalArgumentException e) {
				Log.e(TAG, e.getMessage() == null ? "" : e.getMessage());
			}

		}

		/**
		 * Called before the task is handed across a configuration change so it holds no reference
		 * to the activity being destroyed.
		 */
		void detach() {
			activity = null;
		}

		void attach(AddEditContactActivity activity) {
			this.activity = activity;
		}
	}

	/**
	 * Builds a fresh Addressbook from the row the cursor is positioned on; the caller must have
	 * moved the cursor to a row. The header and details blobs are decoded by ContactSerializer
	 * into the same object.
	 */
	private Addressbook bindToAddressbook(Cursor cursor) {
		Addressbook addressbook = new Addressbook();
		addressbook.rowId = cursor.getInt(cursor
				.getColumnIndex("_id"));
		addressbook.nativeId = cursor.getLong(cursor
				.getColumnIndex("nativeid"));
		addressbook.hash = cursor.getString(cursor
				.getColumnIndex("hash"));
		ContactSerializer.readHeader(addressbook, cursor.getBlob(cursor
				.getColumnIndex("header")));
		ContactSerializer.readDetails(addressbook, cursor.getBlob(cursor
				.getColumnIndex("details")));

		return addressbook;
	}

	/**
	 * Overwrites every form-backed field of the shared addressbook with the current text,
	 * including empty strings for blank fields; fields without a control, such as rowId and
	 * nativeId, keep their loaded values.
	 */
	private void bindDataToAddressBook() throws ParseException {
		addressbook.firstName = txtFirstName.getText().toString();
		addressbook.furiganaYomiFirstName = txtFuriganaYomiFirstName.getText()
				.toString();
		addressbook.lastName = txtLastName.getText().toString();
		addressbook.furiganaYomiLastName = txtFuriganaYomiLastName.getText()
				.toString();
		addressbook.middleName = txtMiddleName.getText().toString();
		addressbook.companyName = txtCompany.getText().toString();
		addressbook.furiganaYomiCompanyName = txtFuriganaYomiCompanyName
				.getText().toString();
		addressbook.department = txtDepartment.getText().toString();
		addressbook.title = txtTitle.getText().toString();
		addressbook.description = txtDescription.getText().toString();
		addressbook.title = txtTitle.getText().toString();
		addressbook.nickName = txtNickname.getText().toString();
		addressbook.homeStreet = txtStreet.getText().toString();
		addressbook.homePo = txtPO.getText().toString();
		addressbook.homeCity = txtCity.getText().toString();
		addressbook.homeState = txtRegion.getText().toString();
		addressbook.homeZip = txtPostalCode.getText().toString();
		addressbook.homeCountry = txtCountry.getText().toString();
		addressbook.offStreet = txtOffStreet.getText().toString();
		addressbook.offPo = txtOffPO.getText().toString();
		addressbook.offCity = txtOffCity.getText().toString();
		addressbook.offState = txtOffRegion.getText().toString();
		addressbook.offZip = txtOffPostalCode.getText().toString();
		addressbook.offCountry = txtOffCountry.getText().toString();
		addressbook.offPhone = txtOfficePhone.getText().toString();
		addressbook.officeFax = txtOfficeFax.getText().toString();
		addressbook.officeMobile = txtOfficeMobile.getText().toString();
		addressbook.homePhone = txtHomePhone.getText().toString();
		addressbook.homeMobile = txtHomeMobile.getText().toString();
		addressbook.homeFax = txtHomeFax.getText().toString();
		addressbook.phone = txtPhone.getText().toString();
		addressbook.officeInternetPhone = txtOfficeInternetPhone.getText()
				.toString();
		addressbook.homeInternetPhone = txtHomeInternetPhone.getText()
				.toString();
		addressbook.homeEmail = txtHomeEmail.getText().toString();
		addressbook.officeEmail = txtOfficeEmail.getText().toString();
		addressbook.emailAddr = txtEmail.getText().toString();
		addressbook.im = txtIm1.getText().toString();

	}

	/**
	 * Copies the record into the form and sets word capitalisation on name, company, department,
	 * title and address fields, so the keyboard capitalises the first letter of each word.
	 */
	private void bindDataToControls() {

		txtFirstName
				.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		txtFirstName.setText(addressbook.firstName);
		txtFuriganaYomiFirstName.setText(addressbook.furiganaYomiFirstName);
		txtLastName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		txtLastName.setText(addressbook.lastName);
		txtFuriganaYomiLastName.setText(addressbook.furiganaYomiLastName);
		txtMiddleName.setText(addressbook.middleName);
		txtCompany.setText(addressbook.companyName);
		txtCompany.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		txtFuriganaYomiCompanyName
				.setText(addressbook.furiganaYomiCompanyName);
		txtDepartment.setText(addressbook.department);
		txtDepartment.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		txtTitle.setText(addressbook.title);
		txtTitle.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		txtDescription.setText(addressbook.description);
		txtNickname.setText(addressbook.nickName);
		txtStreet.setText(addressbook.homeStreet);
		txtStreet.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		txtPO.setText(addressbook.homePo);
		txtCity.setText(addressbook.homeCity);
		txtCity.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		txtRegion.setText(addressbook.homeState);
		txtRegion.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		txtPostalCode.setText(addressbook.homeZip);
		txtCountry.setText(addressbook.homeCountry);
		txtCountry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		txtOffStreet.setText(addressbook.offStreet);
		txtOffStreet.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		txtOffPO.setText(addressbook.offPo);
		txtOffCity.setText(addressbook.offCity);
		txtOffCity.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		txtOffRegion.setText(addressbook.offState);
		txtOffRegion.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		txtOffPostalCode.setText(addressbook.offZip);
		txtOffCountry.setText(addressbook.offCountry);
		txtOffCountry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		txtOfficePhone.setText(addressbook.offPhone);
		txtOfficeFax.setText(addressbook.officeFax);
		txtOfficeMobile.setText(addressbook.officeMobile);
		txtHomePhone.setText(addressbook.homePhone);
		txtHomeMobile.setText(addressbook.homeMobile);
		txtHomeFax.setText(addressbook.homeFax);
		txtPhone.setText(addressbook.phone);
		txtOfficeInternetPhone.setText(addressbook.officeInternetPhone);
		txtHomeInternetPhone.setText(addressbook.homeInternetPhone);
		txtHomeEmail.setText(addressbook.homeEmail);
		txtOfficeEmail.setText(addressbook.officeEmail);
		txtEmail.setText(addressbook.emailAddr);
		txtIm1.setText(addressbook.im);

	}

	/**
	 * Compared by identity in onClick to tell the two toolbar buttons apart.
	 */
	ImageView imgSave;
	ImageView imgPrev;

	/**
	 * Created or reattached in onResume; addContact and editContact check its status before
	 * executing it.
	 */
	private BindDataTask task;

	/**
	 * Wires the save and previous images to this activity's onClick.
	 */
	private void initToolBarmenu() {
		imgSave = (ImageView) findViewById(R.id.btnSave);
		imgSave.setOnClickListener(this);

		imgPrev = (ImageView) findViewById(R.id.btnPrev);
		imgPrev.setOnClickListener(this);

	}

	/**
	 * Furigana reading fields, shown only when the system language is Japanese.
	 */
	private EditText txtFuriganaYomiFirstName;
	private EditText txtFuriganaYomiLastName;
	private EditText txtFuriganaYomiCompanyName;

	private void initGeneralFields() {

		txtFirstName = (EditText) findViewById(R.id.txtFirstName);
		txtFuriganaYomiFirstName = (EditText) findViewById(R.id.txtFuriganaYomiFirstName);
		txtLastName = (EditText) findViewById(R.id.txtLastName);
		txtFuriganaYomiLastName = (EditText) findViewById(R.id.txtFuriganaYomiLastName);
		txtMiddleName = (EditText) findViewById(R.id.txtMiddleName);
		txtCompany = (EditText) findViewById(R.id.txtCompany);
		txtFuriganaYomiCompanyName = (EditText) findViewById(R.id.txtFuriganaYomiCompanyName);
		txtDepartment = (EditText) findViewById(R.id.txtDepartment);
		txtTitle = (EditText) findViewById(R.id.txtTitle);
		txtDescription = (EditText) findViewById(R.id.txtDescription);
		txtNickname = (EditText) findViewById(R.id.txtNickname);

		// Locale.JAPANESE.toString() is "ja", so any system language string containing "ja", such
		// as "ja_JP", shows the furigana sections.
		if (!LanguageUtil.getSystemLanguage().contains(
				Locale.JAPANESE.toString())) {
			findViewById(R.id.txtFuriganaYomiFirstNameSection).setVisibility(
					View.GONE);
			findViewById(R.id.txtFuriganaYomiLastNameSection).setVisibility(
					View.GONE);
			findViewById(R.id.txtFuriganaYomiCompanyNameSection)
					.setVisibility(View.GONE);
		}

		else {
			findViewById(R.id.txtFuriganaYomiFirstNameSection).setVisibility(
					View.VISIBLE);
			findViewById(R.id.txtFuriganaYomiLastNameSection).setVisibility(
					View.VISIBLE);
			findViewById(R.id.txtFuriganaYomiCompanyNameSection)
					.setVisibility(View.VISIBLE);

		}

	}

	/**
	 * Looks up the home and office address fields; each set has street, PO, city, region, postal
	 * code and country.
	 */
	private void initAddressFields() {

		txtStreet = (EditText) findViewById(R.id.txtStreet);
		txtPO = (EditText) findViewById(R.id.txtPO);
		txtCity = (EditText) findViewById(R.id.txtCity);
		txtRegion = (EditText) findViewById(R.id.txtRegion);
		txtPostalCode = (EditText) findViewById(R.id.txtPostalCode);
		txtCountry = (EditText) findViewById(R.id.txtCountry);

		txtOffStreet = (EditText) findViewById(R.id.txtOffStreet);
		txtOffPO = (EditText) findViewById(R.id.txtOffPO);
		txtOffCity = (EditText) findViewById(R.id.txtOffCity);
		txtOffRegion = (EditText) findViewById(R.id.txtOffRegion);
		txtOffPostalCode = (EditText) findViewById(R.id.txtOffPostalCode);
		txtOffCountry = (EditText) findViewById(R.id.txtOffCountry);

	}

	/**
	 * Looks up the nine phone fields that initListeners and initPhoneInputType configure.
	 */
	private void initPhonesFields() {
		txtOfficePhone = (EditText) findViewById(R.id.txtOfficePhone);
		txtOfficeFax = (EditText) findViewById(R.id.txtOfficeFax);
		txtOfficeMobile = (EditText) findViewById(R.id.txtOfficeMobile);

		txtHomePhone = (EditText) findViewById(R.id.txtHomePhone);
		txtHomeMobile = (EditText) findViewById(R.id.txtHomeMobile);
		txtHomeFax = (EditText) findViewById(R.id.txtHomeFax);

		txtPhone = (EditText) findViewById(R.id.txtPhone);
		txtOfficeInternetPhone = (EditText) findViewById(R.id.txtOfficeInternetPhone);
		txtHomeInternetPhone = (EditText) findViewById(R.id.txtHomeInternetPhone);

	}

	private void initEmailsFields() {
		txtHomeEmail = (EditText) findViewById(R.id.txtHomeEmail);
		txtOfficeEmail = (EditText) findViewById(R.id.txtOfficeEmail);
		txtEmail = (EditText) findViewById(R.id.txtEmail);

	}

	/**
	 * Looks up the instant messaging field, bound to addressbook.im.
	 */
	public void initOthersFields() {
		txtIm1 = (EditText) findViewById(R.id.txtIm);
	}

	/**
	 * setRawInputType changes only the input type, so a phone keyboard is offered while the
	 * DigitsKeyListener installed earlier keeps filtering the characters.
	 */
	private void initPhoneInputType() {
		txtOfficePhone.setRawInputType(InputType.TYPE_CLASS_PHONE);
		txtOfficePhone.setRawInputType(InputType.TYPE_CLASS_PHONE);
		txtOfficeFax.setRawInputType(InputType.TYPE_CLASS_PHONE);
		txtOfficeMobile.setRawInputType(InputType.TYPE_CLASS_PHONE);
		txtHomePhone.setRawInputType(InputType.TYPE_CLASS_PHONE);
		txtHomeMobile.setRawInputType(InputType.TYPE_CLASS_PHONE);
		txtHomeFax.setRawInputType(InputType.TYPE_CLASS_PHONE);
		txtPhone.setRawInputType(InputType.TYPE_CLASS_PHONE);
		txtOfficeInternetPhone.setRawInputType(InputType.TYPE_CLASS_PHONE);
		txtHomeInternetPhone.setRawInputType(InputType.TYPE_CLASS_PHONE);

	}

	/**
	 * Delegates to formatCategoryLabel and returns the same comma-joined text.
	 */
	public static String setCategoryLabel(ArrayList<String> listSelectedItem) {
		return AddEditContactActivity.formatCategoryLabel(listSelectedItem);
	}

	/**
	 * Joins the items with commas and removes the last comma: ["Work", "Family"] builds
	 * "Work,Family," and returns "Work,Family"; an empty list returns an empty string.
	 */
	public static String formatCategoryLabel(ArrayList<String> listSelectedItem) {
		StringBuffer cStr = new StringBuffer();

		for (Iterator<String> iter = listSelectedItem.iterator(); iter
				.hasNext();) {

			String element = iter.next();
			cStr.append(element + ",");
		}
		if (cStr.length() > 0)
			return cStr.deleteCharAt(cStr.length() - 1).toString();

		return cStr.toString();

	}

	/**
	 * Reads the selected category list only for the EDIT_CATEGORY request with RESULT_OK.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent contactIntent) {

		super.onActivityResult(requestCode, resultCode, contactIntent);

		if (requestCode == EDIT_CATEGORY && resultCode == RESULT_OK) {

			ArrayList<String> listSelectedItem = contactIntent
					.getStringArrayListExtra(SELECTED_CATEGORIES);

		}

	}

	/**
	 * Extra key under which the category picker returns its selection.
	 */
	private static final String SELECTED_CATEGORIES = "SelectedCategories";
	/**
	 * Stored date parts: initCalendar stores the zero-based Calendar month, while setDateLabel
	 * stores the month plus one.
	 */
	private int mYear;
	private int mMonth;

	private int mDay;

	/**
	 * Set true by the Remove button on a date picker and reset to false each time a date picker is
	 * created.
	 */
	private boolean isDlgCancelled;

	/**
	 * Listeners handed to the date picker dialogs built in onCreateDialog.
	 */
	private DatePickerDialog.OnDateSetListener anniversaryDateListener;

	private DatePickerDialog.OnDateSetListener birthdayDateListener;

	@SuppressWarnings("unused")
	private Calendar stringToCalendar(String startDay) throws ParseException {
		Calendar returnCalendar = null;
		if (!startDay.equals("")) {
			returnCalendar = Calendar.getInstance();
			DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
			Date startDate = new Date();

			startDate = formatter.parse(startDay);

			returnCalendar.setTimeInMillis(startDate.getTime());
		}
		return returnCalendar;
	}

	@SuppressWarnings("unused")
	private String calendarToStartDay(Calendar cal) {
		if (cal == null) {
			return "";
		}
		final Calendar calendarTemp = Calendar.getInstance();
		calendarTemp.setTimeInMillis(cal.getTimeInMillis());

		return DateTimeUtil.FORMATTER_START_DAY.format(calendarTemp);
	}

	/**
	 * An empty string leaves the field untouched. Otherwise the value is parsed with
	 * FORMATTER_START_DAY and shown as month/day/year without padding; for 5 March 2020 Calendar
	 * gives month 2, stored as 3, so the field reads "3/5/2020".
	 */
	private void setDateLabel(View view, String startDay) {
		StringBuilder bdString = new StringBuilder();
		if (!startDay.equals("")) {
			Calendar cal = DateTimeUtil.FORMATTER_START_DAY
					.parseToCalendar(startDay);

			mMonth = cal.get(Calendar.MONTH) + 1;
			mDay = cal.get(Calendar.DAY_OF_MONTH);
			mYear = cal.get(Calendar.YEAR);
			updateFieldDisplay(view, bdString.append(mMonth).append("/")
					.append(mDay).append("/").append(mYear).toString());
		}
	}

	/**
	 * The view must be an EditText, or the cast throws.
	 */
	private void updateFieldDisplay(View view, String startDay) {
		((EditText) view).setText(startDay);
	}

	/**
	 * Builds dialogs for showDialog; the activity caches each by id, so this runs once per id.
	 * Both save ids share one progress dialog style, and the date pickers open on today's date.
	 * Unknown ids return null.
	 */
	protected Dialog onCreateDialog(int id) {
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		final DatePickerDialog datePickerDialog;
		switch (id) {
		case ADD_PROGRESS_DIALOG_ID:
		case EDIT_PROGRESS_DIALOG_ID:
			// Indeterminate and not cancelable, so the user cannot dismiss it while the task
			// saves; onPostExecute dismisses it.
			ProgressDialog progressDialog = G.instance.getUserNotification()
					.getProgressDialog(AddEditContactActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			return progressDialog;

		case BIRTHDAY_DIALOG_ID:
			isDlgCancelled = false;
			datePickerDialog = new DatePickerDialog(this,
					birthdayDateListener, year, month, day);
			// The neutral button only records the removal request in isDlgCancelled; the dialog
			// then closes as for any button.
			datePickerDialog.setButton(DatePickerDialog.BUTTON_NEUTRAL,
					getResources().getString(R.string.qtn_G_REMOVE_CBA),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							isDlgCancelled = true;

						}
					});
			return datePickerDialog;

		case ANNIVERSARY_DIALOG_ID:
			isDlgCancelled = false;
			datePickerDialog = new DatePickerDialog(this,
					anniversaryDateListener, year, month, day);
			datePickerDialog.setButton(DatePickerDialog.BUTTON_NEUTRAL,
					getResources().getString(R.string.qtn_G_REMOVE_CBA),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							isDlgCancelled = true;
						}
					});
			return datePickerDialog;
		}

		return null;
	}

	/**
	 * Runs on every showDialog, including when a cached dialog is shown again, so both save
	 * dialogs get the saving message each time.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		final Calendar c = Calendar.getInstance();
		switch (id) {
		case ADD_PROGRESS_DIALOG_ID:
		case EDIT_PROGRESS_DIALOG_ID:
			((ProgressDialog) dialog).setMessage(getString(R.string.SAVING));
			break;

		}
	}

	/**
	 * Detaches the task so it holds no reference to this destroyed instance; onResume on the new
	 * instance reattaches it.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		task.detach();
		return task;
	}

	/**
	 * Save always dispatches to onSaveContact; previous closes at once when the form is empty, and
	 * otherwise asks first: confirming finishes, declining keeps the form open.
	 */
	@Override
	public void onClick(View v) {
		if (v == imgSave) {
			onSaveContact(v);
		} else if (v == imgPrev) {
			if (isFormEmpty()) {
				finish();
			} else {
				String msg = GApp.instance
						.getString(R.string.qtn_discard_changes) + "?";
				G.instance.getUserNotification().displayQuestion(this,
						GApp.instance.getString(R.string.close), msg,
						new DmeOnClickListener() {
							@Override
							public void onClick(Object object, int which) {
								finish();
							}
						}, new DmeOnClickListener() {
							@Override
							public void onClick(Object object, int which) {
								// nothing
							}
						});
			}
		}

	}

	/**
	 * Intercepts back only when the form has content; an empty form lets the superclass handle the
	 * key normally.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isFormEmpty()) {
				return super.onKeyDown(keyCode, event);
			}

			String msg = GApp.instance
					.getString(R.string.qtn_discard_changes) + "?";
			G.instance.getUserNotification().displayQuestion(this,
					GApp.instance.getString(R.string.close), msg,
					new DmeOnClickListener() {
						@Override
						public void onClick(Object object, int which) {
							finish();
						}
					}, new DmeOnClickListener() {
						@Override
						public void onClick(Object object, int which) {
							// nothing
						}
					});

			// Consuming the key keeps the activity open until the user answers the question.
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only first, last and middle name, company and nickname are checked, so a form holding only
	 * phone, address or email text counts as empty and closes without asking.
	 */
	private boolean isFormEmpty() {
		return isFieldIsBlank(txtFirstName) && isFieldIsBlank(txtLastName)
				&& isFieldIsBlank(txtMiddleName) && isFieldIsBlank(txtCompany)
				&& isFieldIsBlank(txtNickname);
	}

	/**
	 * Blank means the text is null or has length zero; a field holding only spaces counts as
	 * filled.
	 */
	private boolean isFieldIsBlank(EditText field) {
		return StringUtil.isNullOrEmpty(field.getText().toString());
	}
}
