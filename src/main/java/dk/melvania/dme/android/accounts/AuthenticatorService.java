package dk.melvania.dme.android.accounts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the DME account authenticator to the system's account manager.
 */
public class AuthenticatorService extends Service {

	private DmeAuthenticator authenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		authenticator = new DmeAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}
}
