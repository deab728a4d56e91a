/*
 * Runs a one-off migration of stored attachments on a background thread while a horizontal
 * progress dialog shows progress and lets the user cancel. SecureFileStoreOld supplies the item
 * count and does the migration. It is handed the task itself, and the public updateCounter
 * publishes each progress step to the dialog. A success, a cancel or any exception decides the
 * status sent to the listener, and the last two first delete the new attachments folder. The
 * listener is called from doInBackground, so it runs on the worker thread before onPostExecute
 * closes the dialog.
 */
package dk.melvania.dme.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import dk.melvania.dme.G;
import dk.melvania.dme.security.SecureFileStore;
import dk.melvania.dme.security.SecureFileStoreOld;
import dk.melvania.dmemail.R;

public class MigrationTaskFor411Attachments extends AsyncTask<Void, Integer, Void> {

    public interface TaskListener {
        enum E_STATUS {
            CANCELED, FINISHED, FAILED
        }

        void onTaskFinished(E_STATUS status);
    }

    private Context context;
    private ProgressDialog progressDialog;
    private TaskListener listener;
    /**
     * Total from SecureFileStoreOld, sent as the progress bar maximum.
     */
    private int attachmentsCount = 0;
    /**
     * Index that updateCounter publishes next; reset to 0 at the start of each run.
     */
    private int attachmentsElement = 0;
    /**
     * Set true at the start of doInBackground and cleared only when the migration throws.
     */
    private boolean isMigrationSuccess;

    public MigrationTaskFor411Attachments(Context context, TaskListener listener) {
        this.context = context;
        this.listener = listener;
        // The dialog starts with a maximum of 100 until the first two-value progress update
        // replaces it with the attachment count.
        progressDialog = G.instance.getUserNotification().getProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        // The back button cancels, but touching outside does not; a cancel reaches the listener
        // set in onPreExecute.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.setTitle(R.string.qtn_Update);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel(true) interrupts the worker thread; doInBackground checks isCancelled
                // afterwards and rolls back.
                MigrationTaskFor411Attachments.this.cancel(true);
            }
        });
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        isMigrationSuccess = true;
        try {
            attachmentsElement = 0;
            attachmentsCount = SecureFileStoreOld.getAttachmentsCount();
            // Publishes (count, 0) so the dialog shows the real maximum before any item is
            // migrated.
            updateCounter();
            SecureFileStoreOld.migrateAttachments(this);
        } catch (Exception e) {
            Log.e("DME migrate 411 attachments", "Migration failed");
            isMigrationSuccess = false;
        }

        // Cancellation wins over success: a run that completed but was cancelled is still rolled
        // back and reported CANCELED.
        if (isMigrationSuccess && !isCancelled()) {
            notifyListener(TaskListener.E_STATUS.FINISHED);
        } else if (isCancelled()) {
            rollBack();
            notifyListener(TaskListener.E_STATUS.CANCELED);
        } else {
            rollBack();
            notifyListener(TaskListener.E_STATUS.FAILED);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        String attachments = context.getString(R.string.qtn_attachments);
        String processingAttachments = String.format(context.getString(R.string.ProcessingItems), attachments);
        progressDialog.setTitle(processingAttachments);
        // Only updates carrying both values move the bar: values[0] becomes the maximum and
        // values[1] the position.
        if(values.length > 1) {
            progressDialog.setMax(values[0]);
            progressDialog.setProgress(values[1]);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // AsyncTask runs this only when the task was not cancelled; the check avoids dismissing a
        // dialog that is already closed.
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Deletes the new attachments folder so a failed or cancelled run does not leave a partial
     * result; deletion errors are ignored so the status is still reported.
     */
    private void rollBack() {
        try {
            SecureFileStore.deleteAttachmentsFolder();
        } catch (Exception e) {
        }
    }

    private void notifyListener(TaskListener.E_STATUS status) {
        if (listener != null) {
            listener.onTaskFinished(status);
        }
    }

    /**
     * Publishes the current index, then advances it: with 40 attachments the first call shows 0/40
     * and the eleventh shows 10/40. publishProgress hands the values to the UI thread, so this can
     * be called from the worker thread.
     */
    public void updateCounter() {
        Integer[] values;
        values = new Integer[2];
        values[0] = attachmentsCount;
        values[1] = attachmentsElement;
        attachmentsElement++;
        this.publishProgress(values);
    }
}
