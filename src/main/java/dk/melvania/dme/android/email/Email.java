/*
 * Holds one mail item together with its meeting fields, fills them from server tag/value pairs,
 * and writes them back as XML for create and update requests. readServerResponse maps each tag
 * name to a field, parses date tags into millisecond longs with DateTimeUtil.FORMATTER_FULL, and
 * passes unknown tags to the superclass. toServerXmlCreate picks one of three writers, checking
 * isMeetingBooking first, then isMeetingRequest, and otherwise writing a plain mail.
 * toServerXmlUpdate sends full content only for folders "3" and "4" on servers of version 5.1 or
 * later; otherwise it sends the folder, read mark and follow-up flag. Static helpers shorten
 * addresses and bodies for display.
 */
package dk.melvania.dme.android.email;

import dk.melvania.dme.DmeBuildInfo;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.calendar.CalendarAction;
import dk.melvania.dme.calendar.CalendarResponse;
import dk.melvania.dme.data.DmeItemWithAttachment;
import dk.melvania.dme.settings.GeneralSettings;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dme.util.XmlUtil;

public class Email extends DmeItemWithAttachment
{
    private static final long serialVersionUID = -2832788775448589375L;

    public static int INDEX_KEYNUMBER = 50;

    /**
     * Compared with "2" by isInSentFolder and with "3"/"4" by toServerXmlUpdate; a "mailtype" tag
     * fills it only while it is still empty.
     */
    public String folderID;

    public String sender;
    public String sentBy;
    /**
     * Its value is written on meeting-request creation only when it is not none.
     */
    public CalendarResponse response;

    /**
     * If both this and isMeetingBooking are true, creation treats the item as a booking, because
     * the booking flag is checked first.
     */
    public boolean isMeetingRequest;
    public boolean isMeetingBooking;

    public boolean encrypted;
    public boolean signed;
    public boolean verified;
    @Deprecated
    public String unverifiedSignerIds;
    public boolean compressed;
    /**
     * Starts as EmailImportance.NORMAL and is sent to the server only when it differs from that
     * value.
     */
    public int importance;

    public String recipients;
    public String cc;
    public String bcc;

    /**
     * Milliseconds taken from the parsed date; both the "sentDate" and "receivedDate" tags write
     * it, and EmailComparator uses it as its tie-breaker.
     */
    public long sentDate;
    public String subject;
    public String body;
    public String htmlBody;
    public String signer;
    public String location;
    /**
     * The three meeting times use 0 for unset, and the meeting writers skip any time that is 0.
     */
    public long startDateTime;
    public long endDateTime;
    public long alarmDateTime;
    public long meetingDate;
    public String rooms;
    public String resources;

    public String timezone;
    public boolean publicflag;
    public String chair;

    public String delegee;

    /**
     * Defaults to true, so a freshly built item counts as read in EmailCollection.getUnreadCount
     * until the server says otherwise.
     */
    public boolean read_mark;
    public boolean followUp;
    public boolean repliedTo;

    public boolean forwarded;

    public CalendarAction actions;

    /**
     * When this is non-empty, the create and full-update writers also send responseType.
     */
    public String referenceEmailSyncId;
    public String responseType;

    public boolean loadedSimpleFieldsOnly;

    public int originIndex;

    /**
     * Text fields start as "" rather than null, so the isNullOrEmpty checks and the comparator's
     * compareToIgnoreCase calls work on a new item; referenceEmailSyncId, responseType and
     * unverifiedSignerIds are left null.
     */
    public Email()
    {
        super();

        this.folderID = "";

        this.sender = "";
        this.sentBy = "";
        this.response = new CalendarResponse();

        this.importance = EmailImportance.NORMAL;

        this.recipients = "";
        this.cc = "";
        this.bcc = "";
        this.subject = "";
        this.body = "";
        this.htmlBody = "";
        this.location = "";
        this.rooms = "";
        this.resources = "";

        this.read_mark = true;
        this.timezone = "";
        this.chair = "";

        this.actions = CalendarAction.createDefault();

        this.delegee = "";
        this.signer = "";

        this.parentType = TYPE_EMAIL;

        this.loadedSimpleFieldsOnly = false;

        this.originIndex = 0;
    }

    /**
     * Parses the server text with FORMATTER_FULL and keeps getTime() of the result; the four
     * setters below do the same for their fields, and the meeting writers format the values back
     * with the same formatter.
     */
    public void setSentDate(String value)
    {
        sentDate = DateTimeUtil.FORMATTER_FULL.parse(value).getTime();
    }

    public void setStartDateTime(String value)
    {
        startDateTime = DateTimeUtil.FORMATTER_FULL.parse(value).getTime();
    }

    public void setEndDateTime(String value)
    {
        endDateTime = DateTimeUtil.FORMATTER_FULL.parse(value).getTime();
    }

    public void setAlarmDateTime(String value)
    {
        alarmDateTime = DateTimeUtil.FORMATTER_FULL.parse(value).getTime();
    }

    public void setMeetingDate(String value)
    {
        meetingDate = DateTimeUtil.FORMATTER_FULL.parse(value).getTime();
    }

    /**
     * Counts only the entries StringUtil.splitEmails finds in recipients; cc and bcc are not
     * included.
     */
    public int getRecipientCount()
    {
        return StringUtil.splitEmails(recipients).length;
    }

    public boolean hasCC()
    {
        return !StringUtil.isNullOrEmpty(cc);
    }

    public boolean isInSentFolder()
    {
        return "2".equals(folderID);
    }

    @Override
    public void readServerResponse(String tagName, String tagValue)
    {
        // Tag names are matched case-sensitively, and each known tag sets one field. Because
        // "sentDate" and "receivedDate" both feed sentDate, whichever tag arrives last wins.
        if (tagName.equals("folder_id"))
            folderID = tagValue;

        else if (tagName.equals("sentDate"))
            setSentDate(tagValue);
        else if (tagName.equals("receivedDate"))
            setSentDate(tagValue);
        else if (tagName.equals("sender"))
            sender = tagValue;
        else if (tagName.equals("sentBy"))
            sentBy = tagValue;
        else if (tagName.equals("response"))
            response.value = StringUtil.getInt(tagValue);

        else if (tagName.equals("encrypted"))
            encrypted = StringUtil.getBoolean(tagValue);
        else if (tagName.equals("signed"))
            signed = StringUtil.getBoolean(tagValue);
        else if (tagName.equals("importance"))
            importance = StringUtil.getInt(tagValue);

        else if (tagName.equals("recipients"))
            recipients = tagValue;
        else if (tagName.equals("cc"))
            cc = tagValue;
        else if (tagName.equals("bcc"))
            bcc = tagValue;

        else if (tagName.equals("subject"))
            subject = tagValue;
        else if (tagName.equals("body"))
            body = tagValue;
        else if (tagName.equals("htmlbody"))
            htmlBody = tagValue;

        else if (tagName.equals("location"))
            location = tagValue;
        else if (tagName.equals("startdatetime"))
            setStartDateTime(tagValue);
        else if (tagName.equals("enddatetime"))
            setEndDateTime(tagValue);
        else if (tagName.equals("rooms"))
            rooms = tagValue;
        else if (tagName.equals("resources"))
            resources = tagValue;
        else if (tagName.equals("alarmdatetime"))
            setAlarmDateTime(tagValue);
        else if (tagName.equals("meetingdate"))
            setMeetingDate(tagValue);
        else if (tagName.equals("publicflag"))
            publicflag = StringUtil.getBoolean(tagValue);

        else if (tagName.equals("read_mark"))
            read_mark = StringUtil.getBoolean(tagValue);

        else if (tagName.equals("compressed"))
            compressed = StringUtil.getBoolean(tagValue);

        else if (tagName.equals("verified"))
            verified = StringUtil.getBoolean(tagValue);

        else if (tagName.equals("mailtype"))
        {
            // folder_id takes precedence over mailtype whatever the tag order: mailtype only fills
            // an empty folderID, and folder_id always overwrites.
            if (StringUtil.isNullOrEmpty(folderID))
                folderID = tagValue;
        }
        else if (tagName.equals("ismeetingrequest"))
            isMeetingRequest = StringUtil.getBoolean(tagValue);

        else if (tagName.equals("timezone"))
            timezone = tagValue;
        else if (tagName.equals("chair"))
            chair = tagValue;

        else if (tagName.equals("actions"))
            actions.setValue(tagValue);

        else if (tagName.equals("delegee"))
            delegee = tagValue;

        else if (tagName.equals("signer"))
            signer = tagValue;

        else if (tagName.equals("unverifiedSignerIds"))
            unverifiedSignerIds = tagValue;
        else if (tagName.equals("forwarded"))
            forwarded = StringUtil.getBoolean(tagValue);
        else if (tagName.equals("repliedTo"))
            repliedTo = StringUtil.getBoolean(tagValue);
        else if (tagName.equals("followUp"))
            followUp = StringUtil.getBoolean(tagValue);
        else
            super.readServerResponse(tagName, tagValue);
    }

    /**
     * Writes only the optional fields that are set or differ from their defaults. Both HTML and
     * plain text go under the "body" tag; the HTML body is used when the build allows HTML content
     * and it is non-empty, and the plain body otherwise.
     */
    private void toServerXmlCreateEmail(StringBuffer out)
    {
        this.addIdTag(out);

        XmlUtil.appendXmlTagIgnoreEmpty(out, "folder_id", folderID);

        if (encrypted)
            XmlUtil.appendXmlTag(out, "encrypted", encrypted);
        if (signed)
            XmlUtil.appendXmlTag(out, "signed", signed);
        if (importance != EmailImportance.NORMAL)
            XmlUtil.appendXmlTag(out, "importance", importance);

        if (!StringUtil.isNullOrEmpty(recipients))
            XmlUtil.appendXmlTag(out, "recipients", recipients);
        if (!StringUtil.isNullOrEmpty(cc))
            XmlUtil.appendXmlTag(out, "cc", cc);
        if (!StringUtil.isNullOrEmpty(bcc))
            XmlUtil.appendXmlTag(out, "bcc", bcc);

        if (!StringUtil.isNullOrEmpty(subject))
            XmlUtil.appendXmlTag(out, "subject", subject);
        if (DmeBuildInfo.isCanUseHtmlContent() && !StringUtil.isNullOrEmpty(htmlBody))
            XmlUtil.appendXmlTag(out, "body", htmlBody);
        else if (!StringUtil.isNullOrEmpty(body))
            XmlUtil.appendXmlTag(out, "body", body);

        // Attachment ids are appended as the inherited method returns them, with no tag added
        // here.
        out.append(getPipedAttachmentsID());

        if (compressed)
            XmlUtil.appendXmlTag(out, "compressed", compressed);

        if (!StringUtil.isNullOrEmpty(referenceEmailSyncId))
        {
            XmlUtil.appendXmlTag(out, "referenceEmailSyncId", referenceEmailSyncId);
            XmlUtil.appendXmlTag(out, "responseType", responseType);
        }
    }

    @Override
    public void toServerXmlUpdate(StringBuffer out)
    {
        // The version is read from the stored "SERVER_VERSION" preference, which defaults to "".
        // The full branch repeats toServerXmlCreateEmail field for field, so a change to one
        // should be matched in the other.
        this.addIdTag(out);

        // Servers from version 5.1 accept full updates of emails in folders "3" and "4"
        if (GeneralSettings.isVersionAtLeast(DmePreferences.getDmePreferences().getString("SERVER_VERSION", ""), 5, 1) && (this.folderID.equals("3") || this.folderID.equals("4")))
        {
            XmlUtil.appendXmlTagIgnoreEmpty(out, "folder_id", folderID);

            if (encrypted)
                XmlUtil.appendXmlTag(out, "encrypted", encrypted);
            if (signed)
                XmlUtil.appendXmlTag(out, "signed", signed);
            if (importance != EmailImportance.NORMAL)
                XmlUtil.appendXmlTag(out, "importance", importance);

            if (!StringUtil.isNullOrEmpty(recipients))
                XmlUtil.appendXmlTag(out, "recipients", recipients);
            if (!StringUtil.isNullOrEmpty(cc))
                XmlUtil.appendXmlTag(out, "cc", cc);
            if (!StringUtil.isNullOrEmpty(bcc))
                XmlUtil.appendXmlTag(out, "bcc", bcc);

            if (!StringUtil.isNullOrEmpty(subject))
                XmlUtil.appendXmlTag(out, "subject", subject);
            if (DmeBuildInfo.isCanUseHtmlContent() && !StringUtil.isNullOrEmpty(htmlBody))
                XmlUtil.appendXmlTag(out, "body", htmlBody);
            else if (!StringUtil.isNullOrEmpty(body))
                XmlUtil.appendXmlTag(out, "body", body);

            out.append(getPipedAttachmentsID());

            if (compressed)
                XmlUtil.appendXmlTag(out, "compressed", compressed);

            if (!StringUtil.isNullOrEmpty(referenceEmailSyncId))
            {
                XmlUtil.appendXmlTag(out, "referenceEmailSyncId", referenceEmailSyncId);
                XmlUtil.appendXmlTag(out, "responseType", responseType);
            }
        }
        else
        {
            // read_mark and followUp are written even when false, so the server receives their
            // current state rather than only the set flags.
            XmlUtil.appendXmlTagIgnoreEmpty(out, "folder_id", folderID);
            XmlUtil.appendXmlTag(out, "read_mark", read_mark);
            XmlUtil.appendXmlTag(out, "followUp", followUp);
        }
    }

    @Override
    public void toServerXmlCreate(StringBuffer out)
    {
        // The branch order must match the class attribute chosen in
        // EmailCollection.toServerXmlCreate, which checks the flags in the same order.
        if (isMeetingBooking)
            toServerXmlCreateMeetingBooking(out);

        else if (isMeetingRequest)
            toServerXmlCreateMeetingRequest(out);

        else
            toServerXmlCreateEmail(out);
    }

    /**
     * Sends the plain body only, never htmlBody, and always sends publicflag, even when false.
     */
    private void toServerXmlCreateMeetingBooking(StringBuffer out)
    {
        this.addIdTag(out);

        XmlUtil.appendXmlTagIgnoreEmpty(out, "recipients", recipients);
        XmlUtil.appendXmlTagIgnoreEmpty(out, "cc", cc);
        XmlUtil.appendXmlTagIgnoreEmpty(out, "bcc", bcc);
        XmlUtil.appendXmlTagIgnoreEmpty(out, "subject", subject);
        XmlUtil.appendXmlTagIgnoreEmpty(out, "body", body);

        XmlUtil.appendXmlTagIgnoreEmpty(out, "location", location);

        if (startDateTime != 0)
            XmlUtil.appendXmlTag(out, "startdatetime", DateTimeUtil.FORMATTER_FULL.format(startDateTime));
        if (endDateTime != 0)
            XmlUtil.appendXmlTag(out, "enddatetime", DateTimeUtil.FORMATTER_FULL.format(endDateTime));

        XmlUtil.appendXmlTagIgnoreEmpty(out, "rooms", rooms);
        XmlUtil.appendXmlTagIgnoreEmpty(out, "resources", resources);

        if (alarmDateTime != 0)
            XmlUtil.appendXmlTag(out, "alarmdatetime", DateTimeUtil.FORMATTER_FULL.format(alarmDateTime));

        XmlUtil.appendXmlTag(out, "publicflag", publicflag);
    }

    /**
     * Sends no recipients or subject: a request reply carries the response, body, times, timezone
     * and delegee.
     */
    private void toServerXmlCreateMeetingRequest(StringBuffer out)
    {
        this.addIdTag(out);

        if (! response.isNone())
            XmlUtil.appendXmlTag(out, "response", response.value);
        XmlUtil.appendXmlTagIgnoreEmpty(out, "body", body);

        if (startDateTime != 0)
            XmlUtil.appendXmlTag(out, "startdatetime", DateTimeUtil.FORMATTER_FULL.format(startDateTime));
        if (endDateTime != 0)
            XmlUtil.appendXmlTag(out, "enddatetime", DateTimeUtil.FORMATTER_FULL.format(endDateTime));

        if (alarmDateTime != 0)
            XmlUtil.appendXmlTag(out, "alarmdatetime", DateTimeUtil.FORMATTER_FULL.format(alarmDateTime));

        XmlUtil.appendXmlTag(out, "publicflag", publicflag);

        XmlUtil.appendXmlTagIgnoreEmpty(out, "timezone", timezone);

        XmlUtil.appendXmlTagIgnoreEmpty(out, "delegee", delegee);
    }

    public static String prettifyEmailAddress(String emailAndName)
    {
        int firstOpenAngleBracket = emailAndName.indexOf("<");
        String name = (firstOpenAngleBracket > 0 ? emailAndName.substring(0, firstOpenAngleBracket) : emailAndName);
        name = name.replace("\"", "");
        return new String(name);
    }

    /**
     * Cuts before trimming, so leading whitespace counts toward length. With length 5,
     * "ab\r\ncdef" becomes "ab\r\nc" and then "ab c". Empty input gives "...", while
     * whitespace-only input trims to "".
     */
    public static String preparePreviewText(String emailBody, int length)
    {
        if (emailBody.length() > length)
            return emailBody.substring(0, length).trim().replaceAll("\\r\\n|\\r|\\n", " ");
        else if (emailBody.length() > 0)
            return emailBody.trim().replaceAll("\\r\\n|\\r|\\n", " ");
        return "...";
    }

    public static String replaceBody(String htmlbody)
    {
        // A plain, case-sensitive text replacement: every occurrence of "hidden" anywhere in the
        // markup or text becomes "visible".
        return htmlbody.replace("hidden", "visible");
    }
}
