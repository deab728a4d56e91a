/*
 * Lists the contact data fields that are encrypted or decrypted, each paired with a lowercase key
 * string, and groups the phone, mobile, landline and email fields into EnumSets built as ordinal
 * ranges. The has* helpers take a set of fields and report whether any of them falls in a given
 * group. Because every group is an EnumSet.range, membership rests entirely on declaration order.
 * A constant inserted between two range ends joins that group, and moving an end constant changes
 * or breaks the group.
 */
package dk.melvania.dme.android.addressbook.data;

import java.util.EnumSet;

/**
 * Fields identifying the data fields on a Contact which are encrypted/decrypted.
 */
// CAUTION: Do not change the enum declaration order.
public enum AddressbookFieldType {
    NATIVE_ID("nativeid"),                                          // .nativeId
    HASH("hash"),                                                   // .hash

    FIRST_NAME("firstname"),                                        // .firstName
    MIDDLE_NAME("middlename"),                                      // .middleName
    LAST_NAME("lastname"),                                          // .lastName
    HONOR_PREFIX("honorprefix"),                                    // .honorPrefix
    HONOR_SUFFIX("honorsuffix"),                                    // .honorSuffix
    DESCRIPTION("description"),                                      // .description
    BIRTHDAY("birthday"),                                           // .birthday
    NICKNAME("nickname"),                                           // .nickname
    ANNIVERSARY("anniversary"),                                     // .anniversary
    ASSISTANT("assistant"),                                         // .assistant
    MANAGER("manager"),                                             // .manager
    SPOUSE("spouse"),                                               // .spouse
    CHILDREN("children"),                                           // .children

    COMPANY_NAME("companyname"),                                    // .companyName
    TITLE("title"),                                                 // .title
    DEPARTMENT("department"),                                       // .department
    LOCATION("location"),                                           // .location
    CUSTOMER_ID("customerid"),                                      // .customerId
    GOVT_ID("govtid"),                                              // .govtId
    ACCOUNT("account"),                                             // .account
    PUSHTOTALK("pushtotalk"),                                       // .pushtotalk
    DTMF("dtmf"),                                                   // .dtmf
    SHAREVIEW("shareview"),                                         // .sharview
    SIP("sip"),                                                     // .sip
    CATEGORIES("categories"),                                       // .categories

    FILE_AS("fileas"),                                              // .fileAs
    IM("im"),                                                       // .im
    IM2("im2"),                                                     // .im2
    IM3("im3"),                                                     // .im3

    ADDRESS("address"),                                             // .address
    EXT("ext"),                                                     // .ext
    PO("po"),                                                       // .po
    ZIP("zip"),                                                     // .zip
    LOCALITY("locality"),                                           // .locality
    REGION("region"),                                               // .region
    COUNTRY("country"),                                             // .country
    WEBSITE("website"),                                             // .website
    VIDEO("video"),                                                 // .video
    FAX_NO("faxno"),                                                // .faxNo

    OFF_STREET("offstreet"),                                        // .offStreet
    OFF_EXT("offext"),                                              // .offExt
    OFF_PO("offpo"),                                                // .offPo
    OFF_ZIP("offzip"),                                              // .offZip
    OFF_CITY("offcity"),                                            // .offCity
    OFF_STATE("offstate"),                                          // .offState
    OFF_COUNTRY("offcountry"),                                      // .offCountry
    OFFICE_WEBSITE("officewebsite"),                                // .officeWebsite
    /**
     * OFF_PHONE opens both the landline range and the full phone range, so any constant declared
     * from here through INTERNET_PHONE counts as a landline.
     */
    OFF_PHONE("offphone"),                                          // .offPhone

    PHONE("phone"),                                                 // .phone
    HOME_PHONE("homephone"),                                        // .homePhone
    HOME_PHONE2("homephone2"),                                      // .homePhone2
    OFFICE_PHONE2("officephone2"),                                  // .officePhone2
    CAR_PHONE("carphone"),                                          // .carPhone
    RADIO_PHONE("radiophone"),                                      // .radioPhone
    PAGER("pager"),                                                 // .pager
    COMPANY_PHONE("companyphone"),                                  // .companyPhone
    ASSISTANT_PHONE("assistantphone"),                              // .assistantPhone
    HOME_INTERNET_PHONE("homeinternetphone"),                       // .homeInternetPhone
    OFFICE_INTERNET_PHONE("officeinternetphone"),                   // .officeInternetPhone
    /**
     * INTERNET_PHONE closes the landline range, and MOBILE directly after it opens the mobile
     * range. The two groups touch with no gap and together make up GROUP_PHONE_NUMBERS.
     */
    INTERNET_PHONE("internetphone"),                                // .internetPhone

    MOBILE("mobile"),                                               // .mobile
    HOME_MOBILE("homemobile"),                                      // .homeMobile
    /**
     * OFFICE_MOBILE closes both the mobile range and the full phone range, and OFFICE_EMAIL below
     * starts the email range, so a constant inserted here must be placed on the side of the group
     * it belongs to.
     */
    OFFICE_MOBILE("officemobile"),                                  // .officeMobile

    /**
     * Start of the email range: the three constants through HOME_EMAIL form GROUP_EMAIL_ADDRESSES.
     */
    OFFICE_EMAIL("officeemail"),                                    // .officeEmail
    EMAIl_ADDR("emailaddr"),                                        // .emailAddr
    HOME_EMAIL("homeemail"),                                        // .homeEmail

    OFFICE_VIDEO("officevideo"),                                    // .officeVideo
    OFFICE_FAX("officefax"),                                        // .officeFax

    HOME_STREET("homestreet"),                                      // .homeStreet
    HOME_EXT("homeext"),                                            // .homeExt
    HOME_PO("homepo"),                                              // .homePo
    HOME_ZIP("homezip"),                                            // .homeZip
    HOME_CITY("homecity"),                                          // .homeCity
    HOME_STATE("homestate"),                                        // .homeState
    HOME_COUNTRY("homecountry"),                                    // .homeCountry
    HOME_WEBSITE("homewebsite"),                                    // .homeWebsite
    HOME_VIDEO("homevideo"),                                        // .homeVideo
    HOME_FAX("homefax"),                                            // .homeFax

    FURIGANA_YOMI_FIRST_NAME("yomifirstname"),                      // .furiganaYomiFirstName
    FURIGANA_YOMI_LAST_NAME("yomilastname"),                        // .furiganaYomiLastName
    FURIGANA_YOMI_COMPANY_NAME("yomicompanyname"),                  // .furiganaYomiCompanyName

    PICTURE_ID("pictureid"),                                        // .pictureId
    ;

    /**
     * Lowercase key set once per constant by the constructor, e.g. "firstname" for FIRST_NAME.
     */
    protected String field;

    AddressbookFieldType(String field) {
        this.field = field;
    }

    /**
     * All 16 phone constants from OFF_PHONE through OFFICE_MOBILE, which are the 13 landlines plus
     * the 3 mobiles, so this set equals the union of the landline and mobile groups.
     */
    public static final EnumSet<AddressbookFieldType> GROUP_PHONE_NUMBERS = EnumSet.range(OFF_PHONE, OFFICE_MOBILE);
    /**
     * Three constants: MOBILE, HOME_MOBILE and OFFICE_MOBILE.
     */
    public static final EnumSet<AddressbookFieldType> GROUP_MOBILE_NUMBERS = EnumSet.range(MOBILE, OFFICE_MOBILE);
    /**
     * Assigned in the static block at the end of the enum rather than inline. Static initializers
     * run in textual order after the constants are built, so the set is filled before any has*
     * call can run once the class has loaded.
     */
    public static final EnumSet<AddressbookFieldType> GROUP_LANDLINE_NUMBERS;
    

    /**
     * Three constants: OFFICE_EMAIL, EMAIl_ADDR and HOME_EMAIL.
     */
    public static final EnumSet<AddressbookFieldType> GROUP_EMAIL_ADDRESSES = EnumSet.range(OFFICE_EMAIL, HOME_EMAIL);
    
    /**
     * Returns true at the first field found in the mobile group. An empty set gives false, and a
     * null set throws NullPointerException from the loop. For example, {FIRST_NAME, HOME_MOBILE}
     * gives true and {PHONE} gives false.
     */
    public static boolean hasMobile(EnumSet<AddressbookFieldType> fields) {
        for (AddressbookFieldType field : fields) {
            if (GROUP_MOBILE_NUMBERS.contains(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the same scan against the full phone group, so it is true whenever hasMobile or
     * hasLandline is true. For example, {PAGER} gives true here and in hasLandline, but false in
     * hasMobile.
     */
    public static boolean hasPhone(EnumSet<AddressbookFieldType> fields) {
        for (AddressbookFieldType field : fields) {
            if (GROUP_PHONE_NUMBERS.contains(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans against the 13 landline constants only, so mobiles do not count: {MOBILE} gives false
     * here even though hasPhone gives true.
     */
    public static boolean hasLandline(EnumSet<AddressbookFieldType> fields) {
        for (AddressbookFieldType field : fields) {
            if (GROUP_LANDLINE_NUMBERS.contains(field)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Runs the same scan over the three email constants, so a field outside that range, such as
     * IM, does not count.
     */
    public static boolean hasEmail(EnumSet<AddressbookFieldType> fields) {
        for (AddressbookFieldType field : fields) {
            if (GROUP_EMAIL_ADDRESSES.contains(field)) {
                return true;
            }
        }
        return false;
    }

    static {
        // The range OFF_PHONE..INTERNET_PHONE covers the 13 landline constants and stops just
        // before MOBILE.
        GROUP_LANDLINE_NUMBERS = EnumSet.range(AddressbookFieldType.OFF_PHONE, AddressbookFieldType.INTERNET_PHONE);
    }


}
