/*
 * Orders emails by one criterion from EmailSortType, testing date, subject, sender, recipients,
 * flagged and importance in that order. Every criterion except date falls back to sentDate on a
 * tie. Descending order is made by swapping the two arguments before any comparison, which also
 * reverses the tie-breaker. If no criterion flag is set, every pair compares as equal.
 */
package dk.melvania.dme.android.email;

import java.util.Comparator;

public class EmailComparator implements Comparator<Email>
{
    private final EmailSortType sortType;

    public EmailComparator(EmailSortType sortType)
    {
        this.sortType = sortType;
    }

    @Override
    public int compare(Email email1, Email email2)
    {
        Email temp = email1;

        if (!sortType.sortOrderAscending)
        {
            // Swap emails
            email1 = email2;
            email2 = temp;
        }

        // Date
        if (sortType.date)
            return compareDate(email1, email2);

        // Subject
        else if (sortType.subject)
        {
            int compare = email1.subject.compareToIgnoreCase(email2.subject);
            if (compare == 0)
                return compareDate(email1, email2);
            else
                return compare;
        }

        // Sender
        else if (sortType.sender)
        {
            // Double quotes are removed before comparing, so "\"Bob\"" sorts as "Bob".
            int compare = email1.sender.replaceAll("\"", "").compareToIgnoreCase(email2.sender.replaceAll("\"", ""));
            if (compare == 0)
                return compareDate(email1, email2);
            else
                return compare;
        }

        // Recipient
        else if (sortType.recipients)
        {
            int compare = email1.recipients.compareToIgnoreCase(email2.recipients);
            if (compare == 0)
                return compareDate(email1, email2);
            else
                return compare;
        }

        // Flagged
        else if (sortType.flagged)
        {
            // A flagged email compares greater than an unflagged one, so in ascending order
            // unflagged emails come first.
            if (email1.followUp && email2.followUp)
                return compareDate(email1, email2);
            else if (email1.followUp && !email2.followUp)
                return 1;
            else if (!email1.followUp && email2.followUp)
                return -1;
            else
                return compareDate(email1, email2);
        }

        // Importance
        else if (sortType.importance)
        {
            // A higher importance value compares as smaller, so in ascending order an importance
            // of 2 comes before 1.
            if (email1.importance == email2.importance)
                return compareDate(email1, email2);
            else if (email1.importance < email2.importance)
                return 1;
            else if (email1.importance > email2.importance)
                return -1;
            else
                return compareDate(email1, email2);
        }

        return 0;
    }

    /**
     * Uses explicit comparisons to return -1, 0 or 1 instead of narrowing a long difference to
     * int, which could overflow and flip the sign.
     */
    private int compareDate(Email email1, Email email2)
    {
        if (email1.sentDate > email2.sentDate)
            return 1;
        else if (email1.sentDate == email2.sentDate)
            return 0;
        else
            return -1;
    }
}
