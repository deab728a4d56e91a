/*
 * Receives system broadcasts and routes them by whether the app is initialized. Once initialized,
 * time and timezone changes restart scheduled sync, turning airplane mode on while in the
 * foreground signals a network error and triggers sync broadcasts, and SMS bodies go to the SMS
 * provider. Before initialization, a disabled app is marked initialized, a build that is not full
 * starts the app, and a full build starts it only when an incoming SMS contains this terminal's
 * flush command. Any exception is caught and printed so the receiver never throws.
 */
package dk.melvania.dme.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.gsm.SmsMessage;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.DmeLifecycleHandler;
import dk.melvania.dme.android.data.DmeRunner;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.traffic.SMSProviderNativeAndroid;
import dk.melvania.dme.cmd.DmeCommand;
import dk.melvania.dme.email.EmailSync;
import dk.melvania.dme.sync.SyncServiceBase;
import dk.melvania.dme.util.StringUtil;

import java.net.UnknownHostException;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joda.time.DateTimeZone;

public class DmeBroadcastReceiver extends BroadcastReceiver {

	/**
	 * SMS bodies starting with this prefix stop the ordered broadcast, so lower-priority receivers
	 * do not get them.
	 */
	public static final String DME_SMS_KEYWORD = "DME:";
	public static final String TAG = "DmeBroadcastReceiver";
	private static final Logger logger = Logger.getLogger(TAG);
	public static final String ALARM = "dk.melvania.dme.android.alarm"; 
	
	/**
	 * Handles time, timezone, airplane mode and SMS broadcasts
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
			final String action = intent.getAction();

			if(G.instance.debugVersion) {
				logger.log(Level.INFO, action);
			}

			if (GApp.instance.isInitialized()) {
				logger.log(Level.INFO, "------------------------GApp instance isInitialized entered");
				// Both actions go to onTimeChanged, which tells them apart itself.
				if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
					logger.log(Level.INFO, "------------------------ACTION TIME CHANGED");
					this.onTimeChanged(intent);
				}
				if(action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
					logger.log(Level.INFO, "------------------------AIRPLANE MODE CHANGED");
					this.onAirplaneModeChangedAction(intent);
				}
				if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
					String msgFrom = null;
					String msgBody = null;
					StringBuilder textChatBuilder = new StringBuilder();

					Bundle myBundle = intent.getExtras();
					if (myBundle != null) {
						// "pdus" holds one raw PDU per message part, so a long SMS split into
						// parts arrives as several entries here.
						Object[] pdus = (Object[])myBundle.get("pdus");
						SmsMessage[] messages = new SmsMessage[pdus.length];

						for (int i = 0; i < pdus.length; i++) {
							messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);

							textChatBuilder.append("Received SMS from :");
							msgFrom = messages[i].getOriginatingAddress();
							textChatBuilder.append(msgFrom);
							textChatBuilder.append(" Message :");
							String part = messages[i].getMessageBody();
							// Joins the parts in order, and null parts after the first become
							// empty. Parts "DME:fl" and "ush" give "DME:flush". msgFrom ends up as
							// the address of the last part.
							msgBody = (msgBody == null) ? part : msgBody + StringUtil.nullToEmpty(part);
							textChatBuilder.append(part);					

						}

						G.instance.getSmsProvider().startHandling(false, msgFrom, msgBody);

						if(msgBody.startsWith(DME_SMS_KEYWORD)){
							abortBroadcast();
						}
					}
				}
			} else {
				logger.log(Level.INFO, "Running DME services");

				// Setting initialized here sends later broadcasts down the first branch, so this
				// early exit runs at most once until the flag is reset.
				if(G.instance.isApplicationDisabled()) {
					logger.log(Level.INFO, "--------------------------isApplicationDisabled");
					synchronized(GApp.instance) {
						GApp.instance.setInitialized(true);
					}
					return;
				}
				if(!G.instance.isFullVersion) {
					logger.log(Level.INFO, "--------------------------isFullVersion");
					DmeRunner.runDme();
					return;
				}
				if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
					final String terminalId = G.instance.getDevice().terminalId;
					// The flush command depends on the device's terminal id, so it differs from
					// device to device.
					final String command = DmeCommand.getFlushCommand(terminalId);

					String msgFrom = null;
					String msgBody = null;
					StringBuilder textChatBuilder = new StringBuilder();

					Bundle myBundle = intent.getExtras();
					if (myBundle != null) {
						Object[] pdus = (Object[])myBundle.get("pdus");
						SmsMessage[] messages = new SmsMessage[pdus.length];

						for (int i = 0; i < pdus.length; i++) {
							messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);

							textChatBuilder.append("Received SMS from from Boot Up :");
							msgFrom = messages[i].getOriginatingAddress();
							textChatBuilder.append(msgFrom);
							textChatBuilder.append(" Message from Boot Up :");
							String part = messages[i].getMessageBody();
							msgBody = (msgBody == null) ? part : msgBody + StringUtil.nullToEmpty(part);
							textChatBuilder.append(part);					

						}

						G.instance.getSmsProvider().startHandling(false, msgFrom, msgBody);

						if(msgBody.startsWith(DME_SMS_KEYWORD)){
							abortBroadcast();
						}

						// Re-parses the intent and checks each message part alone. The first part
						// that contains the flush command starts the app and ends onReceive.
						for (SmsMessage message : SMSProviderNativeAndroid.getMessagesFromIntent(intent)) {
							String msg = StringUtil.nullToEmpty(message.getMessageBody());
							if (msg.contains(command)) {
								DmeRunner.runDme();
								return;
							}
						}
					}
				}
			}
			// Skipped by every early return above.
			logger.log(Level.INFO, "------------------------onReceive done");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onAirplaneModeChangedAction(Intent intent) throws UnknownHostException{
		// The "state" extra is true when airplane mode is being turned on, and it defaults to
		// false when missing.
		boolean enabling = intent.getBooleanExtra("state", false);
		// Only acts when airplane mode is switched on while the app is in the foreground. Turning
		// it off, or a change in the background, does nothing.
		if(enabling && DmeLifecycleHandler.isApplicationInForeground()){
			G.instance.getStatus().setStatus("Network connection error", true, 60);
			LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext()).sendBroadcast(new Intent("network_connection_exception"));
			LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext()).sendBroadcast(new Intent(EmailSync.SYNC_EMAIL));
			LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext()).sendBroadcast(new Intent(SyncServiceBase.SYNC_CALENDAR));
			LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext()).sendBroadcast(new Intent(SyncServiceBase.SYNC_CONTACT)); 
		}
	}
	
	private void onTimeChanged(Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
			// Copies the JVM's default zone id into Joda's default, so Joda date calculations use
			// the new timezone. A plain time change leaves the zone as it is.
			DateTimeZone.setDefault(DateTimeZone.forID(TimeZone.getDefault().getID()));
		}
		
		// Time or timezone has changed; restart the scheduled sync
		G.instance.startScheduledSync();
	}
}
