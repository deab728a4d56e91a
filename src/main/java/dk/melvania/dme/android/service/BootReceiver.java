/*
 * On boot completion, clears decrypted attachments before anything else, then exits if the
 * application is disabled. Otherwise it starts the app through DmeRunner when the launch rule
 * below allows it.
 */
package dk.melvania.dme.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.DmeRunner;
import dk.melvania.dme.data.Attachment;
import dk.melvania.dme.data.SimCardChangeAction;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Attachment.clearDecrypted("Boot action");
			
			if(G.instance.isApplicationDisabled()) {
				return;
			}
			
			// A build that is not the full version always starts. A full version starts only if
			// launch-on-startup is set or a SIM card change requires a flush.
			if (!G.instance.isFullVersion || G.instance.getSettings().getGeneral().getLaunchDmeOnStartup().getValue()) {
				DmeRunner.runDme();
			} else if (SimCardChangeAction.needFlushOnBoot()) {
				DmeRunner.runDme();
			}
		}
	}
}
