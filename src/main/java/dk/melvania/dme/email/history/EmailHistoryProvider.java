/*
 * Keeps an in-memory table of email history entries keyed by lowercased address text. The
 * constructor loads it from an encrypted file, and it is rewritten after each batch of additions.
 * Each addAndSave variant collects address strings from mails, contacts or calendar events and
 * ends in addAndSave(List, long, boolean), which splits them, updates date and count and calls
 * save. getMatch and getRecentlyUsed filter with EmailUtil.isMatch, sort by date or frequency and
 * cap the count. save builds the XML under the object lock and writes it on a new thread, where
 * writeLock and the two sequence counters keep an older snapshot from overwriting a newer one.
 */
package dk.melvania.dme.email.history;

import dk.melvania.dme.G;
import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.calendar.CalendarEvent;
import dk.melvania.dme.data.DmeSaxHandler;
import dk.melvania.dme.email.EmailUtil;
import dk.melvania.dme.exceptions.DmeWrongArgumentException;
import dk.melvania.dme.util.FileUtil;
import dk.melvania.dme.util.StringUtil;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.InputSource;

public class EmailHistoryProvider
{
    private static Logger logger = Logger.getLogger(EmailHistoryProvider.class.getName());
    /**
     * Keys are the lowercased, trimmed entry text, and values hold the entry's original case.
     */
    private Hashtable<String, EmailHistory> hash = new Hashtable<>();
    private final Object writeLock = new Object();
    /**
     * saveSeq numbers snapshots in the order save built them; writtenSeq is the newest one
     * written, guarded by writeLock.
     */
    private long saveSeq;
    private long writtenSeq;

    /**
     * Loads synchronously; if loading fails, the table stays empty.
     */
    public EmailHistoryProvider()
    {
        load();
    }

    private static File getFile()
    {
        return new File(G.instance.getDevice().dmePath, "email_history.dat");
    }

    public synchronized void addAndSave(List<String> fullEmails, boolean counts)
    {
        addAndSave(fullEmails, System.currentTimeMillis(), counts);
    }

    public synchronized void addAndSaveEmail(Email email, long timestamp, boolean counts)
    {
        List<Email> list = new ArrayList<>();
        list.add(email);
        addAndSaveEmail(list, timestamp, counts);
    }

    public synchronized void addAndSaveEmail(List<Email> list, long timestamp, boolean counts)
    {
        if (list.isEmpty())
            return;

        List<String> allEmails = new ArrayList<>();
        for (Email email : list)
        {
            // A field may list several addresses; addAndSave splits them.
            for (String emailPart : new String[]{email.sender, email.sentBy, email.recipients, email.cc, email.bcc, email.chair})
            {
                if (!StringUtil.isNullOrEmpty(emailPart))
                    allEmails.add(emailPart);
            }
        }
        addAndSave(allEmails, timestamp, counts);
    }

    public synchronized void addAndSaveAddressbook(List<Addressbook> addressbooks, long timestamp, boolean counts)
    {
        if (addressbooks.isEmpty())
            return;

        List<String> allEmails = new ArrayList<>();
        for (Addressbook book : addressbooks)
        {
            // Each non-empty address is paired with the contact's name, so one contact with two
            // addresses gives two entries with the same name.
            String fullName = book.getFirstAndLastName(false);
            for (String email : new String[]{book.email, book.emailAddr, book.officeEmail, book.homeEmail})
            {
                if (!StringUtil.isNullOrEmpty(email))
                    allEmails.add(EmailUtil.combineFullEmail(fullName, email));
            }
        }
        addAndSave(allEmails, timestamp, counts);
    }

    public synchronized void addAndSaveCalendar(CalendarEvent calendarEvent, long timestamp, boolean counts)
    {
        List<CalendarEvent> list = new ArrayList<>();
        list.add(calendarEvent);
        addAndSaveCalendar(list, timestamp, counts);
    }

    public synchronized void addAndSaveCalendar(List<CalendarEvent> list, long timestamp, boolean counts)
    {
        if (list.isEmpty())
            return;

        List<String> allEmails = new ArrayList<>();
        for (CalendarEvent calendarEvent : list)
        {
            for (String emailPart : new String[]{calendarEvent.requiredParticipants, calendarEvent.optionalParticipants, calendarEvent.fyiParticipants, calendarEvent.chair})
            {
                if (!StringUtil.isNullOrEmpty(emailPart))
                    allEmails.add(emailPart);
            }
        }
        addAndSave(allEmails, timestamp, counts);
    }

    public synchronized void addAndSave(List<String> listFullEmails, long timestamp, boolean counts)
    {
        if (listFullEmails.isEmpty())
            return;

        List<String> fullEmails = new ArrayList<>();
        for (String emailsPart : listFullEmails)
        {
            // Appends each split address to fullEmails.
            EmailUtil.split(emailsPart, fullEmails);
        }
        if (fullEmails.isEmpty())
            return;

        EmailHistory h;
        for (String fullEmail : fullEmails)
        {
            String key = fullEmail.toLowerCase().trim();

            // Add or update email
            h = hash.get(key);
            if (h == null && key.contains("\""))
            {
                // Locate without quozes
                String keyWithoutQuozes = key.replace("\"", "");
                h = hash.get(keyWithoutQuozes);
            }
            if (h == null)
            {
                h = new EmailHistory();
                h.email = fullEmail;
                hash.put(key, h);
            }
            // The date only moves forward, so an older timestamp never replaces a newer one.
            if (h.date < timestamp)
                h.date = timestamp;

            // With counts false only the date is updated.
            if (counts) h.frequency++;
        }

        // Saves once per batch, not once per address.
        save();
    }

    /**
     * Newest first. maxCount null means no limit, and zero or less throws once trimItems runs.
     */
    public synchronized List<EmailHistory> getMatch(String query, Integer maxCount)
    {
        LinkedList<EmailHistory> emailHistories = getMatchedList(query);
        Collections.sort(emailHistories, new EmailHistoryComparator(EmailHistorySortType.createByDate()));
        return trimItems(emailHistories, maxCount);
    }

    public synchronized List<EmailHistory> getRecentlyUsed(String query, Integer maxCount)
    {
        LinkedList<EmailHistory> emailHistories = getMatchedList(query);
        Collections.sort(emailHistories, new EmailHistoryComparator(EmailHistorySortType.createByFrequency()));
        return trimItems(emailHistories, maxCount);
    }

    private LinkedList<EmailHistory> getMatchedList(String query) {
        LinkedList<EmailHistory> list = new LinkedList<>();
        // A null or blank query, or one with no letter or digit, gives an empty list.
        if (query == null)
            return list;
        query = query.trim();
        if (StringUtil.isNullOrEmpty(query) || !EmailUtil.isEmailCorrect(query))
            return list;

        for (EmailHistory eh : hash.values()) {
            if (EmailUtil.isMatch(query, eh.email))
                list.add(eh);
        }
        return list;
    }

    /**
     * For seven entries and maxCount 5 this returns a new list of the first five.
     */
    private LinkedList<EmailHistory> trimItems(LinkedList<EmailHistory> list, Integer maxCount) {
        if (maxCount != null && maxCount <= 0)
            throw new DmeWrongArgumentException("Maxcount is incorrect. Expected null or >0");

        int count = list.size();
        if (maxCount != null && !list.isEmpty() && count > maxCount) {
            LinkedList<EmailHistory> newList = new LinkedList<>();
            for (int i = 0; i < maxCount; i++)
                newList.add(list.get(i));
            return newList;
        }
        return list;
    }


    /**
     * Deletes only the file; the table of an existing provider keeps its entries.
     */
    public static void clearData()
    {
        try
        {
            getFile().delete();
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, ex.toString());
        }
    }

    public synchronized void save()
    {
        final File file = getFile();
        try
        {
            // An empty table removes the file instead of writing an empty document.
            if (hash.isEmpty())
            {
                file.delete();
                return;
            }

            EmailHistoryCollection collection = new EmailHistoryCollection();
            StringBuffer xml = new StringBuffer();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            // Root "history" with one create element per entry, the layout the SAX handler reads
            // back.
            xml.append("<" + collection.tagName + ">");
            for (EmailHistory eh : hash.values())
            {
                xml.append("<create>");
                eh.toServerXml(xml);
                xml.append("</create>");
            }
            xml.append("</" + collection.tagName + ">");

            final StringBuffer xmlBuffer = xml;
            // Numbered under the object lock, so sequence order matches snapshot order.
            final long seq = ++saveSeq;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try
                    {
                        synchronized (writeLock)
                        {
                            // A newer snapshot has already been written
                            if (seq < writtenSeq)
                                return;
                            // Encrypt and write
                            byte[] data = G.instance.getEncryption().encrypt(xmlBuffer.toString().getBytes("UTF-8"));
                            FileUtil.writeToFile(file, data, true);
                            // Marks this snapshot as written, so older threads still waiting will
                            // skip.
                            writtenSeq = seq;
                        }
                    }
                    catch (Exception ex) {
                        logger.log(Level.SEVERE, ex.toString());
                    }
                }
            });
            // save returns before the data reaches disk, and write errors are only logged.
            t.start();
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, ex.toString());
        }
    }

    /**
     * Any read, decrypt or parse failure is logged, and the table is left empty.
     */
    private void load() {
        File file = getFile();
        if (!file.exists())
            return;

        try
        {
            // Read and decrypt
            byte[] data = G.instance.getEncryption().decrypt(FileUtil.getFileData(file));
            EmailHistorySaxHandler historySaxHandler = new EmailHistorySaxHandler();
            DmeSaxHandler.parse(historySaxHandler, new InputSource(new StringReader(new String(data, "UTF-8"))));
            for (EmailHistory eh : historySaxHandler.items.createList)
            {
                // Keyed by lowercased email text, matching the keys addAndSave uses.
                hash.put(eh.email.toLowerCase(), eh);
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, ex.toString());
        }
    }
}
