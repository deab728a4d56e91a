package dk.melvania.dme.sync;

import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.data.DmeItemCollection;
import dk.melvania.dme.sysinfo.Application;

import java.util.HashMap;
import java.util.List;

/**
 * Synchronization data for a table.
 *
 * @param <E> Item in table
 */
public class SyncTable<E extends DmeItem>
{

    /**
     * Merge two sets of items
     *
     * @param local    owned and local items
     * @param remote   items created remotely (by WebClient)
     * @param dbUpdate the update-package to the database/provider
     */
    public void mergeItems(List<E> local, List<E> remote, DmeItemCollection<E> dbUpdate)
    {
        // No items remotely, delete all local items
        //
        if (remote.isEmpty())
        {
            //
            // Ensure all is deleted
            //
            dbUpdate.deleteList.addAll(local);
            // An empty remote list deletes everything local, while the per-item pass below never
            // deletes.
            return;
        }

        // No local items, add all remotely
        //
        if (local.isEmpty())
        {
            dbUpdate.createList.addAll(remote);
            return;
        }

        // Maps are looked up by DmeId. Matched items are cast to Application, so both lists must
        // hold Application items.
        HashMap<String, E> localDmeIdMap = dbUpdate.listToHashMap(local);
        HashMap<String, E> remoteMap = dbUpdate.listToHashMap(remote);

        for (int i = 0, size = remote.size(); i < size; i++)
        {
            final E remoteItem = remote.get(i);
            final String dmeId = remoteItem.getDmeId();

           if (!localDmeIdMap.containsKey(dmeId)) {
               //
               // New item remotely
               //
               dbUpdate.createList.add(remoteItem);
           } else {
               //
               //       Item matches
               //

               Application localItem = (Application) localDmeIdMap.get(dmeId);
               Application remoteUpdate = (Application) remoteItem;

               //
               // Check the "installed" flag for modifications
               //
               boolean modifiedInstalledFlag = localItem.installed != remoteUpdate.installed;
               // Only a change in the installed flag produces an update; other field differences
               // are ignored.
               if (modifiedInstalledFlag) {
                   dbUpdate.updateList.add(remoteItem);
               }
            }
        }

         //
        // Check for removed items
        //
        for (int i = 0, size = local.size(); i < size; i++)
        {
            final E localItem = local.get(i);
            final String dmeId = localItem.getDmeId();

            // Local items missing remotely are kept. If installed, the local object itself is
            // changed to not installed and queued as an update.
            if (!remoteMap.containsKey(dmeId))
            {
                //
                // Item not present remotely
                //
                Application custom = (Application) localItem;
                if (custom.installed == true)
                {
                    //
                    // Removed from remote, but installed locally
                    //
                    custom.installed = false;
                    dbUpdate.updateList.add(localItem);
                }
            }
        }
    }


    /**
     * Merge two change sets
     *
     * @param local    owned and local items
     * @param remote   items created remotely (by WebClient)
     * @param dbUpdate the update-package to the database/provider
     */
    public void mergeItems(final DmeItemCollection<E> local, final DmeItemCollection<E> remote, final DmeItemCollection<E> dbUpdate)
    {
        // Lists are applied create, update, delete, each removing its ids from the other maps, so
        // the last list holding an id decides. Example: local create plus remote update ends as an
        // update only; any remote delete wins. Result order follows the HashMaps, not the input
        // lists.
        final HashMap<String, E> deleteMap = local.listToHashMap(local.deleteList);
        final HashMap<String, E> createMap = local.listToHashMap(local.createList);
        final HashMap<String, E> updateMap = local.listToHashMap(local.updateList);

        // Add each remote list to its map and remove its ids from the other maps
        //
        addToHashMap(remote.createList, createMap, deleteMap, updateMap);
        addToHashMap(remote.updateList, updateMap, deleteMap, createMap);
        addToHashMap(remote.deleteList, deleteMap, updateMap, createMap);

        // Collect results and assign to final set
        //
        dbUpdate.createList.addAll(createMap.values());
        dbUpdate.updateList.addAll(updateMap.values());
        dbUpdate.deleteList.addAll(deleteMap.values());
    }

    /**
     * Add items from list to maps (optional) and remove from other maps (optional)
     *
     * @param list     Items
     * @param add      Object will be added to this map to be in the result-set. Will always be added to this set, if set is NOT null
     * @param remove1  If !=null, will remove items from this map
     * @param remove2  If !=null, will remove items from this map
     */
    private void addToHashMap(List<E> list, HashMap<String, E> add, HashMap<String, E> remove1, HashMap<String, E> remove2)
    {
        final int size = list.size();

        if (size == 0)
        {
            return;
        }

        for (int i = 0; i < size; i++)
        {
            E item = list.get(i);
            String dmeId = item.getDmeId();

            // put replaces an earlier item with the same id, so the last one in the list is kept.
            if (add != null)
            {
                add.put(dmeId, item);
            }

            if (remove1 != null)
            {
                remove1.remove(dmeId);
            }

            if (remove2 != null)
            {
                remove2.remove(dmeId);
            }
        }
    }

}
