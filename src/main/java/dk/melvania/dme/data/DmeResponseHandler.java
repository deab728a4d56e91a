package dk.melvania.dme.data;

/**
 * A reader of a server response that also collects the extra commands the server adds to it
 * (exception, doSync, sessionID, more, initImportFinished).
 */
public interface DmeResponseHandler {
	public ServerExtraCommands getServerExtraCommands();
}
