package dk.melvania.dme.android.accounts.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the sync adapter of the DME account to the system's sync manager. One adapter serves
 * every bind.
 */
public class SyncService extends Service {

	private static final Object LOCK = new Object();
	private static SyncAdapter syncAdapter;

	@Override
	public void onCreate() {
		super.onCreate();
		synchronized (LOCK) {
			if (syncAdapter == null) {
				syncAdapter = new SyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
}
