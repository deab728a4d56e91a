package dk.melvania.dme.android.traffic;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.gsm.SmsMessage;

import dk.melvania.dme.data.SMSProviderNative;

/**
 * The Android text message handling: the messages of an SMS_RECEIVED broadcast. Reading the
 * inbox and handling DME commands is done by SMSProviderNative.
 */
@SuppressWarnings("deprecation")
public class SMSProviderNativeAndroid extends SMSProviderNative {

	/**
	 * @return the messages carried by an SMS_RECEIVED intent (its "pdus" extra); none when the
	 * intent has no messages
	 */
	public static SmsMessage[] getMessagesFromIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		Object[] pdus = extras == null ? null : (Object[]) extras.get("pdus");
		if (pdus == null)
			return new SmsMessage[0];
		SmsMessage[] messages = new SmsMessage[pdus.length];
		for (int i = 0; i < pdus.length; i++) {
			messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
		}
		return messages;
	}
}
