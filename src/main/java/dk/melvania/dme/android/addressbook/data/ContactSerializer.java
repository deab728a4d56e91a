/*
 * Converts an Addressbook contact to and from two encrypted byte blobs: a short header of five
 * strings and a long detail record of 84 strings. Each write method fills a DmeOutputStream with
 * writeUTF calls, encrypts the bytes with the object returned by G.instance.getEncryption() and
 * returns the ciphertext. Each read method decrypts with that same object and assigns the strings
 * back onto the given Addressbook in place. The records carry no field names or counts, so reading
 * depends only on position: writeHeader must match readHeader field for field, and writeDetails
 * must match readDetails. readDetails also accepts detail records that stop after the 79th string
 * and fills the missing last five fields with empty strings.
 */
package dk.melvania.dme.android.addressbook.data;

import dk.melvania.dme.G;
import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.data.DmeInputStream;
import dk.melvania.dme.data.DmeOutputStream;
import dk.melvania.dme.exceptions.DmeIOException;
import dk.melvania.dme.exceptions.DmeSecurityException;
import dk.melvania.dme.util.StringUtil;

import java.io.IOException;

/**
 * Holds only static methods and no state of its own. The header blob and the detail blob are
 * independent, so either can be rewritten or read without touching the other.
 */
public class ContactSerializer {

    /**
     * Returns null for a null contact instead of throwing, so callers must handle a null result.
     * Otherwise it writes first name, last name, company name, email address and phone in that
     * order, which readHeader repeats.
     */
    public static byte[] writeHeader(Addressbook addressbook) {
        if (addressbook != null) {
            DmeOutputStream dmeOS = new DmeOutputStream();
            try {
                // Every field in both write methods is wrapped in StringUtil.nullToEmpty before
                // writeUTF, because writeUTF cannot encode a null string.
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.firstName));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.lastName));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.companyName));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.emailAddr));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.phone));

                // getByteArray and encrypt both run before the finally block closes dmeOS, so the
                // returned ciphertext covers every string written above. A write failure, such as
                // a string too long for writeUTF's two-byte length prefix, is rethrown with its
                // cause as DmeIOException, which the missing throws clause shows to be unchecked.
                return G.instance.getEncryption().encrypt(dmeOS.getByteArray());
            } catch (IOException e) {
                throw new DmeIOException("Unable to encrypt Contact's header", e);
            } finally {
                // Runs on success and on failure alike, after the return value has already been
                // computed.
                dmeOS.close();
            }
        } else {
            return null;
        }
    }

    /**
     * Overwrites the five header fields of addressbook from a blob produced by writeHeader. A null
     * or zero-length blob leaves the contact untouched and returns silently. When data is present,
     * addressbook must be non-null, or the first assignment throws NullPointerException.
     */
    public static void readHeader(Addressbook addressbook, byte[] headerDataBytes) {
        if (headerDataBytes != null && headerDataBytes.length != 0) {
            DmeInputStream dmeIS;
            try {
                // Decryption has its own try, so a failure here leaves no stream to close. The
                // DmeSecurityException reaches the caller unchanged, and the second try with its
                // finally is never entered.
                dmeIS = new DmeInputStream(G.instance.getEncryption().decrypt(headerDataBytes));
            } catch (DmeSecurityException e) {
                // Rethrow
                throw e;
            }
            // Each readUTF call consumes one length-prefixed string. If two fields were swapped
            // relative to writeHeader, their values would be exchanged without any error.
            try {
                // Fields are assigned one at a time, so a failure partway leaves a mix of values.
                // Example: decrypted data holding only three strings sets the first three fields,
                // then hits end of data on emailAddr, so emailAddr and phone keep their old values
                // when DmeIOException is thrown.
                addressbook.firstName = dmeIS.dataInputStream.readUTF();
                addressbook.lastName = dmeIS.dataInputStream.readUTF();
                addressbook.companyName = dmeIS.dataInputStream.readUTF();
                addressbook.emailAddr = dmeIS.dataInputStream.readUTF();
                addressbook.phone = dmeIS.dataInputStream.readUTF();
            } catch (IOException e) {
                // Any IOException becomes DmeIOException, including end of data and malformed
                // string bytes, for example after decrypting the wrong blob. The finally still
                // closes dmeIS.
                throw new DmeIOException("Unable read Contact's header");
            } finally {
                dmeIS.close();
            }
        }
    }

    /**
     * Writes the whole contact as 84 strings in one fixed order, the same positions readDetails
     * reads. The numbered trailing comments give the 1-based position of the field on that line. A
     * null contact yields null.
     */
    public static byte[] writeDetails(Addressbook addressbook) {
        if (addressbook != null) {
            DmeOutputStream dmeOS = new DmeOutputStream();
            try {
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.defaultPhoneTag));    //1
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.mobilePhone));//2
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.offPhone));//3
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.officePhone2));//4
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.homePhone)); //5
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.homePhone2)); //6

                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.carPhone)); //7
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.radioPhone));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.companyPhone));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.assistantPhone));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.internetPhone));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.officeInternetPhone));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.homeInternetPhone));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.mobile));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.officeMobile));//15
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.homeMobile));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.pager));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.faxNo));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.officeFax));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.homeFax)); //20


                // Positions 21 to 74 run from title through sip. Inserting or removing a field
                // anywhere in this sequence shifts every later position, so existing blobs would
                // decode into the wrong fields.
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.title));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.address));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.zip));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.extAddress));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.country));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.locality));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.region));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.po));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.ext));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.homeZip));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.homeCity));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.homeState));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.homeCountry));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.homePo));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.homeExt));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.offStreet));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.offZip));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.offCity));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.offState));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.offPo));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.offExt));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.offCountry));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.homeStreet));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.birthday));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.honorPrefix));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.honorSuffix));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.middleName));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.description));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.officeEmail));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.homeEmail));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.nickName));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.location));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.fileas));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.assistant));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.manager));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.im));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.im2));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.im3));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.video));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.officeVideo));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.homeVideo));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.webSite));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.officeWebSite));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.homeWebSite));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.spouse));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.children));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.anniversary));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.customerId));
                 dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.govtId));
                   dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.account));
                 dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.pushToTalk));
                dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.dtmf));
                  dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.shareView));
                 dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.sip));

                  // Positions 75 to 84 end the record. readDetails tolerates the absence of
                  // positions 80 to 84 (the three furigana names, tag_picture_id and id), but
                  // positions 75 to 79 are required.
                  dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.categories));
                  dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.department));
                  dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.officePhone));
                  dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.fax));
                  dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.email));
                  dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.furiganaYomiFirstName));
                  dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.furiganaYomiLastName));
                  dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.furiganaYomiCompanyName));
                  dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.tag_picture_id));
                  dmeOS.dataOutputStream.writeUTF(StringUtil.nullToEmpty(addressbook.id));
                // As in writeHeader, the bytes are taken and encrypted before the finally block
                // closes dmeOS, and a write failure becomes DmeIOException carrying its cause.
                return G.instance.getEncryption().encrypt(dmeOS.getByteArray());
            } catch (IOException e) {
                throw new DmeIOException("Unable to encrypt Contact's detail", e);
            } finally {
                dmeOS.close();
            }
        } else {
            return null;
        }
    }

    /**
     * Fills the detail fields of addressbook in place from a blob produced by writeDetails. Null
     * or empty input leaves the contact unchanged. A decryption failure propagates as
     * DmeSecurityException before any field is touched, and addressbook must be non-null once data
     * is present.
     */
    public static void readDetails(Addressbook addressbook, byte detailDataBytes[]) {
        if (detailDataBytes != null && detailDataBytes.length != 0) {
            DmeInputStream dmeIS;
            try {
                // Uses the same two-stage structure as readHeader: if decrypt throws, no stream
                // exists and nothing needs closing.
                dmeIS = new DmeInputStream(G.instance.getEncryption().decrypt(detailDataBytes));
            } catch (DmeSecurityException e) {
                // Rethrow
                throw e;
            }
            try {

                // Positions 1 to 79 are read in one run. An IOException at any of them aborts with
                // DmeIOException, leaving earlier fields overwritten and later fields, including
                // the five optional ones, with their previous values.
                addressbook.defaultPhoneTag = dmeIS.dataInputStream.readUTF();//1
                addressbook.mobilePhone = dmeIS.dataInputStream.readUTF();//2
                addressbook.offPhone = dmeIS.dataInputStream.readUTF();
                addressbook.officePhone2 = dmeIS.dataInputStream.readUTF();
                addressbook.homePhone = dmeIS.dataInputStream.readUTF(); //5
                addressbook.homePhone2 = dmeIS.dataInputStream.readUTF();
                addressbook.carPhone = dmeIS.dataInputStream.readUTF(); //7
                addressbook.radioPhone = dmeIS.dataInputStream.readUTF();
                addressbook.companyPhone = dmeIS.dataInputStream.readUTF();
                addressbook.assistantPhone = dmeIS.dataInputStream.readUTF();
                addressbook.internetPhone = dmeIS.dataInputStream.readUTF();
                addressbook.officeInternetPhone = dmeIS.dataInputStream.readUTF();
                addressbook.homeInternetPhone = dmeIS.dataInputStream.readUTF();         //13

                addressbook.mobile = dmeIS.dataInputStream.readUTF();//14
                addressbook.officeMobile = dmeIS.dataInputStream.readUTF();//15
                addressbook.homeMobile = dmeIS.dataInputStream.readUTF();
                addressbook.pager = dmeIS.dataInputStream.readUTF();
                addressbook.faxNo = dmeIS.dataInputStream.readUTF();
                addressbook.officeFax = dmeIS.dataInputStream.readUTF();
                addressbook.homeFax = dmeIS.dataInputStream.readUTF(); //20
                addressbook.title = dmeIS.dataInputStream.readUTF();
                addressbook.address = dmeIS.dataInputStream.readUTF();
                addressbook.zip = dmeIS.dataInputStream.readUTF();
                addressbook.extAddress = dmeIS.dataInputStream.readUTF();
                addressbook.country = dmeIS.dataInputStream.readUTF();//25
                addressbook.locality = dmeIS.dataInputStream.readUTF();
                addressbook.region = dmeIS.dataInputStream.readUTF();
                addressbook.po = dmeIS.dataInputStream.readUTF();
                addressbook.ext = dmeIS.dataInputStream.readUTF();
                addressbook.homeZip = dmeIS.dataInputStream.readUTF();//30
                addressbook.homeCity = dmeIS.dataInputStream.readUTF();
                addressbook.homeState = dmeIS.dataInputStream.readUTF();
                addressbook.homeCountry = dmeIS.dataInputStream.readUTF();
                addressbook.homePo = dmeIS.dataInputStream.readUTF();
                addressbook.homeExt = dmeIS.dataInputStream.readUTF();
                addressbook.offStreet = dmeIS.dataInputStream.readUTF();
                addressbook.offZip = dmeIS.dataInputStream.readUTF();
                addressbook.offCity = dmeIS.dataInputStream.readUTF();
                addressbook.offState = dmeIS.dataInputStream.readUTF();
                addressbook.offPo = dmeIS.dataInputStream.readUTF();
                addressbook.offExt = dmeIS.dataInputStream.readUTF();
                addressbook.offCountry = dmeIS.dataInputStream.readUTF();
                addressbook.homeStreet = dmeIS.dataInputStream.readUTF();//43
                addressbook.birthday = dmeIS.dataInputStream.readUTF();
                addressbook.honorPrefix = dmeIS.dataInputStream.readUTF();//45
                addressbook.honorSuffix = dmeIS.dataInputStream.readUTF();
                addressbook.middleName = dmeIS.dataInputStream.readUTF();
                addressbook.description = dmeIS.dataInputStream.readUTF();
                addressbook.officeEmail = dmeIS.dataInputStream.readUTF();
                addressbook.homeEmail = dmeIS.dataInputStream.readUTF(); //50

                addressbook.nickName = dmeIS.dataInputStream.readUTF();
                addressbook.location = dmeIS.dataInputStream.readUTF();
                addressbook.fileas = dmeIS.dataInputStream.readUTF();
                addressbook.assistant = dmeIS.dataInputStream.readUTF();
                addressbook.manager = dmeIS.dataInputStream.readUTF();
                addressbook.im = dmeIS.dataInputStream.readUTF();

                addressbook.im2 = dmeIS.dataInputStream.readUTF();
                addressbook.im3 = dmeIS.dataInputStream.readUTF();
                addressbook.video = dmeIS.dataInputStream.readUTF();
                addressbook.officeVideo = dmeIS.dataInputStream.readUTF();
                addressbook.homeVideo = dmeIS.dataInputStream.readUTF();
                addressbook.webSite = dmeIS.dataInputStream.readUTF();
                addressbook.officeWebSite = dmeIS.dataInputStream.readUTF();
                addressbook.homeWebSite = dmeIS.dataInputStream.readUTF();


                addressbook.spouse = dmeIS.dataInputStream.readUTF();
                addressbook.children = dmeIS.dataInputStream.readUTF();
                addressbook.anniversary = dmeIS.dataInputStream.readUTF();
                addressbook.customerId = dmeIS.dataInputStream.readUTF();
                addressbook.govtId = dmeIS.dataInputStream.readUTF();
                addressbook.account = dmeIS.dataInputStream.readUTF();
                addressbook.pushToTalk = dmeIS.dataInputStream.readUTF();

                addressbook.dtmf = dmeIS.dataInputStream.readUTF();
                addressbook.shareView = dmeIS.dataInputStream.readUTF();
                addressbook.sip = dmeIS.dataInputStream.readUTF();
                addressbook.categories = dmeIS.dataInputStream.readUTF();
                addressbook.department = dmeIS.dataInputStream.readUTF();
                addressbook.officePhone = dmeIS.dataInputStream.readUTF();


                // fax and email, at positions 78 and 79, are the last fields whose absence makes
                // the whole read fail.
                addressbook.fax = dmeIS.dataInputStream.readUTF();
                addressbook.email = dmeIS.dataInputStream.readUTF();


                // Positions 80 to 82 are optional as a group: if any of the three reads throws,
                // all three are reset to empty strings, including one already read. Example: a
                // blob with exactly 80 strings fills furiganaYomiFirstName, fails on the next
                // read, then blanks all three and prints the stack trace.
                try {
                  addressbook.furiganaYomiFirstName = dmeIS.dataInputStream.readUTF();
                addressbook.furiganaYomiLastName = dmeIS.dataInputStream.readUTF();
                addressbook.furiganaYomiCompanyName = dmeIS.dataInputStream.readUTF();
                } catch (Exception e) {
                     addressbook.furiganaYomiFirstName = "";
                addressbook.furiganaYomiLastName = "";
                addressbook.furiganaYomiCompanyName = "";
                    e.printStackTrace();
                }

                // Positions 83 and 84 are optional in the same way, but no trace is printed. Both
                // inner catches take any Exception, so a failure at positions 80 to 84 never
                // reaches the outer catch. Example: a blob with exactly 79 strings hits end of
                // data in both inner blocks and ends with all five fields empty.
                try {
                    addressbook.tag_picture_id  = dmeIS.dataInputStream.readUTF();
                    addressbook.id = dmeIS.dataInputStream.readUTF();
                } catch (Exception e) {
                    addressbook.tag_picture_id = "";
                    addressbook.id = "";
                }
            } catch (IOException e) {
                // Reached only for failures at positions 1 to 79. The finally block then closes
                // dmeIS, after any inner catch has already run.
                throw new DmeIOException("Unable read Contact's detail");
            } finally {
                dmeIS.close();
            }
        }
    }
}
