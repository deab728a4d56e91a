package dk.melvania.dme.android.core.sync;

import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.data.DmeItemCollection;
import dk.melvania.dme.data.DmeSyncSettings;
import dk.melvania.dme.data.Function;

/**
 * One sync job against the server: it builds the request from the local items, posts it to
 * getUrlSuffix under the getSchema root and applies the reply.
 */
public interface Sync<T extends DmeItem> {

	public void sync(Function function);

	public boolean getSyncInit();

	public void setSyncInit();

	public void flush(boolean keepData);

	public String getSyncStatus(boolean flush);

	public String getSchema();

	public String getUrlSuffix();

	public DmeItemCollection<T> loadItems(StringBuffer sb, DmeSyncSettings settings, int total);

	public void handleResponseItems(DmeItemCollection<T> items);

	public void handleRequestItems(DmeItemCollection<T> items);

	public void notifyChanged();
}
