/*
 * Converts between vCard data and Addressbook entries with the ez-vcard library. importVcard
 * parses every card in a file and maps each card's name, organization, title, phones, addresses,
 * emails, URLs, birthday, first non-empty note and photos onto a new Addressbook. It picks the
 * target field from each property's TYPE parameters, or from the order of appearance for URLs and
 * repeated office or home numbers. exportVcard builds one vCard 2.1 from an entry, writing each
 * field with the types importVcard reads back, then drops empty numbers and URLs so those
 * positional slots line up on re-import. Both methods are static and share no state.
 */
package dk.melvania.dme.addressbook;

import dk.melvania.dme.data.Picture;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dme.util.StringUtil;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Note;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Url;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * VcardUtil has the ability to import vcards to addressbook and export
 * from addressbook to vcard
 */

public class VcardUtil {

    /**
     * Parses all vCards in a file into addressbook entries.
     */
    public static List<Addressbook> importVcard(File f) throws IOException {
        List<Addressbook> result = new ArrayList();
        // Reads every card in the file at once; an I/O failure propagates as IOException, and a
        // file with no cards gives an empty result.
        List<VCard> vcards = Ezvcard.parse(f).all();
        for (VCard vcard : vcards) {
            // One entry per card, added to the result in the same order as the cards in the file.
            Addressbook bookAddress = new Addressbook();
            // A card without a name (no N property) gives a contact without one.
            if (vcard.getStructuredName() != null) {
                bookAddress.firstName = vcard.getStructuredName().getGiven();
                bookAddress.lastName = vcard.getStructuredName().getFamily();
                // Only the first additional name, prefix and suffix are kept; any further ones are
                // dropped.
                if(!vcard.getStructuredName().getAdditionalNames().isEmpty())
                    bookAddress.middleName = vcard.getStructuredName().getAdditionalNames().get(0);
                if(!vcard.getStructuredName().getPrefixes().isEmpty())
                    bookAddress.honorPrefix = vcard.getStructuredName().getPrefixes().get(0);
                if(!vcard.getStructuredName().getSuffixes().isEmpty())
                    bookAddress.honorSuffix = vcard.getStructuredName().getSuffixes().get(0);
            }
            
            // Only the first ORG value is used, so further organizational units are not imported.
            if (vcard.getOrganization()!= null && !vcard.getOrganization().getValues().isEmpty()) {
                bookAddress.companyName = vcard.getOrganization().getValues().get(0);
            }

            if (!vcard.getTitles().isEmpty()) {                
                bookAddress.title = vcard.getTitles().get(0).getValue();
            }
            
            // A number is tested against every branch below, so it can fill several fields:
            // TEL;WORK;FAX:123 matches the office branch and the fax branch, setting both an
            // office phone slot and officeFax.
            for (Telephone telephone : vcard.getTelephoneNumbers()) {
                
                // The plain phone takes a number tagged PREF with none of WORK, HOME, CELL, FAX,
                // CAR or PAGER, so TEL;PREF;VOICE qualifies but TEL;PREF;HOME does not. When
                // several match, the last one wins.
                if (telephone.getTypes().contains(TelephoneType.PREF) && !telephone.getTypes().contains(TelephoneType.WORK) && !telephone.getTypes().contains(TelephoneType.HOME) && !telephone.getTypes().contains(TelephoneType.CELL) && !telephone.getTypes().contains(TelephoneType.FAX) && !telephone.getTypes().contains(TelephoneType.CAR) && !telephone.getTypes().contains(TelephoneType.PAGER)) {
                    bookAddress.phone = telephone.getText();

                }

                //Office phone
                if (telephone.getTypes().contains(TelephoneType.WORK) && !telephone.getTypes().contains(TelephoneType.CELL)) {
                    // Non-cell WORK numbers fill officePhone, then officePhone2, then offPhone, in
                    // the order they appear; each slot is checked against "" in that sequence, and
                    // a number is dropped when no slot passes the check.
                    if (bookAddress.officePhone == "") {
                        bookAddress.officePhone = telephone.getText();
                    } else if (bookAddress.officePhone2 == "") {
                        bookAddress.officePhone2 = telephone.getText();
                    } else if (bookAddress.offPhone == "") {
                        bookAddress.offPhone = telephone.getText();
                    }
                }

                //Home phone
                if (telephone.getTypes().contains(TelephoneType.HOME) && !telephone.getTypes().contains(TelephoneType.CELL)) {
                    // Non-cell HOME numbers fill homePhone and then homePhone2 in the same way, so
                    // a third one is dropped.
                    if (bookAddress.homePhone == "") {
                        bookAddress.homePhone = telephone.getText();
                    } else if (bookAddress.homePhone2 == "") {
                        bookAddress.homePhone2 = telephone.getText();
                    }
                }

                // A cell number with WORK or HOME beside it is the office or home mobile, one
                // without them the mobile. When several cards match, the last one wins.
                if (telephone.getTypes().contains(TelephoneType.CELL)) {
                    if (telephone.getTypes().contains(TelephoneType.WORK)) {
                        bookAddress.officeMobile = telephone.getText();
                    } else if (telephone.getTypes().contains(TelephoneType.HOME)) {
                        bookAddress.homeMobile = telephone.getText();
                    } else {
                        bookAddress.mobile = telephone.getText();
                    }
                }

                // A fax tagged with neither WORK nor HOME matches neither branch and is not stored
                // in any fax field.
                if (telephone.getTypes().contains(TelephoneType.FAX)) {
                    if (telephone.getTypes().contains(TelephoneType.WORK)) {
                        bookAddress.officeFax = telephone.getText();
                    } else if (telephone.getTypes().contains(TelephoneType.HOME)) {
                        bookAddress.homeFax = telephone.getText();
                    }
                }

                if (telephone.getTypes().contains(TelephoneType.PAGER)) {
                    bookAddress.pager = telephone.getText();
                }

                if (telephone.getTypes().contains(TelephoneType.CAR)) {
                    bookAddress.carPhone = telephone.getText();
                }
            }

            // An address can fill more than one group: ADR;WORK;PREF sets both the office and the
            // preferred fields. For each type the last matching address wins, and an address with
            // none of the three types is ignored.
            for (Address address : vcard.getAddresses()) {
                if (address.getTypes().contains(AddressType.WORK)) {
                    bookAddress.offStreet = address.getStreetAddress();
                    bookAddress.offCity = address.getLocality();
                    bookAddress.offState = address.getRegion();
                    bookAddress.offZip = address.getPostalCode();
                    bookAddress.offCountry = address.getCountry();
                    bookAddress.offPo = address.getPoBox();
                    bookAddress.offExt = address.getExtendedAddress();
                }

                if (address.getTypes().contains(AddressType.HOME)) {
                    bookAddress.homeStreet = address.getStreetAddress();
                    bookAddress.homeCity = address.getLocality();
                    bookAddress.homeState = address.getRegion();
                    bookAddress.homeZip = address.getPostalCode();
                    bookAddress.homeCountry = address.getCountry();
                    bookAddress.homePo = address.getPoBox();
                    bookAddress.homeExt = address.getExtendedAddress();
                }

                if (address.getTypes().contains(AddressType.PREF)) {
                    bookAddress.address = address.getStreetAddress();
                    bookAddress.locality = address.getLocality();
                    bookAddress.region = address.getRegion();
                    bookAddress.zip = address.getPostalCode();
                    bookAddress.country = address.getCountry();
                    bookAddress.po = address.getPoBox();
                    bookAddress.extAddress = address.getExtendedAddress();
                }
            }

            // Each email type writes its own field, so an address tagged WORK and INTERNET sets
            // both officeEmail and emailAddr. For each type the last match wins.
            for (Email email : vcard.getEmails()) {

                if (email.getTypes().contains(EmailType.WORK)) {
                    bookAddress.officeEmail = email.getValue();
                }
                if (email.getTypes().contains(EmailType.PREF)) {
                    bookAddress.email = email.getValue();
                }
                if (email.getTypes().contains(EmailType.HOME)) {
                    bookAddress.homeEmail = email.getValue();
                }
                if (email.getTypes().contains(EmailType.INTERNET)) {
                    bookAddress.emailAddr = email.getValue();
                }
            }
            
            for (Url url : vcard.getUrls()) {
                
                // URL types are ignored. The first three URLs go to webSite, officeWebSite and
                // homeWebSite in the order they appear, and any further ones are dropped.
                if (bookAddress.webSite == "") {
                    bookAddress.webSite = url.getValue();
                } else if (bookAddress.officeWebSite == "") {
                    bookAddress.officeWebSite = url.getValue();
                } else if (bookAddress.homeWebSite == "") {
                    bookAddress.homeWebSite = url.getValue();
                }
                
            }

            if (vcard.getBirthday() != null) {
                // A birthday read as a date has no text: it is written as the app writes dates.
                Date date = vcard.getBirthday().getDate();
                bookAddress.birthday = date != null ? DateTimeUtil.FORMATTER_START_DAY.format(date) : vcard.getBirthday().getText();
            }

            for (Note note : vcard.getNotes()) {

                // Takes the first note whose value is not the empty string and stops there, so any
                // later notes are lost.
                if (!"".equals(note.getValue())) {
                    bookAddress.description = note.getValue();
                    break;
                }
            }

            
            // Every photo becomes a Picture holding only the raw data bytes; no image type or
            // extension is copied.
            for (Photo photo : vcard.getPhotos()) {                
                Picture p = new Picture();
                p.details = photo.getData();
                bookAddress.GetPictures().add(p);
            }
            result.add(bookAddress);
            
        }
        return result;
    }

    /**
     * Export an addressbook entry to a vCard string.
     */
    public static String exportVcard(Addressbook book) {
        // Setting version 2.1 makes write() below produce a 2.1 card.
        VCard vcard = new VCard();
        vcard.setVersion(VCardVersion.V2_1);
        StructuredName sn = new StructuredName();
        sn.setFamily(book.lastName);
        sn.setGiven(book.firstName);
        sn.getAdditionalNames().add(book.middleName);
        sn.getPrefixes().add(book.honorPrefix);
        sn.getSuffixes().add(book.honorSuffix);
        vcard.setStructuredName(sn);
        // The formatted name is always first name, a space, then last name.
        vcard.setFormattedName(new FormattedName(book.firstName+" "+book.lastName));
        vcard.setOrganization(book.companyName);
        
        
        // The write order matters on re-import. WORK non-cell numbers are written as officePhone,
        // offPhone, officePhone2, then companyPhone, while importVcard fills officePhone,
        // officePhone2, offPhone from the numbers in the order they appear. So officePhone2 and
        // offPhone can swap places when both are set, and companyPhone is dropped.
        Telephone tel = new Telephone(book.officePhone);
        tel.getTypes().add(TelephoneType.WORK);
        vcard.addTelephoneNumber(tel);
        // Both mobilePhone and mobile are written with CELL alone. importVcard puts each such
        // number into mobile, and the later one wins, so mobile's value is the one that remains
        // when both are set.
        tel = new Telephone(book.mobilePhone);
        tel.getTypes().add(TelephoneType.CELL);
        vcard.addTelephoneNumber(tel);
        tel = new Telephone(book.phone);
        
        // With PREF as its only type, importVcard reads this number back into phone.
        tel.getTypes().add(TelephoneType.PREF);
        vcard.addTelephoneNumber(tel);
        tel = new Telephone(book.offPhone);
        tel.getTypes().add(TelephoneType.WORK);
        vcard.addTelephoneNumber(tel);
        tel = new Telephone(book.homePhone);
        tel.getTypes().add(TelephoneType.HOME);
        vcard.addTelephoneNumber(tel);
        tel = new Telephone(book.homePhone2);
        tel.getTypes().add(TelephoneType.HOME);
        vcard.addTelephoneNumber(tel);
        tel = new Telephone(book.officePhone2);
        tel.getTypes().add(TelephoneType.WORK);
        vcard.addTelephoneNumber(tel);
        tel = new Telephone(book.carPhone);
        tel.getTypes().add(TelephoneType.CAR);
        vcard.addTelephoneNumber(tel);
        // Radio, assistant and the internet numbers are written with no type, and importVcard
        // assigns an untyped number to no field.
        vcard.addTelephoneNumber(new Telephone(book.radioPhone));
        tel = new Telephone(book.companyPhone);
        tel.getTypes().add(TelephoneType.WORK);
        vcard.addTelephoneNumber(tel);
        vcard.addTelephoneNumber(new Telephone (book.assistantPhone));
        vcard.addTelephoneNumber(new Telephone(book.internetPhone));
        vcard.addTelephoneNumber(new Telephone(book.officeInternetPhone));
        vcard.addTelephoneNumber(new Telephone(book.homeInternetPhone));
        tel = new Telephone(book.mobile);
        tel.getTypes().add(TelephoneType.CELL);
        vcard.addTelephoneNumber(tel);
        tel = new Telephone(book.officeMobile);
        tel.getTypes().add(TelephoneType.CELL);
        tel.getTypes().add(TelephoneType.WORK);
        vcard.addTelephoneNumber(tel);
        tel = new Telephone(book.homeMobile);
        tel.getTypes().add(TelephoneType.CELL);
        tel.getTypes().add(TelephoneType.HOME);
        vcard.addTelephoneNumber(tel);

        tel = new Telephone(book.pager);
        tel.getTypes().add(TelephoneType.PAGER);
        vcard.addTelephoneNumber(tel);

        // fax and faxNo carry FAX without WORK or HOME, a combination importVcard stores in no
        // field.
        tel = new Telephone(book.fax);
        tel.getTypes().add(TelephoneType.FAX);
        vcard.addTelephoneNumber(tel);
        tel = new Telephone(book.faxNo);
        tel.getTypes().add(TelephoneType.FAX);
        vcard.addTelephoneNumber(tel);
        tel = new Telephone(book.officeFax);
        tel.getTypes().add(TelephoneType.FAX);
        tel.getTypes().add(TelephoneType.WORK);
        vcard.addTelephoneNumber(tel);
        tel = new Telephone(book.homeFax);
        tel.getTypes().add(TelephoneType.FAX);
        tel.getTypes().add(TelephoneType.HOME);
        vcard.addTelephoneNumber(tel);

        vcard.addTitle(book.title);
        // The office, home and preferred addresses are always written, even when all their parts
        // are empty, and are told apart only by their WORK, HOME or PREF type.
        Address adr = new Address();
        adr.setStreetAddress(book.offStreet);
        adr.setLocality(book.offCity);
        adr.setRegion(book.offState);
        adr.setPostalCode(book.offZip);
        adr.setCountry(book.offCountry);
        adr.setPoBox(book.offPo);
        adr.setExtendedAddress(book.offExt);
        adr.getTypes().add(AddressType.WORK);
        vcard.addAddress(adr);

        adr= new Address();
        adr.setStreetAddress(book.homeStreet);
        adr.setLocality(book.homeCity);
        adr.setRegion(book.homeState);
        adr.setPostalCode(book.homeZip);
        adr.setCountry(book.homeCountry);
        adr.setPoBox(book.homePo);
        adr.setExtendedAddress(book.homeExt);
        adr.getTypes().add(AddressType.HOME);
        vcard.addAddress(adr);
        adr= new Address();
        adr.setStreetAddress(book.address);
        adr.setLocality(book.locality);
        adr.setRegion(book.region);
        adr.setPostalCode(book.zip);
        adr.setCountry(book.country);
        adr.setPoBox(book.po);
        adr.setExtendedAddress(book.extAddress);
        adr.getTypes().add(AddressType.PREF);
        vcard.addAddress(adr);
        // A vCard 2.1 birthday is a date (a text one is written empty): the app's date is
        // written as one.
        if (!StringUtil.isNullOrEmpty(book.birthday)) {
            // The false flag marks the parsed value as a date with no time part.
            vcard.setBirthday(new Birthday(DateTimeUtil.FORMATTER_START_DAY.parseToCalendar(book.birthday), false));
        }

        // The note, title and emails are written unconditionally; the cleanup below removes only
        // empty numbers and URLs.
        vcard.addNote(book.description);
        //Emails
        vcard.addEmail(book.officeEmail ,EmailType.WORK);
        vcard.addEmail(book.email ,EmailType.PREF);
        vcard.addEmail(book.homeEmail ,EmailType.HOME);

        vcard.addEmail(book.emailAddr ,EmailType.INTERNET);

        //webAddresses
        vcard.addUrl(book.webSite);
        vcard.addUrl(book.officeWebSite);
        vcard.addUrl(book.homeWebSite);

        // Only the first picture is exported. Its image type comes from a case-insensitive match
        // on the extension: "jpg" or "JPEG" give JPEG, "png" gives PNG, and "gif" gives GIF.
        if (book.GetPictures().size() > 0) {
            ImageType imagetype = null;
            Picture pict = book.GetPictures().get(0);
            if(pict.getExtension().compareToIgnoreCase("JPG") == 0 || pict.getExtension().compareToIgnoreCase("JPEG") == 0)
                imagetype = ImageType.JPEG;
            else if(pict.getExtension().compareToIgnoreCase("PNG") == 0)
                imagetype = ImageType.PNG;
            else if(pict.getExtension().compareToIgnoreCase("GIF") == 0)
                imagetype = ImageType.GIF;            
            // For any other extension, imagetype stays null and the photo is written with no type.
            vcard.addPhoto(new Photo(pict.details, imagetype));
        }


        // Empty numbers and web addresses are left out: on import each one would take the place
        // of a field.
        for (Iterator<Telephone> it = vcard.getTelephoneNumbers().iterator(); it.hasNext();) {
            // The removal goes through the iterator so that entries can be dropped during the
            // loop; a number counts as empty when its text is null or empty.
            if (StringUtil.isNullOrEmpty(it.next().getText())) it.remove();
        }
        for (Iterator<Url> it = vcard.getUrls().iterator(); it.hasNext();) {
            if (StringUtil.isNullOrEmpty(it.next().getValue())) it.remove();
        }

        // Serializes the single card as vCard 2.1 text.
        return vcard.write();
    }
}
