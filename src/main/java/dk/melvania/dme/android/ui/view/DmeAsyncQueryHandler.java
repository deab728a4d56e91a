package dk.melvania.dme.android.ui.view;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;

import dk.melvania.dme.android.addressbook.ui.SecureContactsActivity;

import java.lang.ref.WeakReference;

/**
 * Closes the {@link Cursor} of a finished query when the instigating
 * {@link SecureContactsActivity} is gone or finishing, so the cursor does not
 * leak.
 */
@Deprecated
public class DmeAsyncQueryHandler extends AsyncQueryHandler {

  protected final WeakReference<SecureContactsActivity> mActivity;

  /**
   * The context must be a SecureContactsActivity, or the cast throws. It is held weakly so a
   * pending query does not keep the activity alive.
   */
  public DmeAsyncQueryHandler(Context context) {
    super(context.getContentResolver());
    mActivity = new WeakReference<SecureContactsActivity>((SecureContactsActivity)context);
  }

  @Override
  protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
    final SecureContactsActivity activity = mActivity.get();
    // While the activity is alive and not finishing, the cursor is left open here.
    if ((activity == null) || activity.isFinishing()) {
      if ((cursor != null) && !cursor.isClosed()) {
        cursor.close();
      }
    }
  }
}
