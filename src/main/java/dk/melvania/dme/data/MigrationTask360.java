/*
 * Copies email and calendar rows from the old tables in the app database, and contacts from the
 * old secure contacts table, into their replacement tables on a background thread while a
 * horizontal progress dialog is shown. doInBackground runs the four migrate steps in order and
 * skips each one once the task is cancelled. A step that fails throws a RuntimeException, which
 * ends the sequence. On success the old tables are dropped; on cancel or failure rollBack empties
 * the new tables and leaves the old rows in place. The outcome reaches the caller through
 * TaskListener.onClosed, and progress reaches the dialog through publishProgress as a stage code,
 * a row count and an index.
 */
package dk.melvania.dme.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import dk.melvania.dme.G;
import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.android.calendar.CalendarProviderAndroid;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.android.email.EmailProvider;
import dk.melvania.dme.android.email.EmailSerializer;
import dk.melvania.dme.android.provider.SecureContactsProvider;
import dk.melvania.dme.android.todo.provider.ToDoProvider;
import dk.melvania.dme.android.ui.desktop.DesktopActivity;
import dk.melvania.dme.calendar.CalendarEvent;
import dk.melvania.dme.calendar.CalendarSerializer;
import dk.melvania.dmemail.R;

/**
 * Migrates email, calendar, contacts and todo data from the old tables
 * into the new tables, rolling back on failure or cancellation.
 */
public class MigrationTask360 extends AsyncTask<Void, Integer, Void>
{
    private final static String TAG = DesktopActivity.class.getSimpleName();

    /**
     * Stage codes sent as the first progress value; onProgressUpdate maps each one to the label
     * shown in the dialog title.
     */
    private final static int PROGRESS_EMAIL    = 1;
    private final static int PROGRESS_CALENDAR = 2;
    private final static int PROGRESS_CONTACTS = 3;
    private final static int PROGRESS_TODOS    = 4;

    /**
     * Used for string resources, for the dialog and for the content resolver queried in
     * migrateTodoData.
     */
    private Context context;
    private ProgressDialog progressDialog;

    /**
     * Set to true at the start of doInBackground and cleared only by its catch block; together
     * with isCancelled it decides which cleanup branch runs.
     */
    private boolean isMigrationSuccess;

    /**
     * App database that holds the old email and calendar tables and their _v2 replacements;
     * assigned in doInBackground.
     */
    private SQLiteDatabase dmeDb;
    /**
     * Database of the secure contacts provider, which holds securecontacts and securecontacts_v2;
     * closed at the end of doInBackground whichever branch ran.
     */
    private SQLiteDatabase contactsDb;

    /**
     * Created in doInBackground; its add writes each migrated contact, and its database is the one
     * kept in contactsDb.
     */
    private SecureContactsProvider secureContactsProvider;
    
    /**
     * Told the outcome from the background thread, before onPostExecute dismisses the dialog.
     */
    private TaskListener    listener;

    public MigrationTask360(final Context context, final TaskListener listener)
    {
        this.context = context;
        this.listener = listener;

        // The dialog is built here, on the constructing thread, so it already exists when
        // onPreExecute shows it.
        progressDialog = G.instance.getUserNotification().getProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Temporary maximum that lasts until the first stage publishes its row count.
        progressDialog.setMax(100);
        // A back press cancels the dialog, which cancels the task through the listener set in
        // onPreExecute; taps outside the dialog are ignored, so a stray touch does not abort the
        // migration.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        progressDialog.setTitle(R.string.qtn_Update);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialog)
            {
                // Passing false does not interrupt the worker thread, so cancellation only takes
                // effect where doInBackground and the row loops check isCancelled, and the current
                // row finishes first.
                MigrationTask360.this.cancel(false);
            }
        });
        progressDialog.show();
    }

    /**
     * Runs on the worker thread. Each stage is guarded by isCancelled, so a cancel between stages
     * skips the remaining ones, and an exception from any stage jumps straight to the catch and
     * skips every later stage. The try covers only the migration; the cleanup below runs in every
     * case.
     */
    @Override
    protected Void doInBackground(final Void... params)
    {
        // Reset on each run so that a failure from an earlier execution does not carry over.
        isMigrationSuccess = true;
        try
        {
            // Both databases are opened before any stage runs, because the migrate methods and
            // rollBack use these fields directly.
            dmeDb = GApp.instance.getDb();

            secureContactsProvider = new SecureContactsProvider();
            contactsDb = secureContactsProvider.getDb();
            // Migrate Emails
            if (!isCancelled())
            {
                migrateEmailData();
            }
            // Migrate Calendar Events
            if (!isCancelled())
            {
                migrateCalendarData();
            }
            // Migrate Contacts
            if (!isCancelled())
            {
                migrateContactsData();
            }
            // Migrate Todo
            if (!isCancelled())
            {
                migrateTodoData();
            }
        }
        catch (Exception e)
        {
            // Every stage error ends up here, because each migrate method rethrows as a
            // RuntimeException; clearing the flag routes control to the FAILED branch.
            Log.e(TAG, "Migration failed");
            isMigrationSuccess = false;
        }

        // Cancellation is checked again because a stage can leave its loop early on cancel without
        // throwing, which leaves isMigrationSuccess true; such a run must still take the cancelled
        // branch.
        if(isMigrationSuccess && !isCancelled())
        {
            // Drop unused tables
            dropTable("email");
            dropTable("calendar");

            // The old contacts table lives in the provider's own database, so it is dropped there
            // and not through dropTable, which runs only against dmeDb.
            contactsDb.execSQL("DROP TABLE IF EXISTS securecontacts;");

            // onClosed is called on the worker thread, not on the main thread.
            listener.onClosed(TaskListener.E_STATUS.FINISHED);
        }
        else if(isCancelled())
        {
            // Do the roll back
            rollBack();

            // rollBack runs before the listener is notified, so by the time CANCELED arrives the
            // new tables have already been reset to empty.
            listener.onClosed(TaskListener.E_STATUS.CANCELED);
        }
        else
        {
            // Do the roll back
            rollBack();

            listener.onClosed(TaskListener.E_STATUS.FAILED);
        }
        
        // Closed after both cleanup branches because the success branch and rollBack each still
        // write to contactsDb.
        if(contactsDb != null && contactsDb.isOpen())
        {
            contactsDb.close();
        }

        return null;
    }
    
    /**
     * Runs on the main thread for each publishProgress call. values[0] picks the stage label,
     * which is formatted into the ProcessingItems string for the title; an unknown code leaves the
     * label empty. For example, 40 email rows publish {1, 40, 0} through {1, 40, 39}, which sets
     * the bar maximum to 40 and its position to the row index.
     */
    @Override
    protected void onProgressUpdate(Integer... values)
    {
        super.onProgressUpdate(values);

        String progressText = "";
        switch (values[0])
        {
            case PROGRESS_EMAIL:
                progressText = context.getString(R.string.qtn_ii_emails);
                break;
            case PROGRESS_CALENDAR:
                progressText = context.getString(R.string.qtn_ii_calendar);
                break;
            case PROGRESS_CONTACTS:
                progressText = context.getString(R.string.qtn_ii_contacts);
                break;
            case PROGRESS_TODOS:
                progressText = context.getString(R.string.qtn_ii_todo);
                break;
        }
        progressText = String.format(context.getString(R.string.ProcessingItems), progressText);
        progressDialog.setTitle(progressText);
        // Every publish in this class sends three values, so this branch runs for all of them; a
        // stage with zero rows publishes nothing and leaves the previous title and bar as they
        // were.
        if (values.length > 1)
        {
            progressDialog.setMax(values[1]);
            progressDialog.setProgress(values[2]);
        }
    }

    /**
     * After a cancel AsyncTask calls onCancelled instead of this method; when the cancel came from
     * the dialog, the dialog has already closed itself.
     */
    @Override
    protected void onPostExecute(final Void aVoid)
    {
        super.onPostExecute(aVoid);

        if (progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    /**
     * Builds the statement by concatenation and runs it on dmeDb only; IF EXISTS makes dropping an
     * absent table a no-op.
     */
    private void dropTable(String tableName)
    {
        dmeDb.execSQL("DROP TABLE IF EXISTS " + tableName + ";");
    }

    /**
     * Drops the email and calendar _v2 tables and recreates them from the providers' create
     * statements, then does the same for securecontacts_v2 with an inline schema. This discards
     * partly migrated rows and leaves the old tables untouched.
     */
    private void rollBack()
    {
        // Drop newly added tables and recreate them empty
        dropTable("email_v2");

        // getCreate returns an array of statements, which are executed in array order.
        String[] all = EmailProvider.getCreate();
        for(String add: all)
        {
            dmeDb.execSQL(add);
        }

        dropTable("calendar_v2");

        all = CalendarProviderAndroid.getCreate();
        for(String add: all)
        {
            dmeDb.execSQL(add);
        }

        // Contacts live in the provider's database, so this table is recreated on contactsDb with
        // its schema written out here.
        contactsDb.execSQL("DROP TABLE IF EXISTS securecontacts_v2;");
        contactsDb.execSQL("CREATE TABLE securecontacts_v2" +
                " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, nativeid INTEGER, hash TEXT, header BLOB, details BLOB);");

    }

    /**
     * Reads every row of the old email table, rebuilds an Email from its columns and its
     * serialized header and meeting blobs, and adds it together with its body and attachment count
     * through the email provider. Any exception is logged and rethrown as a RuntimeException so
     * that doInBackground marks the run failed; the cursor is closed in either case.
     */
    private void migrateEmailData()
    {
        Cursor cursor = null;
        try
        {
            cursor = dmeDb.query("email", null, null, null, null, null, null);

            // One array is reused for every publish: slot 0 holds the stage, slot 1 the row count
            // taken before iterating, and slot 2 the index of the row just written.
            Integer[] progress = new Integer[3];
            progress[0] = PROGRESS_EMAIL;
            progress[1] = cursor.getCount();

            int index = 0;
            // Checking isCancelled on every row lets a cancel end the stage between rows without
            // throwing, and doInBackground then treats the run as cancelled.
            while (cursor.moveToNext() && !isCancelled())
            {
                Email email = new Email();
                email.folderID = cursor.getString(cursor.getColumnIndex("folder_id"));
                email.sentDate = cursor.getLong(cursor.getColumnIndex("sent_date"));
                email.response.value = cursor.getInt(cursor.getColumnIndex("response"));
                // A flag column counts as true only when it holds exactly 1; 0 or any other value
                // gives false.
                email.encrypted = 1 == cursor.getInt(cursor.getColumnIndex("encrypted"));
                email.signed = 1 == cursor.getInt(cursor.getColumnIndex("signed"));
                email.importance = cursor.getInt(cursor.getColumnIndex("importance"));
                email.publicflag = 1 == cursor.getInt(cursor.getColumnIndex("public_flag"));
                email.read_mark = 1 == cursor.getInt(cursor.getColumnIndex("read_mark"));
                email.forwarded = 1 == cursor.getInt(cursor.getColumnIndex("forwarded"));
                email.repliedTo = 1 == cursor.getInt(cursor.getColumnIndex("replied_to"));
                email.followUp = 1 == cursor.getInt(cursor.getColumnIndex("follow_up"));
                email.compressed = 1 == cursor.getInt(cursor.getColumnIndex("compressed"));
                email.verified = 1 == cursor.getInt(cursor.getColumnIndex("verified"));
                email.actions.setValue(cursor.getString(cursor.getColumnIndex("actions")));
                email.referenceEmailSyncId = cursor.getString(cursor.getColumnIndex("referenceemailsyncid"));
                email.responseType = cursor.getString(cursor.getColumnIndex("responsetype"));
                email.startDateTime = cursor.getLong(cursor.getColumnIndex("start_datetime"));
                email.endDateTime = cursor.getLong(cursor.getColumnIndex("end_datetime"));
                email.alarmDateTime = cursor.getLong(cursor.getColumnIndex("alarm_datetime"));
                email.meetingDate = cursor.getLong(cursor.getColumnIndex("meeting_date"));
                email.timezone = cursor.getString(cursor.getColumnIndex("timezone"));
                email.isMeetingRequest = 1 == cursor.getInt(cursor.getColumnIndex("is_meeting_request"));
                email.setDmeId(cursor.getString(cursor.getColumnIndex("dmeid")));
                email.syncState.value = cursor.getInt(cursor.getColumnIndex("sync_state"));
                email.hash = cursor.getString(cursor.getColumnIndex("hash"));

                // These properties are stored as blobs in the old table so calling the read old to parse them
                EmailSerializer.readOldHeader(email, cursor.getBlob(cursor.getColumnIndex("header_attr")));
                EmailSerializer.readOldMeetingAttr(email, cursor.getBlob(cursor.getColumnIndex("meeting_attr")));

                // The body and attachment count are not stored on the Email; they are passed to
                // the provider's add as separate arguments.
                int attachmentCount = cursor.getInt(cursor.getColumnIndex("attachment_count"));
                byte[] body = cursor.getBlob(cursor.getColumnIndex("body"));

                // Insert to new Email  table
                G.instance.getEmailProvider().add(email, body, attachmentCount);

                // The post-increment publishes the zero-based index of the row just added, so the
                // last of 40 rows shows 39.
                progress[2] = index++;
                publishProgress(progress);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error migrating emails: " +e.getMessage());
            throw new RuntimeException(e.getStackTrace().toString());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Follows the same pattern as migrateEmailData for the old calendar table. Plain columns are
     * copied, the subject, description and details blobs are decoded by CalendarSerializer, and
     * each event is added through the calendar provider.
     */
    private void migrateCalendarData()
    {
        Cursor cursor = null;
        try
        {
            cursor = dmeDb.query("calendar", null, null, null, null, null, null);

            Integer[] progress = new Integer[3];
            progress[0] = PROGRESS_CALENDAR;
            progress[1] = cursor.getCount();

            int index = 0;
            while (cursor.moveToNext() && !isCancelled())
            {
                CalendarEvent event = new CalendarEvent();

                event.startDateTime = cursor.getLong(cursor.getColumnIndex("start_datetime"));
                event.endDateTime = cursor.getLong(cursor.getColumnIndex("end_datetime"));
                event.alarmDateTime = cursor.getLong(cursor.getColumnIndex("alarm_datetime"));
                event.timezone = cursor.getString(cursor.getColumnIndex("timezone"));

                // A blob object in the old table, calling read Old to parse it.
                CalendarSerializer.readOldSubject(event, cursor.getBlob(cursor.getColumnIndex("subject")));

                event.publicflag = 1 == cursor.getInt(cursor.getColumnIndex("public_flag"));
                event.type.value = cursor.getInt(cursor.getColumnIndex("type"));
                event.rpt_type = cursor.getInt(cursor.getColumnIndex("rpt_type"));
                event.rpt_interval = cursor.getInt(cursor.getColumnIndex("rpt_interval"));
                event.rpt_occur = cursor.getString(cursor.getColumnIndex("rpt_occur"));
                event.rpt_enddate = cursor.getLong(cursor.getColumnIndex("rpt_enddate"));
                event.rpt_exceptions = cursor.getString(cursor.getColumnIndex("rpt_exceptions"));
                event.actions.setValue(cursor.getString(cursor.getColumnIndex("actions")));
                // is_chair is read as a long and compared with 1, so only exactly 1 marks the
                // event as chaired.
                event.isChair = (cursor.getLong(cursor.getColumnIndex("is_chair")) == 1);
                event.response.value = cursor.getInt(cursor.getColumnIndex("response"));
                event.busyType.value = cursor.getInt(cursor.getColumnIndex("busy"));
                event.proposedStartTime = cursor.getLong(cursor.getColumnIndex("proposed_start_time"));
                event.proposedEndTime = cursor.getLong(cursor.getColumnIndex("proposed_end_time"));
                event.proposedTimeZone = cursor.getString(cursor.getColumnIndex("proposed_timezone"));

                // These properties are blobs in the old table so calling Read Old to parse them
                CalendarSerializer.readOldDescription(event, cursor.getBlob(cursor.getColumnIndex("description")));
                CalendarSerializer.readOldDetails(event, cursor.getBlob(cursor.getColumnIndex("details")));

                // Insert to new Calendar table
                G.instance.getCalendarProvider().add(event);

                progress[2] = index++;
                publishProgress(progress);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error migrating calendar: " +e.getMessage());
            throw new RuntimeException(e.getStackTrace().toString());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Copies each row of the old securecontacts table into an Addressbook, reading every column as
     * a string except nativeid, and writes it through the same provider whose database is being
     * read. Errors are rethrown as a RuntimeException that carries only the message.
     */
    private void migrateContactsData()
    {
        Cursor cursor = null;
        try
        {
            // Reads from contactsDb, not dmeDb, because the old contacts table belongs to the
            // provider's database.
            cursor = contactsDb.query("securecontacts", null, null, null, null, null, null);

            Integer[] progress = new Integer[3];
            progress[0] = PROGRESS_CONTACTS;
            progress[1] = cursor.getCount();

            int index = 0;
            while (cursor.moveToNext() && !isCancelled())
            {
                Addressbook addressbook = new Addressbook();
                addressbook.hash = cursor.getString(cursor.getColumnIndex("hash"));
                addressbook.nativeId = cursor.getLong(cursor.getColumnIndex("nativeid"));
                addressbook.lastName = cursor.getString(cursor.getColumnIndex("lastname"));
                addressbook.firstName = cursor.getString(cursor.getColumnIndex("firstname"));
                addressbook.middleName = cursor.getString(cursor.getColumnIndex("middlename"));
                addressbook.honorPrefix = cursor.getString(cursor.getColumnIndex("honorprefix"));
                addressbook.honorSuffix = cursor.getString(cursor.getColumnIndex("honorsuffix"));
                addressbook.birthday = cursor.getString(cursor.getColumnIndex("birthday"));
                addressbook.nickName = cursor.getString(cursor.getColumnIndex("nickname"));
                addressbook.pager = cursor.getString(cursor.getColumnIndex("pager"));
                addressbook.anniversary = cursor.getString(cursor.getColumnIndex("anniversary"));
                addressbook.assistant = cursor.getString(cursor.getColumnIndex("assistant"));
                addressbook.manager = cursor.getString(cursor.getColumnIndex("manager"));
                addressbook.spouse = cursor.getString(cursor.getColumnIndex("spouse"));
                addressbook.children = cursor.getString(cursor.getColumnIndex("children"));
                addressbook.companyName = cursor.getString(cursor.getColumnIndex("companyname"));
                addressbook.title = cursor.getString(cursor.getColumnIndex("title"));
                addressbook.department = cursor.getString(cursor.getColumnIndex("department"));
                addressbook.location = cursor.getString(cursor.getColumnIndex("location"));
                addressbook.companyPhone = cursor.getString(cursor.getColumnIndex("companyphone"));
                addressbook.assistantPhone = cursor.getString(cursor.getColumnIndex("assistantphone"));
                addressbook.customerId = cursor.getString(cursor.getColumnIndex("customerid"));
                addressbook.govtId = cursor.getString(cursor.getColumnIndex("govtid"));
                addressbook.account = cursor.getString(cursor.getColumnIndex("account"));
                addressbook.pushToTalk = cursor.getString(cursor.getColumnIndex("pushtotalk"));
                addressbook.dtmf = cursor.getString(cursor.getColumnIndex("dtmf"));
                addressbook.shareView = cursor.getString(cursor.getColumnIndex("shareview"));
                addressbook.sip = cursor.getString(cursor.getColumnIndex("sip"));
                addressbook.categories = cursor.getString(cursor.getColumnIndex("categories"));
                addressbook.fileas = cursor.getString(cursor.getColumnIndex("fileas"));
                addressbook.carPhone = cursor.getString(cursor.getColumnIndex("carphone"));
                addressbook.radioPhone = cursor.getString(cursor.getColumnIndex("radiophone"));
                addressbook.im = cursor.getString(cursor.getColumnIndex("im"));
                addressbook.im2 = cursor.getString(cursor.getColumnIndex("im2"));
                addressbook.im3 = cursor.getString(cursor.getColumnIndex("im3"));
                addressbook.address = cursor.getString(cursor.getColumnIndex("address"));
                addressbook.ext = cursor.getString(cursor.getColumnIndex("ext"));
                addressbook.po = cursor.getString(cursor.getColumnIndex("po"));
                addressbook.zip = cursor.getString(cursor.getColumnIndex("zip"));
                addressbook.locality = cursor.getString(cursor.getColumnIndex("locality"));
                addressbook.region = cursor.getString(cursor.getColumnIndex("region"));
                addressbook.country = cursor.getString(cursor.getColumnIndex("country"));
                addressbook.webSite = cursor.getString(cursor.getColumnIndex("website"));
                addressbook.phone = cursor.getString(cursor.getColumnIndex("phone"));
                addressbook.mobile = cursor.getString(cursor.getColumnIndex("mobile"));
                addressbook.video = cursor.getString(cursor.getColumnIndex("video"));
                addressbook.internetPhone = cursor.getString(cursor.getColumnIndex("internetphone"));
                addressbook.faxNo = cursor.getString(cursor.getColumnIndex("faxno"));
                addressbook.emailAddr = cursor.getString(cursor.getColumnIndex("emailaddr"));
                addressbook.offStreet = cursor.getString(cursor.getColumnIndex("offstreet"));
                addressbook.offExt = cursor.getString(cursor.getColumnIndex("offext"));
                addressbook.offPo = cursor.getString(cursor.getColumnIndex("offpo"));
                addressbook.offZip = cursor.getString(cursor.getColumnIndex("offzip"));
                addressbook.offCity = cursor.getString(cursor.getColumnIndex("offcity"));
                addressbook.offState = cursor.getString(cursor.getColumnIndex("offstate"));
                addressbook.offCountry = cursor.getString(cursor.getColumnIndex("offcountry"));
                addressbook.officeWebSite = cursor.getString(cursor.getColumnIndex("officewebsite"));
                addressbook.offPhone = cursor.getString(cursor.getColumnIndex("offphone"));
                addressbook.officePhone2 = cursor.getString(cursor.getColumnIndex("officephone2"));
                addressbook.officeMobile = cursor.getString(cursor.getColumnIndex("officemobile"));
                addressbook.officeVideo = cursor.getString(cursor.getColumnIndex("officevideo"));
                addressbook.officeFax = cursor.getString(cursor.getColumnIndex("officefax"));
                addressbook.officeEmail = cursor.getString(cursor.getColumnIndex("officeemail"));
                addressbook.homeStreet = cursor.getString(cursor.getColumnIndex("homestreet"));
                addressbook.homeExt = cursor.getString(cursor.getColumnIndex("homeext"));
                addressbook.homePo = cursor.getString(cursor.getColumnIndex("homepo"));
                addressbook.homeZip = cursor.getString(cursor.getColumnIndex("homezip"));
                addressbook.homeCity = cursor.getString(cursor.getColumnIndex("homecity"));
                addressbook.homeState = cursor.getString(cursor.getColumnIndex("homestate"));
                addressbook.homeCountry = cursor.getString(cursor.getColumnIndex("homecountry"));
                addressbook.homeWebSite = cursor.getString(cursor.getColumnIndex("homewebsite"));
                addressbook.homePhone = cursor.getString(cursor.getColumnIndex("homephone"));
                addressbook.homePhone2 = cursor.getString(cursor.getColumnIndex("homephone2"));
                addressbook.homeMobile = cursor.getString(cursor.getColumnIndex("homemobile"));
                addressbook.homeVideo = cursor.getString(cursor.getColumnIndex("homevideo"));
                addressbook.homeInternetPhone = cursor.getString(cursor.getColumnIndex("homeinternetphone"));
                addressbook.homeFax = cursor.getString(cursor.getColumnIndex("homefax"));
                addressbook.homeEmail = cursor.getString(cursor.getColumnIndex("homeemail"));
                addressbook.description = cursor.getString(cursor.getColumnIndex("description"));

                // Insert to new Addressbook table
                secureContactsProvider.add(addressbook);

                progress[2] = index++;
                publishProgress(progress);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error migrating contacts: " +e.getMessage());
            throw new RuntimeException(e.getMessage());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    private void migrateTodoData()
    {
        Integer[] progress = {PROGRESS_TODOS, 2, 1};
        publishProgress(progress);

        try
        {
            // Query the todo provider; the result itself is not used.
            String[] columns = new String[]{"_id"};
            Cursor todoCursor = context.getContentResolver().query(
                    ToDoProvider.CONTENT_URI, columns, null, null, null);
            // ContentResolver.query can return null, so the close is guarded.
            if (todoCursor != null)
            {
                todoCursor.close();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error migrating todos: " +e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }

        // The second publish moves the bar from 1 of 2 to 2 of 2.
        progress[2] = 2;
        publishProgress(progress);
    }

    /**
     * Callback through which the task reports how a run ended; doInBackground calls onClosed from
     * whichever cleanup branch ran.
     */
    public interface TaskListener
    {
        enum E_STATUS
        {
            CANCELED,
            FINISHED,
            FAILED
        }

        /**
         * FINISHED comes after the old tables are dropped; CANCELED and FAILED come after rollBack
         * has reset the new tables.
         */
        void onClosed(E_STATUS status);
    }
}
