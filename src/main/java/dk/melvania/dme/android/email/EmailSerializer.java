/*
 * Converts the parts of an Email to and from byte arrays, one array per part: sent date, header,
 * plain and HTML body, and meeting attributes. Fixed-layout parts are written field by field into
 * a DmeOutputStream and encrypted with G.instance's encryption, and their readers decrypt and read
 * the same fields in the same order. The two bodies go through encryptStreamIntoBytes instead,
 * with true when writing and false when reading. The header, body and meeting writers return null
 * when their part holds nothing, and every reader returns at once on null or empty input, leaving
 * the Email as it was. Most failures are rethrown as DmeIOException.
 */
package dk.melvania.dme.android.email;

import dk.melvania.dme.G;
import dk.melvania.dme.data.DmeInputStream;
import dk.melvania.dme.data.DmeOutputStream;
import dk.melvania.dme.exceptions.DmeIOException;
import dk.melvania.dme.util.StringUtil;

public class EmailSerializer {
    /**
     * Stores only the eight-byte sent date, encrypted; readSentDate is its counterpart.
     */
    public static byte[] writeSentDate(Email email) {
        DmeOutputStream out = new DmeOutputStream();
        try {
            out.dataOutputStream.writeLong(email.sentDate);
            // getByteArray runs inside the try, so the bytes are taken before the finally block
            // closes the stream.
            return G.instance.getEncryption().encrypt(out.getByteArray());
        } catch (Exception e) {
            throw new DmeIOException("Unable to write sentdate", e);
        } finally {
            out.close();
        }
    }

    /**
     * Decryption runs before the try, so its exceptions pass through unwrapped; only read
     * failures, such as fewer than eight decrypted bytes, become DmeIOException.
     */
    public static void readSentDate(Email email, byte[] array) {
        if (array == null || array.length == 0) return;
        DmeInputStream in = new DmeInputStream(G.instance.getEncryption().decrypt(array));
        try {
            email.sentDate = in.dataInputStream.readLong();
        } catch (Exception e) {
            throw new DmeIOException("Unable read sentdate");
        } finally {
            in.close();
        }
    }

    public static byte[] writeHeader(Email email) {
        // When all six text fields are null or empty, no header is stored at all, so the date,
        // flags, importance and reply fields go with it, and readHeader on the null result leaves
        // the Email unchanged.
        if (StringUtil.isNullOrEmpty(email.subject) &&
                StringUtil.isNullOrEmpty(email.recipients) &&
                StringUtil.isNullOrEmpty(email.sender) &&
                StringUtil.isNullOrEmpty(email.sentBy) &&
                StringUtil.isNullOrEmpty(email.cc) &&
                StringUtil.isNullOrEmpty(email.bcc)) {
            return null;
        }
        DmeOutputStream out = new DmeOutputStream();
        try {
            // writeUTF stores a two-byte length before the modified UTF-8 bytes and throws when a
            // string encodes to more than 65535 bytes, hence the text fields pass through
            // cutStringTo64K first.
            out.dataOutputStream.writeUTF(StringUtil.cutStringTo64K(email.subject));
            out.dataOutputStream.writeUTF(StringUtil.cutStringTo64K(email.recipients));
            out.dataOutputStream.writeUTF(email.sender == null ? "" : StringUtil.cutStringTo64K(email.sender));
            out.dataOutputStream.writeUTF(email.sentBy == null ? "" : StringUtil.cutStringTo64K(email.sentBy));
            out.dataOutputStream.writeUTF(StringUtil.cutStringTo64K(email.cc));
            out.dataOutputStream.writeUTF(StringUtil.cutStringTo64K(email.bcc));
            // From here the layout must match readHeader exactly: one long, eight booleans in this
            // order, one int, then two strings with null written as empty.
            out.dataOutputStream.writeLong(email.sentDate);
            out.dataOutputStream.writeBoolean(email.compressed);
            out.dataOutputStream.writeBoolean(email.verified);
            out.dataOutputStream.writeBoolean(email.isMeetingRequest);
            out.dataOutputStream.writeBoolean(email.forwarded);
            out.dataOutputStream.writeBoolean(email.repliedTo);
            out.dataOutputStream.writeBoolean(email.followUp);
            out.dataOutputStream.writeBoolean(email.encrypted);
            out.dataOutputStream.writeBoolean(email.signed);
            out.dataOutputStream.writeInt(email.importance);
            out.dataOutputStream
                    .writeUTF(email.referenceEmailSyncId == null ? "" : email.referenceEmailSyncId);
            out.dataOutputStream.writeUTF(email.responseType == null ? "" : email.responseType);
            return G.instance.getEncryption().encrypt(out.getByteArray());
        } catch (Exception e) {
            throw new DmeIOException("Unable to write email's header", e);
        } finally {
            out.close();
        }
    }

    public static void readHeader(Email email, byte[] array) {
        if (array == null || array.length == 0) return;
        DmeInputStream in = new DmeInputStream(G.instance.getEncryption().decrypt(array));
        try {
            // Reads back in writeHeader's order; strings that were null when written come back as
            // empty strings, not null.
            email.subject = in.dataInputStream.readUTF();
            email.recipients = in.dataInputStream.readUTF();
            email.sender = in.dataInputStream.readUTF();
            email.sentBy = in.dataInputStream.readUTF();
            email.cc = in.dataInputStream.readUTF();
            email.bcc = in.dataInputStream.readUTF();
            // A blob holding only the six strings, as readOldHeader expects, would run out of
            // bytes here and end in DmeIOException.
            email.sentDate = in.dataInputStream.readLong();
            email.compressed = in.dataInputStream.readBoolean();
            email.verified = in.dataInputStream.readBoolean();
            email.isMeetingRequest = in.dataInputStream.readBoolean();
            email.forwarded = in.dataInputStream.readBoolean();
            email.repliedTo = in.dataInputStream.readBoolean();
            email.followUp = in.dataInputStream.readBoolean();
            email.encrypted = in.dataInputStream.readBoolean();
            email.signed = in.dataInputStream.readBoolean();
            email.importance = in.dataInputStream.readInt();
            email.referenceEmailSyncId = in.dataInputStream.readUTF();
            email.responseType = in.dataInputStream.readUTF();
        } catch (Exception e) {
            throw new DmeIOException("Unable read email header attributes");
        } finally {
            in.close();
        }
    }

    /**
     * Reads only the six leading strings, so the Email's date, flags, importance and reply fields
     * keep whatever values they had.
     */
    public static void readOldHeader(Email email, byte[] array) {
        if (array == null || array.length == 0) return;
        DmeInputStream in = new DmeInputStream(G.instance.getEncryption().decrypt(array));
        try {
            email.subject = in.dataInputStream.readUTF();
            email.recipients = in.dataInputStream.readUTF();
            email.sender = in.dataInputStream.readUTF();
            email.sentBy = in.dataInputStream.readUTF();
            email.cc = in.dataInputStream.readUTF();
            email.bcc = in.dataInputStream.readUTF();
        } catch (Exception e) {
            throw new DmeIOException("Unable read email header attributes");
        } finally {
            in.close();
        }
    }

    /**
     * The body is not passed to decrypt but to encryptStreamIntoBytes with false, the same call
     * writeBody makes with true; the result is decoded as UTF-8.
     */
    public static void readBody(Email email, byte[] array) {
        if (array == null || array.length == 0) return;
        try {
            email.body = new String(G.instance.getEncryption().encryptStreamIntoBytes(array, false),
                    "UTF-8");
        } catch (Exception e) {
            throw new DmeIOException("Unable to read email's body");
        }
    }

    public static byte[] writeBody(Email email) {
        // A null or empty body stores nothing; readBody then returns at once, so the Email's body
        // is left as it was rather than set to empty.
        if (StringUtil.isNullOrEmpty(email.body)) return null;
        try {
            return G.instance.getEncryption().encryptStreamIntoBytes(email.body.getBytes("UTF-8"),
                    true);
        } catch (Exception e) {
            throw new DmeIOException("Unable to write email's body");
        }
    }

    public static void readHtmlBody(Email email, byte[] array) {
        if (array == null || array.length == 0) return;
        try {
            email.htmlBody = new String(G.instance.getEncryption().encryptStreamIntoBytes(array,
                    false),
                    "UTF-8");
        } catch (Exception e) {
            throw new DmeIOException("Unable to read email's htmlBody");
        } catch (OutOfMemoryError e) {
            email.htmlBody = "";
        }
    }

    public static byte[] writeHtmlBody(Email email) {
        if (StringUtil.isNullOrEmpty(email.htmlBody)) return null;
        try {
            return G.instance.getEncryption().encryptStreamIntoBytes(email.htmlBody.getBytes
                    ("UTF-8"), true);
        } catch (Exception e) {
            throw new DmeIOException("Unable to write email's htmlbody");
        }
    }

    /**
     * Expects the fourteen values writeMeetingAttr stores: six strings, the response int, four
     * longs, the public flag, then the timezone and the text handed to actions.setValue.
     */
    public static void readMeetingAttr(Email email, byte[] array) {
        if (array == null || array.length == 0) return;
        DmeInputStream in = new DmeInputStream(G.instance.getEncryption().decrypt(array));
        try {
            email.chair = in.dataInputStream.readUTF();
            email.delegee = in.dataInputStream.readUTF();
            email.signer = in.dataInputStream.readUTF();
            email.location = in.dataInputStream.readUTF();
            email.rooms = in.dataInputStream.readUTF();
            email.resources = in.dataInputStream.readUTF();
            // response and actions are filled in place, so the Email must already hold both
            // objects before this call.
            email.response.value = in.dataInputStream.readInt();
            email.startDateTime = in.dataInputStream.readLong();
            email.endDateTime = in.dataInputStream.readLong();
            email.alarmDateTime = in.dataInputStream.readLong();
            email.meetingDate = in.dataInputStream.readLong();
            email.publicflag = in.dataInputStream.readBoolean();
            email.timezone = in.dataInputStream.readUTF();
            email.actions.setValue(in.dataInputStream.readUTF());
        } catch (Exception e) {
            throw new DmeIOException("Unable read email's meeting attributes", e);
        } finally {
            in.close();
        }
    }

    /**
     * Reads only the six leading strings; response, times, alarm, public flag, timezone and
     * actions are left untouched.
     */
    public static void readOldMeetingAttr(Email email, byte[] array) {
        if (array == null || array.length == 0) return;
        DmeInputStream in = new DmeInputStream(G.instance.getEncryption().decrypt(array));
        try {
            email.chair = in.dataInputStream.readUTF();
            email.delegee = in.dataInputStream.readUTF();
            email.signer = in.dataInputStream.readUTF();
            email.location = in.dataInputStream.readUTF();
            email.rooms = in.dataInputStream.readUTF();
            email.resources = in.dataInputStream.readUTF();
        } catch (Exception e) {
            throw new DmeIOException("Unable read email's meeting attributes", e);
        } finally {
            in.close();
        }
    }

    public static byte[] writeMeetingAttr(Email email) {
        // Returns null only for a mail that is no meeting request and has none of the six text
        // fields, so a request keeps its times, alarm, response and actions.
        if (!email.isMeetingRequest &&
                StringUtil.isNullOrEmpty(email.chair) &&
                StringUtil.isNullOrEmpty(email.delegee) &&
                StringUtil.isNullOrEmpty(email.signer) &&
                StringUtil.isNullOrEmpty(email.location) &&
                StringUtil.isNullOrEmpty(email.rooms) &&
                StringUtil.isNullOrEmpty(email.resources)) {
            return null;
        }
        DmeOutputStream out = new DmeOutputStream();
        try {
            out.dataOutputStream.writeUTF(email.chair == null ? "" : email.chair);
            out.dataOutputStream.writeUTF(email.delegee == null ? "" : StringUtil
                    .cutStringTo64K(email.delegee));
            out.dataOutputStream.writeUTF(email.signer == null ? "" : StringUtil
                    .cutStringTo64K(email.signer));
            out.dataOutputStream.writeUTF(email.location == null ? "" : email.location);
            out.dataOutputStream.writeUTF(email.rooms == null ? "" : email.rooms);
            out.dataOutputStream.writeUTF(email.resources == null ? "" : email.resources);
            // After the six strings come the response value, the start, end, alarm and meeting
            // times, the public flag, the timezone and the actions text; readMeetingAttr reads
            // them in exactly this sequence.
            out.dataOutputStream.writeInt(email.response.value);
            out.dataOutputStream.writeLong(email.startDateTime);
            out.dataOutputStream.writeLong(email.endDateTime);
            out.dataOutputStream.writeLong(email.alarmDateTime);
            out.dataOutputStream.writeLong(email.meetingDate);
            out.dataOutputStream.writeBoolean(email.publicflag);
            out.dataOutputStream.writeUTF(email.timezone);
            out.dataOutputStream.writeUTF(email.actions.getValue());
            // Encrypted the same way as the header and sent date, so readMeetingAttr must decrypt
            // before reading.
            return G.instance.getEncryption().encrypt(out.getByteArray());
        } catch (Exception e) {
            throw new DmeIOException("Unable to write email's meeting attributes", e);
        } finally {
            out.close();
        }
    }
}
