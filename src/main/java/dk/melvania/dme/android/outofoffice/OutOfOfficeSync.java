/*
 * Pushes the locally stored out-of-office settings to the server and repeats while the server
 * reports more data. Each pass builds an XML query from the settings held on G.instance and posts
 * it through WebMethod.executeSax. The injected saxHandler parses the reply, and the loop goes on
 * only while its extra commands report hasMoreTag. The user name captured at the start is
 * compared, ignoring case, after each request and again in a finally block, so a user change
 * aborts the loop with DmeCanceledException and triggers flush(true). After a normal end the last
 * sync date and status are stored and waiters on this object are woken.
 */
package dk.melvania.dme.android.outofoffice;

import com.google.inject.Inject;

import dk.melvania.dme.G;
import dk.melvania.dme.ServerUrl;
import dk.melvania.dme.android.core.sync.Sync;
import dk.melvania.dme.connection.DmeHttpParamXmlSax;
import dk.melvania.dme.connection.WebMethod;
import dk.melvania.dme.data.DmeItemCollection;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dme.data.DmeSaxHandler;
import dk.melvania.dme.data.DmeSyncSettings;
import dk.melvania.dme.data.Function;
import dk.melvania.dme.exceptions.DmeCanceledException;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OutOfOfficeSync implements Sync<OutOfOfficeItem> {
	
	private static final String TAG = OutOfOfficeSync.class.getSimpleName();
	private static final Logger logger = Logger.getLogger(TAG);

    private final String schema;
	private final String urlSuffix;
	private final DmeSaxHandler saxHandler;

	/**
	 * Guice supplies all three values through the qualifier annotations. The same saxHandler is
	 * reused on every loop pass, so the hasMoreTag check reads the state left by the latest
	 * response.
	 */
	@SuppressWarnings("unchecked")
    @Inject
    public OutOfOfficeSync(@OOFSchema String schema, @OOF String urlSuffix, @OOF DmeSaxHandler saxHandler) {
        this.schema = schema;
        this.urlSuffix = urlSuffix;
        this.saxHandler = saxHandler;
    }

	@Override
	public void sync(Function function) {
			
		// Captured once before any request, and every later user check compares against it with
		// equalsIgnoreCase, so a change in letter case alone does not count as a user change.
		String userNameBeforeSync = G.instance.getUser().getName();
				
		try {
			do {
				// Construct request generated subclass of DmeXmlItem and build xml message.
				StringBuffer xml = new StringBuffer();
				xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				xml.append("<query>");
				
				OutOfOfficeItem request = new OutOfOfficeItem();
                // The four settings are read fresh on each pass, so a follow-up request sends
                // whatever values the settings hold at that moment; dates go out as epoch
                // milliseconds.
                request.setoOFEnable(G.instance.getSettings().getOutOfOfficeSettings().getSyncEnabled().getValue());
                request.setoOFStartDay(G.instance.getSettings().getOutOfOfficeSettings().getStartDate().getMillis());
                request.setoOFEndDay(G.instance.getSettings().getOutOfOfficeSettings().getEndDate().getMillis());
                request.setReplyMessage(G.instance.getSettings().getOutOfOfficeSettings().getReplyMessage().getValue());                
				request.toServerXml(xml);
				
				xml.append("</query>");

				WebMethod webMethod = new WebMethod();
				
				// Start timer.
				DmeLogger.userlogTime("OutOfOffice request");
				DmeHttpParamXmlSax param = webMethod.executeSax(ServerUrl.getServerUrl() + getUrlSuffix(), xml.toString(), true, saxHandler, false);
				
				// Since the response has been handled in the SAX handler callback, 
				// we need to check if we got deleted. If so, throw here, so following steps
				// won't execute.
				try {
					throwOnUserChanged(userNameBeforeSync);
				} catch (Throwable t) {
					// On a user change, addDoSync is called with no arguments before the exception
					// is rethrown, and the finally block below still runs.
					param.addDoSync();
					throw t;
				}
				
				HashSet<Integer> settings = new HashSet<Integer>();
				settings.add(1015);
				param.addDoSync(settings);
				
				if (saxHandler.getServerExtraCommands().hasMoreTag) {
					// Check again for a changed user name
					throwOnUserChanged(userNameBeforeSync);
					function.flush = false;
					// If more tag is found, perform new sync
				} else {
					break;
				}
				
				
			} while (true);
		} finally { 
            // If local user has changed we must delete all data.
            if (!G.instance.getUser().getName().equalsIgnoreCase(userNameBeforeSync)) {
                // Runs on normal exit and on cancel alike. Like throwOnUserChanged, this check
                // ignores case.
                logger.log(Level.SEVERE, "User changed, deleting data");
                DmeLogger.userlog("User changed, deleting data..");
                
                flush(true);
            }
        }

		// Store sync date.
		G.instance.getStatus().setLastSyncDate();
		// Reached only when the loop ends by break; an exception from the request or a user check
		// skips the sync date, the status update and the notifyAll.
		G.instance.getStatus().setStatusById(0);
		
		// Update UI
		synchronized (this) {
			this.notifyAll();
		}
	}

	@Override
	public String getUrlSuffix() {
		return urlSuffix;
	}

	@Override
	public String getSyncStatus(boolean someItemsLeft) {
		return "Syncing Out of Office";
	}

	@Override
	public void flush(boolean forceFlush) {
		
	}

	@Override
	public boolean getSyncInit() {
		throw new UnsupportedOperationException("Shouldn't have entered here.");
	}

	@Override
	public void setSyncInit() {
		throw new UnsupportedOperationException("Shouldn't have entered here.");
	}

	@Override
	public void handleResponseItems(DmeItemCollection<OutOfOfficeItem> items) {
		if (items.isEmpty()) {
			return;
		}
		
	}
	
	@Override
	public void handleRequestItems(DmeItemCollection<OutOfOfficeItem> items) {
		
	}
	
	/**
	 * Throws DmeCanceledException when the current user name differs from the captured one,
	 * ignoring case.
	 */
	private void throwOnUserChanged(String userNameBeforeSync) {
		if (G.instance.getUser().getName().equalsIgnoreCase(userNameBeforeSync) == false) {
			throw new DmeCanceledException("User changed");
		}
	}

    @Override
    public String getSchema() {
        return schema;
    }

    @Override
	public void notifyChanged() {
		throw new UnsupportedOperationException("Shouldn't have entered here.");
	}

	@Override
	public DmeItemCollection<OutOfOfficeItem> loadItems(StringBuffer xml, DmeSyncSettings syncSettings, int options) {
		return null;
	}
	
}
