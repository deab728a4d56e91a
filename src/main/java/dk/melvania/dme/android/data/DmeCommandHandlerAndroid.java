/*
 * Turns DME menu commands into Android navigation and actions. Most handlers take the foreground
 * activity from GApp.instance.getCurrentActivity() and call startActivity or
 * startActivityForResult on it with an explicit Intent, so an activity must be current when they
 * run. Mail-list and folder-list navigation swaps between EmailListActivity and
 * EmailFolderListActivity using request codes 1001 and 1002 and a "mode" extra that each screen
 * carries. Search builds a license-filtered chooser whose picks are dispatched back through the
 * shared command handler. Email-list commands delegate to the list controller held by G.instance,
 * and the unlock handlers update G.instance.getEncryption().
 */
package dk.melvania.dme.android.data;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.widget.Toast;

import dk.melvania.dme.G;
import dk.melvania.dme.android.addressbook.ui.AddressbookSearchActivity;
import dk.melvania.dme.android.addressbook.ui.SecureContactsActivity;
import dk.melvania.dme.android.calendar.CalendarDayViewActivity;
import dk.melvania.dme.android.calendar.CalendarMonthViewActivity;
import dk.melvania.dme.android.calendar.CalendarWeekViewActivity;
import dk.melvania.dme.android.calendar.DmeCalendarActivity;
import dk.melvania.dme.android.calendar.ui.CalendarEventListActivity;
import dk.melvania.dme.android.calendar.ui.MeetingComposerActivity;
import dk.melvania.dme.android.email.EmailController;
import dk.melvania.dme.android.email.EmailSearchData;
import dk.melvania.dme.android.email.folders.ui.EmailFolderListActivity;
import dk.melvania.dme.android.email.listing.EmailListController;
import dk.melvania.dme.android.email.listing.ui.EmailListActivity;
import dk.melvania.dme.android.email.ui.EmailComposerActivity;
import dk.melvania.dme.android.email.ui.EmailSearchActivity;
import dk.melvania.dme.android.ui.About;
import dk.melvania.dme.android.ui.ChangePasswordActivity;
import dk.melvania.dme.android.ui.Log;
import dk.melvania.dme.android.ui.SwipePatternActivity;
import dk.melvania.dme.android.ui.desktop.DesktopActivity;
import dk.melvania.dme.android.ui.settings.DmeSettings;
import dk.melvania.dme.calendar.CalendarEventController;
import dk.melvania.dme.cmd.DmeCommandHandler;
import dk.melvania.dmemail.R;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Implement all actions to run when the user selects a command in the DME menu. */
public class DmeCommandHandlerAndroid extends DmeCommandHandler {
	/**
	 * Used only to log failures of commands picked in the search chooser.
	 */
	private static final Logger logger=Logger.getLogger(DmeCommandHandlerAndroid.class.getSimpleName());

    /**
     * Opens settings above whichever activity is in front; the About, Log and change-password
     * handlers follow the same pattern with their own screens.
     */
    @Override
	public void onOpenSettings() {
        Activity activity=GApp.instance.getCurrentActivity();

		{
			Intent intent = new Intent(activity, DmeSettings.class);
			activity.startActivity(intent);
		}
	}

    @Override
	public void onOpenAbout() {
        Activity activity=GApp.instance.getCurrentActivity();

		{
			Intent intent = new Intent(activity, About.class);
			activity.startActivity(intent);
		}
	}

    @Override
	public void onOpenLog() {
        Activity activity=GApp.instance.getCurrentActivity();

		{
			Intent intent = new Intent(activity, Log.class);
			activity.startActivity(intent);
		}
	}

    @Override
	public void onChangePassword() {
        Activity activity=GApp.instance.getCurrentActivity();

		Intent intent = new Intent(activity, ChangePasswordActivity.class);
		activity.startActivity(intent);
	}

	@Override
	public void onOpenNewMail() {
		// The controller is created and its reference dropped at once, so whatever it does for the
		// composer happens inside its constructor, before the composer starts.
		new EmailController(null, R.id.email_list_please_refresh, false);

        Activity activity=GApp.instance.getCurrentActivity();
		Intent intent = new Intent(activity, EmailComposerActivity.class);
		activity.startActivity(intent);
	}

	@Override
	public void onOpenBookmeeting() {
		// Same pattern as onOpenNewMail: the controller exists only for its constructor's effect
		// before the meeting composer opens.
		new CalendarEventController(null, R.id.calendar_please_refresh);

        Activity activity=GApp.instance.getCurrentActivity();
		Intent intent = new Intent(activity, MeetingComposerActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Opens the message list for searchData; how it is launched depends on the type of the current
	 * activity, and if it is none of the listed types nothing is started.
	 */
	@Override
	public void onOpenFolder(EmailSearchData searchData) {
		Activity activity;

		Intent intent = new Intent();
		// Addressed by package and class name, so the intent needs no Context and can be built
		// before the current activity is fetched.
		intent.setClassName(GApp.instance.getPackageName(), EmailListActivity.class.getName());
		// The key "search_data" must match the key the list screen reads the search from.
		intent.putExtra("search_data", searchData);


		activity=GApp.instance.getCurrentActivity();

		if (GApp.instance!=null) {
			if (activity instanceof DesktopActivity) {
				intent.putExtra("mode", "mail");
				activity.startActivityForResult(intent, 1001);
			} else if (activity instanceof EmailSearchActivity) {
				intent.putExtra("mode", "mail");
				activity.startActivityForResult(intent, 1001);
			}
			else if (activity instanceof EmailFolderListActivity){
				// The folder screen's own mode is copied into the intent so the new list keeps the
				// same navigation mode.
				EmailFolderListActivity folderActivity = (EmailFolderListActivity)activity;
				intent.putExtra("mode", folderActivity.mode);

				if (folderActivity.mode != null) {
					// In mail mode the folder screen sets result 1, closes any child it started
					// with request 1001, starts the new list and finishes itself, so the list
					// replaces it instead of stacking above it; in folder mode the folder screen
					// stays and the list opens above it with request 1002; a null or other mode
					// starts nothing.
					if (folderActivity.mode.equalsIgnoreCase("mail")) {
						activity.setResult(1);
						activity.finishActivity(1001);
						activity.startActivityForResult(intent, 1001);
						activity.finish();
					}
					else if (folderActivity.mode.equalsIgnoreCase("folder")) {
						activity.startActivityForResult(intent, 1002);
					}
				}
				
			}
			else if (activity instanceof EmailComposerActivity) {
				intent.putExtra("mode", "mail");
				// If an EmailListActivity already exists in the task, CLEAR_TOP finishes the
				// activities above it, including this composer, and brings the list forward
				// instead of adding a second one.
				intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivityForResult(intent, 1001);
			}
			else if (activity instanceof EmailListActivity) {
				intent.putExtra("mode", "mail");
				activity.startActivityForResult(intent, 1001);
			}
		}
	}

	@Override
	public void onOpenSearch() {
		Activity activity=GApp.instance.getCurrentActivity();

		// Labels and command ids are appended in step, so position i in items matches position i
		// in itemsCommands, which the click handler depends on.
		final List<String> items = new ArrayList<String>();
		final List<Integer> itemsCommands = new ArrayList<Integer>();

		// Each option appears only when its license allows it; with neither license the dialog
		// shows no items, only Cancel.
		if (G.instance.getLicense().searchGabHasLicense()) {
			items.add(GApp.instance.getString(R.string.qtn_GAB_LABEL));
			itemsCommands.add(2009);
		}

		if (G.instance.getLicense().emailSyncHasLicense()) {
			items.add(GApp.instance.getString(R.string.qtn_G_TXT_EMAIL_ON_SERVER));
			itemsCommands.add(2010);

			items.add(GApp.instance.getString(R.string.qtn_G_TXT_EMAIL_ON_PHONE));
			itemsCommands.add(2021);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				try {
					// item is the clicked position; it indexes itemsCommands and the chosen id is
					// dispatched through the shared command handler.
					G.instance.getCommandHandler().invokeCommandFromUI(itemsCommands.get(item));
				} catch (Exception e) {
					// A failing command is shown on the status line and logged instead of escaping
					// the click callback.
					G.instance.getStatus().setStatus(e.toString(), true, 5);
					logger.log(Level.SEVERE, e.toString());
				}
			}
		});

		// A null listener still lets the button dismiss the dialog.
		builder.setNegativeButton(GApp.instance.getString(R.string.qtn_cancel), null);

		builder.setTitle(R.string.qtn_search);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
    public void onOpenSearchEmailOnDevice() {
        onOpenSearchEmail(false);
    }

	@Override
    public void onOpenSearchEmailOnServer() {
        onOpenSearchEmail(true);
	}

	/**
	 * Shared by the device and server search handlers; the flag travels as the search_on_server
	 * extra, true for a server search.
	 */
	private void onOpenSearchEmail(boolean onServer) {
		Activity activity=GApp.instance.getCurrentActivity();

		Intent intent = new Intent(activity, EmailSearchActivity.class);
		intent.putExtra("search_on_server", onServer);
		activity.startActivity(intent);
	}

	@Override
	public void onOpenSearchGab() {
		Activity activity=GApp.instance.getCurrentActivity();

		Intent intent = new Intent(activity, AddressbookSearchActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Counterpart of onOpenFolder for the folder screen: from the desktop it opens in folder mode
	 * with request 1002, from a mail list it copies that list's mode, and from any other activity
	 * nothing is started.
	 */
	@Override
	public void onOpenFolders() {
		Activity activity;

		activity=GApp.instance.getCurrentActivity();
		
		Intent intent = new Intent(activity, EmailFolderListActivity.class);
				
		if (activity instanceof DesktopActivity) {
			intent.putExtra("mode", "folder");
			activity.startActivityForResult(intent, 1002);
		} else if (activity instanceof EmailListActivity) {
			EmailListActivity listActivity = (EmailListActivity)activity;	
			intent.putExtra("mode", listActivity.mode);	
			if (listActivity.mode != null) 
			{
				if (listActivity.mode.equalsIgnoreCase("folder"))
				{
					// In folder mode the list sets result 2, closes its 1002 child, starts the
					// folder screen and finishes, so the folder screen replaces it; in mail mode
					// the folder screen opens above the list with request 1001.
					activity.setResult(2);
					activity.finishActivity(1002);
					activity.startActivityForResult(intent, 1002);
					activity.finish();
				}	
				else if (listActivity.mode.equalsIgnoreCase("mail"))
				{
					activity.startActivityForResult(intent, 1001);
				}

			}			
		}
	}

	@Override
	public void onOpenContacts() {
		Activity activity = GApp.instance.getCurrentActivity();

		Intent intent = new Intent(activity, SecureContactsActivity.class);
        // The extra is set to true whichever activity is current.
        intent.putExtra("fromDesktop", true);
		activity.startActivity(intent);
	}
	
	@Override
	public void lockUser() {
		G.instance.getStatus().moveToMainScreen();
	}

	@Override
	public void onHideDme() {
        G.instance.getStatus().hideDme();  
	} 

	@Override
	public void onOpenCalendar() {
		Activity activity = GApp.instance.getCurrentActivity();
		// Reads the last calendar view, defaulting to 0; a value equal to the week, day or events
		// constant picks that screen, and any other value keeps the month view built first.
		int lastView = DmePreferences.getDmePreferences().getInt(DmePreferences.CALENDAR_LAST_VIEW, 0);

			Intent intent=new Intent(activity, CalendarMonthViewActivity.class);
			if (lastView==DmeCalendarActivity.VIEW_WEEK) {
				intent=new Intent(activity, CalendarWeekViewActivity.class);
			} else if (lastView==DmeCalendarActivity.VIEW_DAY) {
				intent=new Intent(activity, CalendarDayViewActivity.class);
			} else if (lastView==DmeCalendarActivity.VIEW_EVENTS) {
				intent=new Intent(activity, CalendarEventListActivity.class);
			}
			activity.startActivity(intent);
	}

    @Override
    protected void onSetPasswordToUnlock() {
        // Passes an empty swipe pattern to the encryption object; the SDK check is needed because
        // FingerprintManager exists only from API 23, and setFingerprint(true) is then called only
        // when hardware is found.
        G.instance.getEncryption().setSwipePattern("");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) GApp.instance.getApplicationContext().
                    getSystemService(Context.FINGERPRINT_SERVICE);

            // Check whether fingerprint sensor hardware detected
            if (fingerprintManager.isHardwareDetected()) {
                G.instance.getEncryption().setFingerprint(true);
            }
        }
    }

    @Override
    protected void onSetSwipePattern() {
        Activity activity = GApp.instance.getCurrentActivity();

        Intent intent = new Intent(activity, SwipePatternActivity.class);
        // Verify mode is off because this handler sets a new pattern rather than checking one.
        intent.putExtra("SWIPE_ACTIVITY_VERIFY_MODE", false);
        activity.startActivity(intent);
    }

    /**
     * TargetApi only silences the lint level check; the method does not test the SDK version
     * itself, so it must only be reached on API 23 or newer.
     */
    @TargetApi(23)
    @Override
    protected void onSetFingerprint() {
        FingerprintManager fingerprintManager = (FingerprintManager) GApp.instance.getApplicationContext().
                getSystemService(Context.FINGERPRINT_SERVICE);

        // Without an enrolled fingerprint the user is told where to register one and the
        // encryption setting is left untouched.
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            Toast.makeText(GApp.instance.getCurrentActivity(), "Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint", Toast.LENGTH_LONG).show();
            return;
        }
        // Any exception from setFingerprint is printed and shown as a toast instead of propagating
        // to the menu.
        try {
            G.instance.getEncryption().setFingerprint(false);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(GApp.instance.getCurrentActivity(), "Key generation error", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This and the following email commands act on the list controller held by G.instance, so they
     * affect whatever list and selection it currently holds.
     */
    @Override
    public void onMarkEmails(boolean isRead) {
        G.instance.getEmailListController().setReadMarkForSelectedEmails(isRead);
    }

    @Override
    public void onMarkAllEmails(boolean isRead) {
        G.instance.getEmailListController().setReadMarkForAllEmails(isRead);
    }

    @Override
    public void onDeleteEmails() {
        G.instance.getEmailListController().deleteSelectedEmailsFromServer();
    }

    @Override
    public void onMarkFollowUp(boolean followUp) {
        G.instance.getEmailListController().setFollowUpForSelectedEmails(followUp);
    }

    @Override
    public void onMoveToFolder() {
        EmailListController controller=G.instance.getEmailListController();

        // Selection and destination are both read from the same controller at call time.
        controller.moveToFolder(controller.getSelectedEmails(), controller.getDestinationFolder());
    }
}
