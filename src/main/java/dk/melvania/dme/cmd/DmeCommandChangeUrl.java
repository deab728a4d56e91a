package dk.melvania.dme.cmd;

import dk.melvania.dme.G;
import dk.melvania.dme.ServerUrl;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dme.util.StringUtil;

import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Changes the server path. Built from the server text "DME_SERVER_PATH|url[|device phone number]"
 * or from a software installation text (DoSyncParser, 1008).
 */
public class DmeCommandChangeUrl extends DmeCommandNoSync {

	private static final String PREFIX = "DME_SERVER_PATH|";
	private static Logger logger = Logger.getLogger(DmeCommandChangeUrl.class.getSimpleName());

	public String url = "";
	public String devicePhoneNumber = "";

	public DmeCommandChangeUrl() {
		super(1012);
		clearDuplicated = true;
	}

	public DmeCommandChangeUrl(String smsText) {
		this();
		if (smsText == null || !smsText.startsWith(PREFIX))
			return;

		String data = smsText.substring(PREFIX.length()).trim();
		int idx = data.indexOf('|');
		if (idx != -1) {
			devicePhoneNumber = URLDecoder.decode(data.substring(idx + 1).trim());
			data = data.substring(0, idx).trim();
		}
		if (ServerUrl.isValidUrl(data))
			url = data;
	}

	@Override
	public void run() {
		logger.log(Level.INFO, "Changing server path. Url=" + url);
		DmeLogger.userlog("Changing server path. Url=" + url);
		if (StringUtil.isNullOrEmpty(url))
			return;

		String oldUrl = G.instance.getSettings().getMain().getServerUrl().getValue();
		G.instance.getSettings().getMain().getServerUrl().setValue(url);
		if (!StringUtil.isNullOrEmpty(devicePhoneNumber))
			G.instance.getSettings().getMain().getPhoneNumber().setValue(devicePhoneNumber);
		G.instance.getSettings().getMain().save(true);

		// The profile of the new server is fetched with a full system info sync.
		if (!url.equalsIgnoreCase(oldUrl))
			G.instance.getCommandHandler().addCommand(new DmeCommandSysInfo(false, true));
	}

	@Override
	public String toString() {
		return "Change server path. Url=" + url;
	}
}
