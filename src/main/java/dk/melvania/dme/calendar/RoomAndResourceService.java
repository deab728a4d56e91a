/*
 * Fetches rooms and resources from the server's /search endpoint, parses the XML reply with DOM,
 * and refills the app-wide provider. sync drives each run: it points the shared RandRList at a new
 * list, and the two parse passes add to that list through parceOneRoom. Items nested in site
 * elements get a dotted site path. The parse methods depend on sync having set RandRList first.
 */
package dk.melvania.dme.calendar;

import dk.melvania.dme.G;
import dk.melvania.dme.ServerUrl;
import dk.melvania.dme.connection.DmeHttpParamXmlDom;
import dk.melvania.dme.connection.WebMethod;
import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dme.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RoomAndResourceService {
	/**
	 * Replaced on each sync and appended to by parceOneRoom; it is null until sync first runs.
	 */
	private List<RoomAndResource> RandRList;
    private Logger logger = Logger.getLogger(RoomAndResourceService.class.getSimpleName());
	
    public List<RoomAndResource> sync() {
        // The provider is cleared before the request, so an empty reply leaves it empty.
        G.instance.getRoomAndResourceProvider().clear();

        // Asks for rooms and resources with an empty room filter, 100 rows per page, and requests
        // only this one page.
        DmeHttpParamXmlDom response = new WebMethod().execute(ServerUrl.getServerUrl() + "/search", 
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
                "<query><criteria><rnr><roomFilter></roomFilter></rnr></criteria>" + 
                "<returnparams><page rowsonpage='100'/><returnfields></returnfields></returnparams></query>");
        ArrayList<RoomAndResource> filterList = new ArrayList<RoomAndResource>();
        RandRList = filterList;
        if (!StringUtil.isNullOrEmpty(response.xmlData)) {
            // Wrap the body of each room and resource in a <create> element
            response.xmlData = response.xmlData.replace("<room>", "<room><create>");
            response.xmlData = response.xmlData.replace("</room>", "</create></room>");

            response.xmlData = response.xmlData.replace("<resource>", "<resource><create>");
            response.xmlData = response.xmlData.replace("</resource>", "</create></resource>");

        	// Rooms are parsed before resources, so the returned list holds all rooms first.
        	parseRoomsAndResoucesDom(response.xmlData, "rooms", "room", DmeItem.TYPE_ROOM);
    	    parseRoomsAndResoucesDom(response.xmlData, "resources", "resource", DmeItem.TYPE_RESOURCE);
    	    
        	int resources = 0, rooms = 0;
    	    for (RoomAndResource rAR: filterList) {
    	    	if (rAR.parentType == DmeItem.TYPE_ROOM) {
    	    		rooms++;
    	    	} else if (rAR.parentType == DmeItem.TYPE_RESOURCE) {
    	    		resources++;
    	    	}
    	    }
    	    logger.log(Level.INFO, "Received Rooms:"+rooms+ " Resources:"+resources);
    	    DmeLogger.userlog("Received Rooms:"+rooms+ " Resources:"+resources);
    	    
    	    for (RoomAndResource rAR: filterList) {
                G.instance.getRoomAndResourceProvider().add(rAR);
    	    }
        }
        return filterList;
    }
    
	/**
	 * Scans the root's direct children named rorT, such as rooms. Inside each, site children are
	 * walked through their nesting. Direct roomT children are parsed with rorT itself as their
	 * site. A parse error is printed and ends the pass, and items already added stay in RandRList.
	 */
	private void parseRoomsAndResoucesDom(String text, String rorT, String roomT, int parentType){
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Refusing DOCTYPE declarations stops DTD and external entity processing of the reply.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // Parser does not support the feature; go on with its defaults
        }
        DocumentBuilder db;
		try {
			db = factory.newDocumentBuilder();
			Document doc = db.parse(new ByteArrayInputStream(text.getBytes()));
        	NodeList nds = doc.getDocumentElement().getChildNodes();
        	for (int i = 0; i<nds.getLength(); i++) {
    			if (nds.item(i).getNodeName().equals(rorT)) {
    				NodeList subNodes = nds.item(i).getChildNodes();
    				for (int j = 0; j<subNodes.getLength(); j++) {
    					if (!subNodes.item(j).getNodeName().equals(rorT)) {
        					if (subNodes.item(j).getNodeName().equals("site")) {
        						parseSiteDom(subNodes.item(j), ((Element)subNodes.item(j)).getAttribute("name"),  "", roomT, parentType);
        					} else if (subNodes.item(j).getNodeName().equals(roomT)) {
        						parceOneRoom(subNodes.item(j), rorT, parentType);
        					}
    					}
    				}
    			}
        	}
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
        
	}
	
	/**
	 * Adds the parent path after a dot, so the innermost site comes first: site B inside site A
	 * gives "B.A". A top-level site keeps its bare name because the first call passes an empty
	 * parentName.
	 */
	private void parseSiteDom(Node siteNode, String name, String parentName,  String roomT, int parentType) {
		name += (parentName.length() > 0 ? "." : "") + parentName;
		NodeList subNodes = siteNode.getChildNodes();
		for (int i=0; i<subNodes.getLength(); i++) {
			if (subNodes.item(i).getNodeName().equals(roomT)) {
				//Parce room
				parceOneRoom(subNodes.item(i), name, parentType);
			} else if (subNodes.item(i).getNodeName().equals("site")) {
				// Parce site
				parseSiteDom(subNodes.item(i), ((Element)subNodes.item(i)).getAttribute("name"), name, roomT, parentType);
			}
		}
	}
	
	/**
	 * Reads name, capacity and id from the <create> wrapper added in sync and ignores other tags.
	 * Only items with a non-empty name are added to RandRList.
	 */
	private void parceOneRoom(Node roomNode, String site, int parentType) {
		RoomAndResource aRoomAndResource = new RoomAndResource();
		aRoomAndResource.site = site;
		aRoomAndResource.parentType = parentType;
        NodeList list = roomNode.getChildNodes().item(0).getChildNodes();
		for (int i=0; i < list.getLength(); i++) {
			Node aFieldNode = list.item(i);
			String aFieldTag = aFieldNode.getNodeName();
			if (aFieldTag.equals("name")) {
				aRoomAndResource.name = aFieldNode.getTextContent();
			} else if (aFieldTag.equals("capacity")) {
				aRoomAndResource.capacity = StringUtil.getInt(aFieldNode.getTextContent());
			} else if (aFieldTag.equals("id")) {
				aRoomAndResource.setDmeId(aFieldNode.getTextContent());
			}
		}
		if (aRoomAndResource.name != null && aRoomAndResource.name.length()>0) {
			RandRList.add(aRoomAndResource);
		}
	}
	
}
