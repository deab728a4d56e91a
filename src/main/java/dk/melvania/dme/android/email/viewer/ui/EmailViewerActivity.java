/*
 * Hosts the email viewer fragment and builds the options menu for the mail currently selected in
 * the list controller. Which menu items are added and shown depends on whether the list comes from
 * a server search and on the stored server version. Selecting an item reloads the mail by id
 * through the email provider before acting on it: adding the sender as a contact, toggling
 * follow-up through the fragment, or showing a details dialog. Click handlers wired from layouts
 * are forwarded to the viewer fragment or to the folder dialog found by its tag.
 */
package dk.melvania.dme.android.email.viewer.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import dk.melvania.dme.G;
import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.addressbook.AddressbookRouter;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.android.email.EmailController;
import dk.melvania.dme.android.email.EmailImportance;
import dk.melvania.dme.android.email.folders.ui.fragments.EmailFolderSelectionDialogFragment;
import dk.melvania.dme.android.email.listing.EmailListController;
import dk.melvania.dme.android.email.viewer.ui.fragments.EmailViewerFragment;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.android.ui.DmeMenu;
import dk.melvania.dme.android.ui.DmeToast;
import dk.melvania.dme.settings.GeneralSettings;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dmemail.R;

public class EmailViewerActivity extends FragmentActivity {

	/**
	 * Menu item ids shared by onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected;
	 * they must stay distinct from each other.
	 */
	private static final int CMD_DETAILS = 8;
	private static final int CMD_FOLLOW_UP = 9;
	private static final int CMD_SAVE_SENDER = 2061;

	private EmailViewerFragment viewer;

	EmailListController controller;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		// Returning here skips the layout and field setup below, so controller and viewer are only
		// assigned when this check passes.
		if (G.instance.getStatus().moveToMainScreenIfCrashed(this))
			return;

		setContentView(R.layout.email_viewer);

		controller = G.instance.getEmailListController();
		// The viewer fragment is declared in the layout, so this lookup only works after
		// setContentView has run.
		viewer = (EmailViewerFragment) getSupportFragmentManager().findFragmentById(R.id.email_viewer_fragment);

		GApp.instance.setCurrentActivity(this);

		DmeActivity.disallowScreenshots(this);
		DmeMenu.showActionBarOverflowMenuBtnIfNeed(this);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Follow-up and save-sender are added only for lists that are not server-search results;
		// details is added in every case.
		Email mail = controller.getEmail(controller.getselectedMailIndex());

		if (!controller.getSearchData().searchOnServer) {
			int flagText = mail.followUp ? R.string.clearFlag : R.string.flag;
			menu.add(Menu.FIRST, CMD_FOLLOW_UP, 6, flagText);

			menu.add(Menu.FIRST, CMD_SAVE_SENDER, 7, R.string.qtn_txt_add_to_contacts);
		}

		menu.add(Menu.FIRST, CMD_DETAILS, 8, R.string.qtn_message_details);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Email mail = controller.getEmail(controller.getselectedMailIndex());
		// The same guard as in onCreateOptionsMenu is needed here, because findItem(CMD_FOLLOW_UP)
		// only finds an item when that condition added it.
		if (!controller.getSearchData().searchOnServer) {
			String version = DmePreferences.getDmePreferences().getString("SERVER_VERSION", "");

			// Versions are compared by major and minor number. For example, "3.6" and "3.10"
			// show the item and "3.5" hides it.
			if (GeneralSettings.isVersionAtLeast(version, 3, 6))
				menu.findItem(CMD_FOLLOW_UP).setVisible(true);
			else
				menu.findItem(CMD_FOLLOW_UP).setVisible(false);

			// The title is set again on every prepare, because the flag can change through
			// onFollowUp after the menu was created.
			menu.findItem(CMD_FOLLOW_UP).setTitle(mail.followUp ? R.string.clearFlag : R.string.flag);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The list entry only supplies the id; the mail used below is the one the email provider
		// loads by that id.
		Email emailStub = controller.getEmail(controller.getselectedMailIndex());
		Email email = G.instance.getEmailProvider().loadById(emailStub.getDmeId());

		switch (item.getItemId()) {
			case CMD_DETAILS:
				onDetails();
				return true;
			case CMD_SAVE_SENDER:
				Addressbook addr = new Addressbook();
				String firstName = Addressbook.getFirstnameFromEmail(email.sender);
				String lastName = Addressbook.getLastnameFromEmail(email.sender);
				// When both name helpers return the same string, the sender is stored as a
				// company; otherwise it is stored as a person with first and last name.
				if (firstName.equals(lastName))
					addr.companyName = firstName;
				else {
					addr.firstName = firstName;
					addr.lastName = lastName;
				}
				addr.emailAddr = email.sender;

				AddressbookRouter contacts = GApp.instance.getInjector().getInstance(AddressbookRouter.class);
				// The contact is inserted under the security mode taken from the contact settings.
				contacts.insert(G.instance.getSettings().getContact().getSecurityMode().getValue(), addr);

				DmeToast.makeText(this, GApp.instance.getString(R.string.qtn_G_TXT_CONTACTS_ADDED, 1))
						.show();
                break;
			case CMD_FOLLOW_UP:
				viewer.onFollowUp();
                break;
		}
		// Details returns true; save-sender, follow-up and unknown ids reach this line and return
		// false.
		return false;
	}

	protected void onDetails() {

		// The details come from EmailController.instance.item, not from the list selection used in
		// onOptionsItemSelected.
		Email email = EmailController.instance.item;

		String ok = email.signed ? (GApp.instance.getString(R.string.qtn_txt_signed) + "\n") : "";

		String message = "" + ok;

		message += email.encrypted ? (GApp.instance.getString(R.string.qtn_txt_encrypted) + "\n") : "";

		message += (email.importance == EmailImportance.HIGH) ? (GApp.instance.getString(R.string.qtn_high_importance) + "\n") : "";

		// The blank separator line is added only when a flag line was written. For example, a
		// signed, encrypted mail gives the signed line, the encrypted line, an empty line, then
		// the sender, date and recipients.
		if (!message.equals(""))
			message += "\n";

		message += GApp.instance.getString(R.string.qtn_G_TXT_SENT_BY) + ": " + email.sender + "\n";
		message += DateTimeUtil.getFriendlyDate(getApplicationContext(), email.sentDate, true, true) + "\n";
		message += GApp.instance.getString(R.string.qtn_G_LBL_TO) + ": " + email.recipients;

		AlertDialog.Builder dialogDetails = new AlertDialog.Builder(this);
		dialogDetails.setTitle(R.string.qtn_message_details);
		dialogDetails.setMessage(message);
		dialogDetails.setCancelable(true);
		// The listener does nothing; the dialog closes on the button press.
		dialogDetails.setNeutralButton(R.string.qtn_G_TXT_OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		dialogDetails.create().show();

	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void downloadResources(View v) {
		viewer.downloadResources(v);
	}

	public void onActionBarOverflowMenuBtnClick(View view) {

		openOptionsMenu();
	}

	@Override
	public void openOptionsMenu() {
		try {

			Configuration config = getResources().getConfiguration();
			// On screens whose size class is above LARGE, the size class is reported as LARGE
			// while the menu opens. The assignment also clears the other screenLayout bits, so the
			// full original value is restored afterwards.
			if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
				int originalScreenLayout = config.screenLayout;
				config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
				super.openOptionsMenu();
				config.screenLayout = originalScreenLayout;
			} else {
				super.openOptionsMenu();
			}
		} catch (Exception e) {
			// If any step throws, the stack trace is printed and the menu is opened the plain way.
			e.printStackTrace();
			super.openOptionsMenu();
		}
	}

	public void onFolderClick(View v) {
		FragmentManager fm = getSupportFragmentManager();
		// Folder clicks go to the folder dialog found by the tag "get_folder_dialog"; if no such
		// dialog is present, the click is ignored.
		EmailFolderSelectionDialogFragment dlg = (EmailFolderSelectionDialogFragment) fm.findFragmentByTag("get_folder_dialog");
		if (dlg != null)
			dlg.onFolderClick(v);
	}
}
