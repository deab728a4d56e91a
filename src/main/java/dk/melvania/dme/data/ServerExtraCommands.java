package dk.melvania.dme.data;

import dk.melvania.dme.cmd.DmeCommand;
import dk.melvania.dme.cmd.DoSyncParser;
import dk.melvania.dme.exceptions.DmeChangePasswordException;
import dk.melvania.dme.exceptions.DmeRejectedException;
import dk.melvania.dme.exceptions.DmeServerException;
import dk.melvania.dme.exceptions.DmeUnauthorizedServerException;
import dk.melvania.dme.exceptions.ServerErrors;
import dk.melvania.dme.exceptions.ServerLoginErrors;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dme.util.XmlUtil;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Commands and state the server adds to a response besides the items:
 * <pre>
 * {@code
 * <exception><code>2540</code><message>Wrong password</message></exception>
 * <doSync>DME: command. ...</doSync>
 * <sessionID>id</sessionID>
 * <more/>
 * <initImportFinished/>
 * }
 * </pre>
 */
public class ServerExtraCommands {
	/** The doSync lines of the response as commands */
	public ArrayList<DmeCommand> doSyncCommands = new ArrayList<DmeCommand>();
	/** The session to commit, empty when none */
	public String sessionId = "";
	/** The server has more items; the request must be repeated */
	public boolean hasMoreTag;
	/** The initial import on the server has finished */
	public boolean hasInitImportFinishedTag;

	/** Server error code, ServerErrors.UNKNOWN when the exception carried none */
	public int errorCode = ServerErrors.UNKNOWN;
	public String errorMessage = "";
	private boolean hasError;

	/**
	 * Reads the extra commands of a whole response document.
	 */
	public void readServerExtraCommands(Document document) {
		if (document == null) return;

		NodeList exceptions = document.getElementsByTagName(XmlUtil.TAGNAME_EXCEPTION);
		if (exceptions != null && exceptions.getLength() > 0) {
			Node exception = exceptions.item(0);
			String code = "";
			String message = "";
			NodeList children = exception.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				if (child.getNodeType() != Node.ELEMENT_NODE) continue;
				if (XmlUtil.TAGNAME_EXCEPTION_CODE.equals(child.getNodeName())) code = child.getTextContent();
				else if (XmlUtil.TAGNAME_EXCEPTION_MESSAGE.equals(child.getNodeName())) message = child.getTextContent();
			}
			setError(code, message);
		}

		for (String doSync : XmlUtil.getDoSyncCommands(document)) {
			addDoSync(doSync);
		}

		String session = XmlUtil.getSessionID(document);
		if (!StringUtil.isNullOrEmpty(session)) sessionId = session;
		if (XmlUtil.hasMoreTag(document)) hasMoreTag = true;
		if (XmlUtil.hasTag(document, XmlUtil.TAGNAME_INITIMPORTFINISHED)) hasInitImportFinishedTag = true;
	}

	/**
	 * Reads one extra command tag met while a response is streamed (SAX).
	 *
	 * @return true when the tag is one of the extra command tags
	 */
	public boolean readServerExtraCommand(String tagName, String value) {
		if (XmlUtil.TAGNAME_DOSYNC.equals(tagName)) {
			addDoSync(value);
		} else if (XmlUtil.TAGNAME_SESSIONID.equals(tagName)) {
			if (!StringUtil.isNullOrEmpty(value)) sessionId = value.trim();
		} else if (XmlUtil.TAGNAME_MORE.equals(tagName)) {
			hasMoreTag = true;
		} else if (XmlUtil.TAGNAME_INITIMPORTFINISHED.equals(tagName)) {
			hasInitImportFinishedTag = true;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Records a server exception.
	 */
	public void setError(String code, String message) {
		hasError = true;
		String trimmed = StringUtil.nullToEmpty(code).trim();
		errorCode = trimmed.length() == 0 ? ServerErrors.UNKNOWN : StringUtil.getInt(trimmed);
		errorMessage = StringUtil.nullToEmpty(message).trim();
	}

	private void addDoSync(String doSync) {
		if (StringUtil.isNullOrEmpty(doSync)) return;
		DoSyncParser.parseCommands(doSync.trim(), doSyncCommands, false);
	}

	public boolean containsError() {
		return hasError;
	}

	/**
	 * Throws the exception the server reported, if any: a request already running is rejected
	 * (the command is queued again), a password to change asks for a new one, other login errors
	 * are unauthorized, the rest are server errors.
	 */
	public void throwOnError() {
		if (!hasError) return;

		String message = StringUtil.isNullOrEmpty(errorMessage) ? "Server error " + errorCode : errorMessage;
		if (errorCode == ServerErrors.REQUEST_ALREADY_RUNNING) {
			throw new DmeRejectedException(message);
		}
		if (errorCode == ServerLoginErrors.MUST_CHANGE_PASSWORD || errorCode == ServerLoginErrors.PASSWORD_EXPIRED) {
			throw new DmeChangePasswordException(errorCode);
		}
		if (ServerLoginErrors.isLoginError(errorCode)) {
			throw new DmeUnauthorizedServerException(message, errorCode);
		}
		throw new DmeServerException(message, null);
	}
}
