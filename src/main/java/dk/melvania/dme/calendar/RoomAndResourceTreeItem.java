package dk.melvania.dme.calendar;

import android.util.Log;

import dk.melvania.dme.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Node of the room-and-resource site tree: a leaf wraps a RoomAndResource, while a virtual node
 * (item null) holds only a name and children.
 */
public class RoomAndResourceTreeItem {
	public String name;
	public int level;
	public RoomAndResource item;
	public RoomAndResourceTreeItem parent;
	public ArrayList<RoomAndResourceTreeItem> items = new ArrayList<RoomAndResourceTreeItem>();

	/**
	 * Constructs TreeItem reference to the RRItem, if RRItem = null, creates virtual node
	 */
	public RoomAndResourceTreeItem(RoomAndResource aRRItem) {
		item = aRRItem;
	}
	
	/**
	 * Hangs this leaf under a site node in rAndrList, creating that node when needed. Ids with an
	 * "@" after the first character use flat site grouping; other ids are split on "/". A null
	 * item is ignored.
	 */
	public void properlyAttach(List<RoomAndResourceTreeItem> rAndrList, String defaultSite) {
		if (item!=null) {
			if (item.getDmeId().indexOf("@") > 0 ) {
				// When the site contains defaultSite but differs from it, the text before its last
				// occurrence, less one separator character, is kept: site "B.A" with default "A"
				// gives "B". A site without the default after its first character is used whole.
				String site4Fill = item.site.lastIndexOf(defaultSite) > 0 ? (
						item.site.equals(defaultSite) ? item.site : item.site.substring(0, item.site.lastIndexOf(defaultSite)-1)
					) : item.site;
				injectFlatItem(site4Fill, null  , rAndrList);
				
			} else {
				injectdominoItem(item.getDmeId(), null, rAndrList);
			}
		}
	}
	
	private String injectItem(String aItemPathNName, RoomAndResourceTreeItem pointer2transparent, List<RoomAndResourceTreeItem> pointer2list) {
		if (StringUtil.isNullOrEmpty(aItemPathNName)) {
			return "";
		}
		String upperPartName;
		String downPartName = aItemPathNName;
		RoomAndResourceTreeItem localParent = null;
		int pos = downPartName.lastIndexOf("/");
		
		if (pos>0 || (pos==-1 && pointer2transparent == null)) {
			if (pos > 0) {
				downPartName = aItemPathNName.substring(pos+1);
				upperPartName = aItemPathNName.substring(0, pos);
			} else {
				upperPartName = aItemPathNName;
			}
			
			localParent = findNodePlace(downPartName, pointer2transparent, pointer2list);
			if (localParent == null) {
				localParent = new RoomAndResourceTreeItem(null);
				localParent.parent = pointer2transparent;
				localParent.name = downPartName;
				if (pointer2transparent!=null) {
					pointer2transparent.items.add(localParent);
				} else {
					pointer2list.add(localParent);
				}
			}
			return injectItem(upperPartName, localParent, pointer2list);
		} else {
			this.parent = pointer2transparent;
			if (pointer2transparent!=null) {
				pointer2transparent.items.add(this);
			}
			return aItemPathNName;
		}
	}

	/**
	 * Injects the name of the site represented by aSitesPathNData String
	 * @param aSitesPathNData
	 * @param pointer2transparent --  a pointer towards site that last injected!
	 * @param pointer2list - a root container that would gather top groups
	 */
	@SuppressWarnings("unused")
	private String injectStatesItem(String aSitesPathNData, RoomAndResourceTreeItem pointer2transparent, List<RoomAndResourceTreeItem> pointer2list) {
		String upperPartName;
		String downPartName;
		RoomAndResourceTreeItem localParent = null;
		
		int pos = aSitesPathNData.lastIndexOf(".");
		if (!StringUtil.isNullOrEmpty(aSitesPathNData)) {
			if (pos > -1) {
				downPartName = aSitesPathNData.substring(pos+1);
				upperPartName = aSitesPathNData.substring(0, pos);
			} else {
				upperPartName = "";
				downPartName = aSitesPathNData; 
			}
			
			localParent = findNodePlace(downPartName, pointer2transparent, pointer2list);
			if (localParent == null) {
				localParent = new RoomAndResourceTreeItem(null);
				localParent.parent = pointer2transparent;
				localParent.name = downPartName;
				if (pointer2transparent!=null) {
					pointer2transparent.items.add(localParent);
				} else {
					pointer2list.add(localParent);
				}
			}
			return injectStatesItem(upperPartName, localParent, pointer2list);
		} else {
			this.parent = pointer2transparent;
			if (pointer2transparent!=null) {
				pointer2transparent.items.add(this);
			}
			return aSitesPathNData;
		}
	}

	/**
	 * Injects the name of the site represented by aSitesPathNData String
	 * @param aSitesPathNData
	 * @param pointer2transparent --  a pointer towards site that last injected!
	 * @param pointer2list - a root container that would gather top groups
	 */
	private String injectFlatItem(String aSitesPathNData, RoomAndResourceTreeItem pointer2transparent, List<RoomAndResourceTreeItem> pointer2list) {
		RoomAndResourceTreeItem localParent = null;
			localParent = findNodePlace(aSitesPathNData, pointer2transparent, pointer2list);
			if (localParent == null) {
				localParent = new RoomAndResourceTreeItem(null);
				localParent.parent = pointer2transparent;
				localParent.name = aSitesPathNData;
				if (pointer2transparent!=null) {
					pointer2transparent.items.add(localParent);
				} else {
					pointer2list.add(localParent);
				}
			}
			parent = localParent;
			if (localParent!=null) {
				pointer2list.add(this);
			}
			return aSitesPathNData;
	}

	/**
	 * Injects the name of the site represented by aSitesPathNData String
	 * @param aSitesPathNData
	 * @param pointer2transparent --  a pointer towards site that last injected!
	 * @param pointer2list - a root container that would gather top groups
	 */
	private String injectdominoItem(String aSitesPathNData, RoomAndResourceTreeItem pointer2transparent, List<RoomAndResourceTreeItem> pointer2list) {
		if (StringUtil.isNullOrEmpty(aSitesPathNData)) {
			return "";
		}
		String upperPartName;
		String downPartName;
		RoomAndResourceTreeItem localParent = null;
		
		int pos = aSitesPathNData.indexOf("/");
		if (pos>0 || (pos==-1 && pointer2transparent == null)) {
			if (pos > 0) {
				downPartName = aSitesPathNData.substring(pos+1);
				upperPartName = aSitesPathNData.substring(0, pos);
				Log.i("injectdominoItem", "upper="+downPartName);
				Log.i("injectdominoItem", "upper="+upperPartName);
			} else {
				downPartName = aSitesPathNData; 
			}
			
			localParent = findNodePlace(downPartName, pointer2transparent, pointer2list);
			if (localParent == null) {
				localParent = new RoomAndResourceTreeItem(null);
				localParent.parent = pointer2transparent;
				localParent.name = downPartName;
				if (pointer2transparent!=null) {
					pointer2transparent.items.add(localParent);
				} else {
					pointer2list.add(localParent);
				}
			}
			this.parent = localParent;
			if ( localParent != null) {
				pointer2list.add(this);
			}
		}
		return aSitesPathNData;
	}
	
	
	/**
	 * Finds the referenced node attached under aParentRoomAndResourceTreeItem with specified Name =.= aName if aParentRoomAndResourceTreeItem is null, 
	 * loops under the rRTIList
	 * @param aName
	 * @param aParentRoomAndResourceTreeItem
	 * @param rRTIList
	 * @return found RoomAndResourceTreeItem
	 */
	private RoomAndResourceTreeItem findNodePlace (String aName, RoomAndResourceTreeItem aParentRoomAndResourceTreeItem, List<RoomAndResourceTreeItem> rRTIList) {
		RoomAndResourceTreeItem siteF = null;
		List<RoomAndResourceTreeItem> rootList;
		
		rootList = aParentRoomAndResourceTreeItem!=null ? aParentRoomAndResourceTreeItem.items : rRTIList;
		for (RoomAndResourceTreeItem site : rootList ) {
			if (site.getName().compareTo(aName)==0) {
				siteF = site;
				break;
			}
		}
		return siteF;
	}

	/**
	 * Leaves report their item's name; virtual site nodes report their own name.
	 */
	public String getName () {
		return item!=null ? item.name : name;
	}
	
	/**
	 * Site nodes give an empty string, so only leaves show a capacity.
	 */
	public String getCapacity() {
		return item!=null ? "" + item.capacity : "";
	}
}
