/*
 * Builds the Email that a compose screen starts from, chosen by a numeric action code: a reply,
 * reply-all, forward, draft, or new message to the source's recipients. The constructor dispatches
 * to reply, forward, openWithParticipants or a getDraft overload. When nothing is produced, it
 * falls back to a placeholder Email flagged isNull. The static load looks an email up locally,
 * then in a static search cache, then on the server, and caches server hits until
 * resetSearchCache. Each construction overwrites the static instance, and followUp and delete act
 * on that instance rather than on their own object.
 */
package dk.melvania.dme.android.email;

import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;

import dk.melvania.dme.DmeBuildInfo;
import dk.melvania.dme.G;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.data.Attachment;
import dk.melvania.dme.email.EmailQuickReply;
import dk.melvania.dme.email.EmailSearchOnServerProvider;
import dk.melvania.dme.settings.GeneralSettings;
import dk.melvania.dme.ui.DmeOnClickListener;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class EmailController {

    public static final String RESPONSE_REPLY = "REPLY";

    public static final String RESPONSE_FORWARD = "FORWARD";

    /**
     * Emails that load fetched from the server, kept until resetSearchCache; lookups scan it
     * linearly by DmeId.
     */
    private static ArrayList<Email> searchCache = new ArrayList<Email>();

    public Email item;

    /**
     * The last controller constructed. followUp and delete read instance.item, so they act on the
     * newest controller's email even when called on an older one.
     */
    public static EmailController instance;

    /**
     * With a null source, every action except 2004 becomes -1, which no case matches, so the
     * result is the placeholder. 2004 builds a blank draft that needs no source.
     */
    public EmailController(Email dbEmail, int action) {
        // action is an email action code
        if (dbEmail == null && action != 2004) {
            action = -1;
        }
        switch (action) {
            case 2004:
                this.item = getDraft(null, false);
                break;
            case 2005:
                this.item = getDraft(dbEmail, true);
                break;
            case 2022:
                this.item = reply(dbEmail, false, true, false);
                break;
            case 2023:
                this.item = reply(dbEmail, true, true, false);
                break;
            case 2026:
                this.item = openWithParticipants(dbEmail);
                break;
            case 2028:
                // quick reply: behaviour depends on the user's preference
                int preference = G.instance.getSettings().getEmail().getQuickReply().getValue();
                switch (preference) {
                    case EmailQuickReply.TO_SENDER_WITH_HISTORY:
                        this.item = reply(dbEmail, false, true, false);
                        break;
                    case EmailQuickReply.TO_SENDER_WITHOUT_HISTORY:
                        this.item = reply(dbEmail, false, false, false);
                        break;
                    case EmailQuickReply.TO_ALL_WITH_HISTORY:
                        this.item = reply(dbEmail, true, true, false);
                        break;
                    case EmailQuickReply.TO_ALL_WITHOUT_HISTORY:
                        this.item = reply(dbEmail, true, false, false);
                        break;
                    // An unknown preference value leaves item null, so the placeholder below is
                    // used.
                    default:
                        break;
                }
                break;
            case 2029:
                this.item = dbEmail;
                break;
            case 2044:
                this.item = reply(dbEmail, true, true, false);
                break;
            case 2056:
                this.item = forward(dbEmail, false);
                break;
            case 2057:
                this.item = forward(dbEmail, true);
                break;
            case 2062:
                this.item = reply(dbEmail, true, true, false);
                break;
            case 2074:
                this.item = getDraft(dbEmail);
                break;
            case 2075:
                this.item = reply(dbEmail, false, true, true);
                break;
            case 2076:
                this.item = reply(dbEmail, true, true, true);
                break;
            default:
                break;
        }

        instance = this;
        // Reached when the source was null, the action unknown, or the quick reply preference
        // unmatched; isNew then reports true.
        if (item == null) {
            item = new Email();
            item.isNull = true;
        }
    }

    /**
     * load may return null, for example on an empty id or a failed server lookup, and that gives
     * the placeholder.
     */
    public EmailController(String emailId, int action, boolean searchOnServer) {
        this(load(emailId, searchOnServer), action);
    }

    private static boolean isServerVersionAtLeast36() {
        return GeneralSettings.isVersionAtLeast(DmePreferences.getDmePreferences().getString("SERVER_VERSION", ""), 3, 6);
    }

    /**
     * Builds a new message to the source's sender, adding the other participants to Cc when
     * replyAll is set. Subject 'Budget' becomes 'Re: Budget', while 'RE: Budget' is kept because
     * the check ignores case. With includeBody, the getResume quote is appended and, where HTML
     * content is allowed, an HTML quote is built. Without it, only the signature, if any, follows
     * three line separators.
     */
    private Email reply(Email item, boolean replyAll, boolean includeBody, boolean copyAttachments) {
        Email newEmail = new Email();
        newEmail.sender = G.instance.getEncryption().getUser();
        newEmail.folderID = "3";
        newEmail.recipients = item.sender;
        if (replyAll) {
            // Numeric version comparison. A missing SERVER_VERSION defaults to "", which takes
            // the older branch.
            if (isServerVersionAtLeast36()) {
                // Collaboration emails and names are lowercased and blank entries dropped by
                // convertToList, so they match the lowercased entries filterCollabNames compares.
                String[] collEmails = StringUtil.splitEmails(G.instance.getSettings().getGeneral().getCollaborationUserEmail().getValue());
                String[] collNames = StringUtil.splitEmails(G.instance.getSettings().getGeneral().getCollaborationUserNames().getValue());
                List<String> emailsList = convertToList(collEmails);
                List<String> namesList = convertToList(collNames);
                // The filtered lists are kept apart, so the source Email object is not changed.
                String filteredRecipients = filterCollabNames(item.recipients, namesList, newEmail.recipients, emailsList);
                String filteredCc = filterCollabNames(item.cc, namesList, newEmail.recipients, emailsList);
                // Both filtered strings end in ', ', so they join into one list. Duplicates are
                // then merged and the trailing separator trimmed.
                newEmail.cc += filteredRecipients;
                newEmail.cc += filteredCc;

                newEmail.cc = removeDuplicateRecipients(newEmail.cc);
                newEmail.cc = StringUtil.trimEnd(newEmail.cc, ", ");
            } else {
                // The source's Cc and To are copied unfiltered, with ', ' between them only when
                // Cc is already non-empty.
                newEmail.cc += item.cc;
                newEmail.cc += (StringUtil.isNullOrEmpty(newEmail.cc) ? "" : ", ") + item.recipients;
            }
        }

        if (!item.subject.toLowerCase().startsWith("re:")) {
            newEmail.subject = "Re: " + item.subject;
        } else {
            newEmail.subject = item.subject;
        }

        // With copyAttachments the source's attachments are carried over; otherwise the new
        // message starts with an empty list.
        if (copyAttachments) {
            newEmail.setAttachments(item.getAttachments(), true);
        } else {
            newEmail.setAttachments(new ArrayList<Attachment>(), false);
        }

        if (includeBody) {
            newEmail.body += getResume(item);
            if (DmeBuildInfo.isCanUseHtmlContent()) {
                newEmail.htmlBody = getResumeHtml(item);
            }

        } else if (!StringUtil.isNullOrEmpty(G.instance.getSettings().getEmail().getSignature().getValue())) {
            newEmail.body = StringUtil.getLineSeparators(3) + G.instance.getSettings().getEmail().getSignature().getValue();
        }

        newEmail.folderID = "3";

        // Only servers at 3.6 or later get a link back to the source, through its DmeId and the
        // response type.
        if (isServerVersionAtLeast36()) {
            newEmail.referenceEmailSyncId = item.getDmeId();
            newEmail.responseType = RESPONSE_REPLY;
        }

        return newEmail;
    }

    /**
     * Lowercases and trims each entry and keeps only non-empty ones; a null or empty array gives
     * an empty list.
     */
    private List<String> convertToList(String[] emails) {
        List<String> list = new ArrayList<String>();
        if (emails != null && emails.length > 0) {
            for (String item : emails) {
                item = item.toLowerCase().trim();
                if (!StringUtil.isNullOrEmpty(item)) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    private String filterCollabNames(String emailField, List<String> collNames, String senderEmail, List<String> collEmails) {
        List<String> items = convertToList(StringUtil.splitEmails(emailField));
        // The entries are lowercased, so the sender is compared in lower case as well.
        senderEmail = senderEmail.toLowerCase().trim();
        StringBuffer sb = new StringBuffer();
        for (String address : items) {
            // This is a substring match, so any entry containing the sender's address text is
            // removed.
            if (address.contains(senderEmail)) {
                continue;
            }
            // With no collaboration users configured, every entry except the sender's is kept.
            if (collNames.size() < 1 && collEmails.size() < 1) {
                sb.append(address);
                sb.append(", ");
                continue;
            }

            if (collEmails.contains(address)) {
                continue;
            } else if (address.contains("<")) {
                String email = address.substring(address.indexOf("<") + 1, address.length() - 1);
                if (collEmails.contains(email)) {
                    continue;
                }
            }
            if (address.contains("(") && address.contains(")")) {
                int start = address.indexOf("(");
                int end = address.indexOf(")");
                if (start < end) {
                    String email = address.substring(start + 1, end);
                    if (collEmails.contains(email)) {
                        continue;
                    }
                }
            }

            if (collNames.contains(address)) {
                continue;
            } else {
                sb.append(address);
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * Identical strings collapse in the HashSet. Among entries containing '<', only the first one
     * seen with a given bracketed address is kept. HashSet order is not the input order, blank
     * entries are skipped, and the result ends in ', ' for the caller to trim.
     */
    private String removeDuplicateRecipients(String recipients) {
        Set<String> listWithoutDuplicates = new HashSet<String>(Arrays.asList(StringUtil.splitEmails(recipients)));

        Iterator<String> iterator = listWithoutDuplicates.iterator();

        List<String> mailAdresses = new ArrayList<String>();
        while (iterator.hasNext()) {
            String item = iterator.next();
            if (item.contains("<")) {
                String email = item.substring(item.indexOf("<") + 1, item.length() - 1);
                if (mailAdresses.contains(email)) {
                    iterator.remove();
                } else {
                    mailAdresses.add(email);
                }
            }
        }
        String[] listAsArray = new String[listWithoutDuplicates.size()];
        listWithoutDuplicates.toArray(listAsArray);
        StringBuffer stringBuffer = new StringBuffer();
        for (String item : listAsArray) {
            if (!StringUtil.isNullOrEmpty(item.trim())) {
                stringBuffer.append(item);
                stringBuffer.append(", ");
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Builds a message with empty To, Cc and Bcc, the quoted source body and the source's
     * importance. A subject already starting with 'fw:' in any case is kept; otherwise 'Fw: ' is
     * prefixed.
     */
    private Email forward(Email item, boolean copyAttachments) {
        Email newEmail = new Email();
        newEmail.sender = G.instance.getEncryption().getUser();
        newEmail.folderID = "3";
        newEmail.recipients = "";
        newEmail.cc = "";
        newEmail.bcc = "";
        if (!item.subject.toLowerCase().startsWith("fw:")) {
            newEmail.subject = "Fw: " + item.subject;
        } else {
            newEmail.subject = item.subject;
        }
        newEmail.body += getResume(item);
        if (DmeBuildInfo.isCanUseHtmlContent()) {
            newEmail.htmlBody = getResumeHtml(item);
        }
        newEmail.importance = item.importance;

        if (copyAttachments) {
            newEmail.setAttachments(item.getAttachments(), true);
        } else {
            newEmail.setAttachments(new ArrayList<Attachment>(), false);
        }

        if (isServerVersionAtLeast36()) {
            newEmail.referenceEmailSyncId = item.getDmeId();
            newEmail.responseType = RESPONSE_FORWARD;
        }

        return newEmail;
    }

    /**
     * Starts a message to the source's recipients with a blank line and the signature as body;
     * subject and sender are not set here.
     */
    private Email openWithParticipants(Email item) {
        Email newEmail = new Email();
        newEmail.folderID = "3";
        newEmail.recipients = item.recipients;
        newEmail.body = getDefaultBody();
        return newEmail;
    }

    /**
     * Returns null for an empty id. If the local provider finds nothing and searchOnServer is set,
     * the search cache is checked before the server. A server hit is given the requested id as its
     * DmeId, so later cache lookups find it. Any exception from the server lookup is printed and
     * yields null.
     */
    public static Email load(String emailId, boolean searchOnServer) {
        if (StringUtil.isNullOrEmpty(emailId)) {
            return null;
        }
        Email email = G.instance.getEmailProvider().loadById(emailId);
        if (email == null && searchOnServer) {
            email = lookupSearchCache(emailId);
            if (email == null) {

                EmailSearchOnServerProvider searchProvider = new EmailSearchOnServerProvider();
                try {
                    email = searchProvider.loadById(emailId);
                    if (email != null) {
                        email.setDmeId(emailId);
                        searchCache.add(email);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }
        }

        return email;
    }

    public static void resetSearchCache() {
        searchCache.clear();
    }

    /**
     * Linear scan of the search cache by DmeId; lookupSearchCache does the same scan but returns
     * the match.
     */
    public static boolean inSearchCache(String emailId) {
        if (searchCache != null) {
            for (Email email : searchCache) {
                if (email != null && email.getDmeId().equals(emailId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Email lookupSearchCache(String emailId) {
        if (searchCache != null) {
            for (Email email : searchCache) {
                if (email != null && email.getDmeId().equals(emailId)) {
                    return email;
                }
            }
        }
        return null;
    }

    /**
     * Changes the given email in place instead of copying it: current user as sender, folder '3',
     * empty body.
     */
    private Email getDraft(Email item) {
        item.sender = G.instance.getEncryption().getUser();
        item.folderID = "3";
        item.body = "";
        return item;
    }

    /**
     * Builds a fresh message with an empty body. item is read only when copyAttachments is set,
     * which lets action 2004 pass null.
     */
    private Email getDraft(Email item, boolean copyAttachments) {
        Email newEmail = new Email();
        newEmail.sender = G.instance.getEncryption().getUser();
        newEmail.folderID = "3";
        newEmail.body = "";
        if (copyAttachments) {
            newEmail.setAttachments(item.getAttachments(), true);
        }
        return newEmail;
    }

    public String getDefaultBody() {
        return StringUtil.NEW_LINE
                + G.instance.getSettings().getEmail().getSignature().getValue();
    }

    /**
     * Returns the sender when folderID is set and is none of '2', '3' or '4'. Otherwise, including
     * a null or empty folderID, returns the recipients.
     */
    public static String getAddress(Email email) {
        String address;
        if (!StringUtil.isNullOrEmpty(email.folderID) && !email.folderID.equals("2")
                && !email.folderID.equals("3") && !email.folderID.equals("4")) {
            address = email.sender;
        } else {
            address = email.recipients;
        }

        return address;
    }

    /**
     * Plain-text quote: the getResumeTxt header block followed by the source body.
     */
    private static String getResume(Email item) {
        StringBuilder sb = getResumeTxt(item);
        sb.append(item.body);
        return sb.toString();
    }

    /**
     * Acts on the static instance's item, not necessarily this object's.
     */
    public void followUp(boolean followUp) {
        G.instance.getEmailProvider().followUpEmail(instance.item, followUp);
    }

    /**
     * With a listener, deletion waits for the user to confirm and then calls onDeleted; without
     * one, the email is deleted at once. The email is captured before the dialog, so a later
     * construction does not change what gets deleted.
     */
    public void delete(final DmeOnClickListener onDeleted) {
        final Email email = instance.item;

        if (onDeleted != null) {
            G.instance.getUserNotification().displayQuestion(GApp.instance.getCurrentActivity(),
                    GApp.instance.getString(R.string.qtn_delete),
                    GApp.instance.getString(R.string.qtn_G_DELETE_MESSAGE),
                    new DmeOnClickListener() {
                        @Override
                        public void onClick(Object button, int buttonIndex) {
                            G.instance.getEmailProvider().deleteSync(email);
                            onDeleted.onClick(null, 0);
                        }
                    }, null);
        } else {
            G.instance.getEmailProvider().deleteSync(email);
        }
    }

    /**
     * True when the constructor fell back to the placeholder Email.
     */
    public boolean isNew() {
        return item.isNull;
    }

    /**
     * Returns '' unless the source's HTML body contains '<body' in any case. The quote header is
     * linkified and converted to HTML, and its ltr paragraphs become auto-direction divs. An empty
     * line is put in front, and the result is injected into the source HTML at the '<body' marker.
     * Any exception is printed and gives ''.
     */
    private static String getResumeHtml(Email item) {
        try {
            if (StringUtil.isNullOrEmpty(item.htmlBody) || !item.htmlBody.toLowerCase().contains("<body")) {
                return "";
            }

            StringBuilder sb = getResumeTxt(item);

            SpannableString ss = new SpannableString(sb.toString());
            Linkify.addLinks(ss, Linkify.ALL);
            String htmlStringRaw = Html.toHtml(ss);
            htmlStringRaw = htmlStringRaw.replace("<p dir=\"ltr\">", "<div dir=\"auto\">");
            htmlStringRaw = htmlStringRaw.replace("<p dir=ltr>", "<div dir=\"auto\">");
            htmlStringRaw = "<div dir=\"auto\"><br></div>" + htmlStringRaw;
            return StringUtil.injectTextToHtml(item.htmlBody, "<body", htmlStringRaw);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Three line separators, the signature, and three more come first. Then follow the original
     * sender, time, To and Cc when non-empty, subject, and a blank line. sentDate goes to
     * java.util.Date, so it is read as milliseconds since the epoch.
     */
    private static StringBuilder getResumeTxt(Email item) {
        StringBuilder sb = new StringBuilder();

        sb.append(StringUtil.getLineSeparators(3));
        sb.append(G.instance.getSettings().getEmail().getSignature().getValue() + StringUtil.getLineSeparators(3));
        sb.append("--Original message---" + StringUtil.NEW_LINE);
        sb.append("Sender: " + item.sender + StringUtil.NEW_LINE);
        sb.append("Time: " + new Date(item.sentDate) + StringUtil.NEW_LINE);
        if (!StringUtil.isNullOrEmpty(item.recipients)) {
            sb.append("To: " + item.recipients + StringUtil.NEW_LINE);
        }
        if (!StringUtil.isNullOrEmpty(item.cc)) {
            sb.append("Cc: " + item.cc + StringUtil.NEW_LINE);
        }
        sb.append("Subject: " + item.subject + StringUtil.NEW_LINE);
        sb.append(StringUtil.NEW_LINE);

        return sb;
    }
}
