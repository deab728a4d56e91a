/*
 * Keeps Email items under the tag name "mail", and createItem supplies a blank Email for each
 * parsed entry. On creation each item is wrapped in a tagNameCreate element whose class attribute
 * marks bookings and requests, using the same flag order as Email.toServerXmlCreate. Unread counts
 * treat read_mark false as unread.
 */
package dk.melvania.dme.android.email;

import dk.melvania.dme.data.DmeItemCollection;

import java.util.List;

public class EmailCollection extends DmeItemCollection<Email>
{
    public EmailCollection()
    {
        this.tagName = "mail";
    }

    @Override
    public Email createItem()
    {
        return new Email();
    }

    @Override
    public void toServerXmlCreate(StringBuffer out, Email item)
    {
        if (item.isMeetingBooking)
            out.append("<" + this.tagNameCreate + " class=\"MeetingBooking\">");

        else if (item.isMeetingRequest)
            out.append("<" + this.tagNameCreate + " class=\"MeetingRequest\">");

        else
            out.append("<" + this.tagNameCreate + ">");

        item.toServerXmlCreate(out);
        out.append("</" + this.tagNameCreate + ">");
    }

    public int getUnreadCount()
    {
        return getUnreadCount(this.getAll());
    }

    /**
     * A null or empty list gives 0; otherwise each email with read_mark false adds one.
     */
    public int getUnreadCount(List<Email> emails)
    {
        int unreadCount = 0;
        if (emails != null && !emails.isEmpty())
            for (Email email : emails)
            {
                if (!email.read_mark)
                    unreadCount++;
            }

        return unreadCount;
    }

}
