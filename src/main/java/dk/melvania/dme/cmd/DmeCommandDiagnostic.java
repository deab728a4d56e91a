package dk.melvania.dme.cmd;

import android.os.Build;
import android.telephony.SmsManager;

import dk.melvania.dme.G;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dme.util.StringUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends diagnostic information about this device by SMS to the server's phone number
 * (DoSyncParser key 9).
 */
public class DmeCommandDiagnostic extends DmeCommandNoSync {

	private static Logger logger = Logger.getLogger(DmeCommandDiagnostic.class.getSimpleName());

	public final String serverPhoneNumber;

	public DmeCommandDiagnostic(String serverPhoneNumber) {
		super(1009);
		this.serverPhoneNumber = serverPhoneNumber;
		clearDuplicated = true;
	}

	/** The diagnostic text: terminal, model, version, user and the initial sync states */
	public String getDiagnosticText() {
		StringBuilder sb = new StringBuilder("DME diagnostic");
		sb.append(";terminal=").append(StringUtil.nullToEmpty(G.instance.getDevice().terminalId));
		sb.append(";model=").append(StringUtil.nullToEmpty(G.instance.getDevice().model));
		sb.append(";version=").append(G.instance.getDmeInfo().getAppShortName());
		sb.append(";user=").append(StringUtil.nullToEmpty(G.instance.getUser().getName()));
		sb.append(";loggedin=").append(G.instance.getUser().isLoggedIn());
		sb.append(";sysinfo=").append(G.instance.getSettings().getMain().getSyncInitSysInfo().getValue());
		sb.append(";email=").append(G.instance.getSettings().getMain().getSyncInitEmail().getValue());
		sb.append(";calendar=").append(G.instance.getSettings().getMain().getSyncInitCalendar().getValue());
		sb.append(";contacts=").append(G.instance.getSettings().getMain().getSyncInitAddressBook().getValue());
		return sb.toString();
	}

	@Override
	public void run() {
		if (StringUtil.isNullOrEmpty(serverPhoneNumber))
			return;
		String text = getDiagnosticText();
		logger.log(Level.INFO, "Sending diagnostic info to " + serverPhoneNumber);
		DmeLogger.userlog("Sending diagnostic info to " + serverPhoneNumber);
		// The manager of the phone's default SMS subscription, where the phone has several
		SmsManager smsManager = Build.VERSION.SDK_INT >= 24
				? SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId())
				: SmsManager.getDefault();
		ArrayList<String> parts = smsManager.divideMessage(text);
		smsManager.sendMultipartTextMessage(serverPhoneNumber, null, parts, null, null);
	}

	@Override
	public String toString() {
		return "Diagnostic. Phone=" + serverPhoneNumber;
	}
}
