/*
 * Runs a free-time query against the server: builds an XML query from the search data, posts it to
 * the Freetime endpoint with a time-slot SAX handler, and packs the outcome into a
 * FreeTimeResponse.
 */
package dk.melvania.dme.calendar;

import dk.melvania.dme.ServerUrl;
import dk.melvania.dme.connection.DmeHttpParamXmlSax;
import dk.melvania.dme.connection.WebMethod;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dme.util.XmlUtil;

import java.util.Calendar;

public class FreeTimeSearchService {

    public FreeTimeResponse sync(FreeTimeSearchData freetimeSearchData) {


        TimeSlotSaxHandler timeslotSaxHandler = new TimeSlotSaxHandler();



        String xmlPostData = createRequest(freetimeSearchData);

        WebMethod wm = new WebMethod();
        String url = ServerUrl.getServerUrl() + "/Freetime";
        DmeHttpParamXmlSax r = wm.executeSax(url, xmlPostData, true, timeslotSaxHandler);

        FreeTimeResponse freetimeResponse = new FreeTimeResponse();
        if (!StringUtil.isNullOrEmpty(r.xmlData)) {
            // The flag is true only when the raw reply contains exactly
            // <freeStatus>1</freeStatus>; a null or empty reply leaves it false.
            freetimeResponse.busyStatus = r.xmlData.contains("<freeStatus>1</freeStatus>");
        }
        freetimeResponse.timeSlot = timeslotSaxHandler.items.createList;

        return freetimeResponse;
    }

    private String createRequest(FreeTimeSearchData sd) {
        // A null input becomes default data: zero start and end, empty zone names, no list entries
        // and both flags false.
        if (sd == null) {
            sd = new FreeTimeSearchData();
        }

        final StringBuffer xml = new StringBuffer();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.append("<query>");

        // Start and end are sent as formatted text from getTime, not as millisecond counts.
        xml.append(XmlUtil.createXmlTag("start", getTime(sd.startDate), false));
        xml.append(XmlUtil.createXmlTag("end", getTime(sd.endDate), false));
        XmlUtil.appendXmlTag(xml, "startTZ", sd.startTimeZone);
        XmlUtil.appendXmlTag(xml, "endTZ", sd.endTimeZone);

        for (String participant : sd.participants) {
            XmlUtil.appendXmlTagIgnoreEmpty(xml, "participant", participant);
        }
        for (String room : sd.rooms) {
            XmlUtil.appendXmlTagIgnoreEmpty(xml, "room", room);
        }
        for (String resource : sd.resources) {
            XmlUtil.appendXmlTagIgnoreEmpty(xml, "resource", resource);
        }
        XmlUtil.appendXmlTag(xml, "includeself", sd.includeSelf);
        XmlUtil.appendXmlTag(xml, "returntimeslots", sd.returnTimeSlots);
        xml.append("</query>");

        return xml.toString();
    }



    /**
     * Formats the instant with DateTimeUtil.FORMATTER_FULL through a Calendar in the device's
     * default time zone, so the same millisecond value can yield different text on differently
     * configured devices.
     */
    private String getTime(long time) {
        Calendar timestamp = Calendar.getInstance();
        timestamp.setTimeInMillis(time);

        String timezone = "";
        String day = DateTimeUtil.FORMATTER_FULL.format(timestamp);
        StringBuilder sb = new StringBuilder();
        sb.append(day);
        sb.append(timezone);
        return sb.toString();
    }


}
