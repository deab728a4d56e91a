/*
 * Holds schema constants for two SQLite tables of secure contacts, each in its own nested class.
 * The older table has one TEXT column per contact field. The v2 table keeps only a hash and two
 * BLOB columns. Each nested class builds its content URI, DROP statement and table-exists query
 * through BaseTable helpers from its TABLE_NAME. Each also gives a CREATE statement assembled from
 * its column constants and a VALID_FIELDS list that leaves out the key columns.
 */
package dk.melvania.dme.android.provider.table;

import android.net.Uri;
import android.provider.BaseColumns;

import dk.melvania.dme.android.core.data.provider.database.BaseTable;

public class DmeContact extends BaseTable {

	/**
	 * Flat layout: every contact attribute is a separate plain-text column, so adding a field
	 * means changing CREATE and VALID_FIELDS together.
	 */
	public static final class SecureContactOld implements BaseColumns {

		/**
		 * MIME type for a URI that returns several rows of this table.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dmemail.securecontacts";

		/**
		 * MIME type for a URI that returns a single row of this table.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.dmemail.securecontacts";

		/**
		 * Feeds CONTENT_URI, DROP, TABLE_EXIST and CREATE, so renaming it changes all four at
		 * once.
		 */
		public static final String TABLE_NAME = "securecontacts"; //$NON-NLS-1$

		/**
		 * Built from the same authority string as SecureContact.CONTENT_URI, so only the table
		 * name separates the two URIs.
		 */
		public static final Uri CONTENT_URI = BaseTable.generateUri("dk.melvania.dme.android.provider.SecureContactsProvider", TABLE_NAME);

		public static final String DROP = BaseTable.dropQuery(TABLE_NAME);

		public static final String TABLE_EXIST = BaseTable.tableExistsQuery(TABLE_NAME);

		/**
		 * Declared INTEGER in CREATE and left out of VALID_FIELDS, unlike the text columns.
		 */
		public static final String NATIVE_ID = "nativeid"; //$NON-NLS-1$

		/**
		 * The only column besides the ids that also appears in the v2 table.
		 */
		public static final String HASH = "hash"; //$NON-NLS-1$

		/**
		 * FIRST_NAME, MIDDLE_NAME and LAST_NAME are listed in VALID_FIELDS in the order first,
		 * last, middle, which differs from their order in CREATE.
		 */
		public static final String FIRST_NAME = "firstname"; //$NON-NLS-1$

		public static final String MIDDLE_NAME = "middlename"; //$NON-NLS-1$

		public static final String LAST_NAME = "lastname"; //$NON-NLS-1$

		public static final String HONOR_PREFIX = "honorprefix"; //$NON-NLS-1$

		public static final String HONOR_SUFFIX = "honorsuffix"; //$NON-NLS-1$

		/**
		 * Placed early in CREATE but last in VALID_FIELDS, so the two lists cannot be matched by
		 * position.
		 */
		public static final String DESCRIPTION = "description"; //$NON-NLS-1$

		public static final String BIRTHDAY = "birthday"; //$NON-NLS-1$

		public static final String NICKNAME = "nickname"; //$NON-NLS-1$

		public static final String PAGER = "pager"; //$NON-NLS-1$

		public static final String ANNIVERSARY = "anniversary"; //$NON-NLS-1$

		public static final String ASSISTANT = "assistant"; //$NON-NLS-1$

		public static final String MANAGER = "manager"; //$NON-NLS-1$

		public static final String SPOUSE = "spouse"; //$NON-NLS-1$

		public static final String CHILDREN = "children"; //$NON-NLS-1$

		/**
		 * The company group runs from COMPANY_NAME to ASSISTANT_PHONE and is kept together in both
		 * CREATE and VALID_FIELDS.
		 */
		public static final String COMPANY_NAME = "companyname"; //$NON-NLS-1$

		public static final String TITLE = "title"; //$NON-NLS-1$

		public static final String DEPARTMENT = "department"; //$NON-NLS-1$

		public static final String LOCATION = "location"; //$NON-NLS-1$

		public static final String COMPANY_PHONE = "companyphone"; //$NON-NLS-1$

		public static final String ASSISTANT_PHONE = "assistantphone"; //$NON-NLS-1$

		public static final String CUSTOMER_ID = "customerid"; //$NON-NLS-1$

		public static final String GOVT_ID = "govtid"; //$NON-NLS-1$

		public static final String ACCOUNT = "account"; //$NON-NLS-1$

		public static final String PUSHTOTALK = "pushtotalk"; //$NON-NLS-1$

		public static final String DTMF = "dtmf"; //$NON-NLS-1$

		public static final String SHAREVIEW = "shareview"; //$NON-NLS-1$

		public static final String SIP = "sip"; //$NON-NLS-1$

		public static final String CATEGORIES = "categories"; //$NON-NLS-1$

		public static final String FILE_AS = "fileas"; //$NON-NLS-1$

		public static final String CAR_PHONE = "carphone"; //$NON-NLS-1$

		public static final String RADIO_PHONE = "radiophone"; //$NON-NLS-1$

		/**
		 * IM, IM2 and IM3 are three separate columns, so the table holds at most three such values
		 * per contact.
		 */
		public static final String IM = "im"; //$NON-NLS-1$

		public static final String IM2 = "im2"; //$NON-NLS-1$

		public static final String IM3 = "im3"; //$NON-NLS-1$

		/**
		 * The unprefixed address group (ADDRESS to COUNTRY) sits alongside the OFF_ and HOME_
		 * groups below, giving three address blocks per row.
		 */
		public static final String ADDRESS = "address"; //$NON-NLS-1$

		public static final String EXT = "ext"; //$NON-NLS-1$

		public static final String PO = "po"; //$NON-NLS-1$

		public static final String ZIP = "zip"; //$NON-NLS-1$

		public static final String LOCALITY = "locality"; //$NON-NLS-1$

		public static final String REGION = "region"; //$NON-NLS-1$

		public static final String COUNTRY = "country"; //$NON-NLS-1$

		public static final String WEBSITE = "website"; //$NON-NLS-1$

		public static final String PHONE = "phone"; //$NON-NLS-1$

		public static final String MOBILE = "mobile"; //$NON-NLS-1$

		public static final String VIDEO = "video"; //$NON-NLS-1$

		public static final String INTERNET_PHONE = "internetphone"; //$NON-NLS-1$

		public static final String FAX_NO = "faxno"; //$NON-NLS-1$

		/**
		 * The constant name keeps the lower-case "l" in EMAIl_ADDR, and callers must use that
		 * exact spelling.
		 */
		public static final String EMAIl_ADDR = "emailaddr"; //$NON-NLS-1$

		/**
		 * The office group mixes OFF_ and OFFICE_ prefixes, so searches for office columns need
		 * both.
		 */
		public static final String OFF_STREET = "offstreet"; //$NON-NLS-1$

		public static final String OFF_EXT = "offext"; //$NON-NLS-1$

		public static final String OFF_PO = "offpo"; //$NON-NLS-1$

		public static final String OFF_ZIP = "offzip"; //$NON-NLS-1$

		public static final String OFF_CITY = "offcity"; //$NON-NLS-1$

		public static final String OFF_STATE = "offstate"; //$NON-NLS-1$

		public static final String OFF_COUNTRY = "offcountry"; //$NON-NLS-1$

		public static final String OFFICE_WEBSITE = "officewebsite"; //$NON-NLS-1$

		public static final String OFF_PHONE = "offphone"; //$NON-NLS-1$

		public static final String OFFICE_PHONE2 = "officephone2"; //$NON-NLS-1$

		public static final String OFFICE_MOBILE = "officemobile"; //$NON-NLS-1$

		public static final String OFFICE_VIDEO = "officevideo"; //$NON-NLS-1$

		public static final String OFFICE_INTERNET_PHONE = "officeinternetphone"; //$NON-NLS-1$

		public static final String OFFICE_FAX = "officefax"; //$NON-NLS-1$

		public static final String OFFICE_EMAIL = "officeemail"; //$NON-NLS-1$

		/**
		 * The home group mirrors the office group one for one, with HOME_PHONE2 matching
		 * OFFICE_PHONE2.
		 */
		public static final String HOME_STREET = "homestreet"; //$NON-NLS-1$

		public static final String HOME_EXT = "homeext"; //$NON-NLS-1$

		public static final String HOME_PO = "homepo"; //$NON-NLS-1$

		public static final String HOME_ZIP = "homezip"; //$NON-NLS-1$

		public static final String HOME_CITY = "homecity"; //$NON-NLS-1$

		public static final String HOME_STATE = "homestate"; //$NON-NLS-1$

		public static final String HOME_COUNTRY = "homecountry"; //$NON-NLS-1$

		public static final String HOME_WEBSITE = "homewebsite"; //$NON-NLS-1$

		public static final String HOME_PHONE = "homephone"; //$NON-NLS-1$

		public static final String HOME_PHONE2 = "homephone2"; //$NON-NLS-1$

		public static final String HOME_MOBILE = "homemobile"; //$NON-NLS-1$

		public static final String HOME_VIDEO = "homevideo"; //$NON-NLS-1$

		public static final String HOME_INTERNET_PHONE = "homeinternetphone"; //$NON-NLS-1$

		public static final String HOME_FAX = "homefax"; //$NON-NLS-1$

		public static final String HOME_EMAIL = "homeemail"; //$NON-NLS-1$

		/**
		 * _ID comes from BaseColumns and is an autoincrement primary key. NATIVE_ID is INTEGER and
		 * every other column is TEXT. The last column closes the statement with ");", so a new
		 * column added at the end must move that terminator.
		 */
		public static final String CREATE = "CREATE TABLE " + TABLE_NAME + " ( " + //$NON-NLS-1$ //$NON-NLS-2$
				_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + //$NON-NLS-1$
				NATIVE_ID + " INTEGER, " + //$NON-NLS-1$
				HASH + " TEXT, " + //$NON-NLS-1$
				FIRST_NAME + " TEXT, " + //$NON-NLS-1$
				MIDDLE_NAME + " TEXT, " + //$NON-NLS-1$
				LAST_NAME + " TEXT, " + //$NON-NLS-1$
				HONOR_PREFIX + " TEXT, " + //$NON-NLS-1$
				HONOR_SUFFIX + " TEXT, " + //$NON-NLS-1$
				DESCRIPTION + " TEXT, " + //$NON-NLS-1$
				BIRTHDAY + " TEXT, " + //$NON-NLS-1$
				NICKNAME + " TEXT, " + //$NON-NLS-1$
				PAGER + " TEXT, " + //$NON-NLS-1$
				ANNIVERSARY + " TEXT, " + //$NON-NLS-1$
				ASSISTANT + " TEXT, " + //$NON-NLS-1$
				MANAGER + " TEXT, " + //$NON-NLS-1$
				SPOUSE + " TEXT, " + //$NON-NLS-1$
				CHILDREN + " TEXT, " + //$NON-NLS-1$
				COMPANY_NAME + " TEXT, " + //$NON-NLS-1$
				TITLE + " TEXT, " + //$NON-NLS-1$
				DEPARTMENT + " TEXT, " + //$NON-NLS-1$
				LOCATION + " TEXT, " + //$NON-NLS-1$
				COMPANY_PHONE + " TEXT, " + //$NON-NLS-1$
				ASSISTANT_PHONE + " TEXT, " + //$NON-NLS-1$
				CUSTOMER_ID + " TEXT, " + //$NON-NLS-1$
				GOVT_ID + " TEXT, " + //$NON-NLS-1$
				ACCOUNT + " TEXT, " + //$NON-NLS-1$
				PUSHTOTALK + " TEXT, " + //$NON-NLS-1$
				DTMF + " TEXT, " + //$NON-NLS-1$
				SHAREVIEW + " TEXT, " + //$NON-NLS-1$
				SIP + " TEXT, " + //$NON-NLS-1$
				CATEGORIES + " TEXT, " + //$NON-NLS-1$
				FILE_AS + " TEXT, " + //$NON-NLS-1$
				CAR_PHONE + " TEXT, " + //$NON-NLS-1$
				RADIO_PHONE + " TEXT, " + //$NON-NLS-1$
				IM + " TEXT, " + //$NON-NLS-1$
				IM2 + " TEXT, " + //$NON-NLS-1$
				IM3 + " TEXT, " + //$NON-NLS-1$
				ADDRESS + " TEXT, " + //$NON-NLS-1$
				EXT + " TEXT, " + //$NON-NLS-1$
				PO + " TEXT, " + //$NON-NLS-1$
				ZIP + " TEXT, " + //$NON-NLS-1$
				LOCALITY + " TEXT, " + //$NON-NLS-1$
				REGION + " TEXT, " + //$NON-NLS-1$
				COUNTRY + " TEXT, " + //$NON-NLS-1$
				WEBSITE + " TEXT, " + //$NON-NLS-1$
				PHONE + " TEXT, " + //$NON-NLS-1$
				MOBILE + " TEXT, " + //$NON-NLS-1$
				VIDEO + " TEXT, " + //$NON-NLS-1$
				INTERNET_PHONE + " TEXT, " + //$NON-NLS-1$
				FAX_NO + " TEXT, " + //$NON-NLS-1$
				EMAIl_ADDR + " TEXT, " + //$NON-NLS-1$
				OFF_STREET + " TEXT, " + //$NON-NLS-1$
				OFF_EXT + " TEXT, " + //$NON-NLS-1$
				OFF_PO + " TEXT, " + //$NON-NLS-1$
				OFF_ZIP + " TEXT, " + //$NON-NLS-1$
				OFF_CITY + " TEXT, " + //$NON-NLS-1$
				OFF_STATE + " TEXT, " + //$NON-NLS-1$
				OFF_COUNTRY + " TEXT, " + //$NON-NLS-1$
				OFFICE_WEBSITE + " TEXT, " + //$NON-NLS-1$
				OFF_PHONE + " TEXT, " + //$NON-NLS-1$
				OFFICE_PHONE2 + " TEXT, " + //$NON-NLS-1$
				OFFICE_MOBILE + " TEXT, " + //$NON-NLS-1$
				OFFICE_VIDEO + " TEXT, " + //$NON-NLS-1$
				OFFICE_INTERNET_PHONE + " TEXT, " + //$NON-NLS-1$
				OFFICE_FAX + " TEXT, " + //$NON-NLS-1$
				OFFICE_EMAIL + " TEXT, " + //$NON-NLS-1$
				HOME_STREET + " TEXT, " + //$NON-NLS-1$
				HOME_EXT + " TEXT, " + //$NON-NLS-1$
				HOME_PO + " TEXT, " + //$NON-NLS-1$
				HOME_ZIP + " TEXT, " + //$NON-NLS-1$
				HOME_CITY + " TEXT, " + //$NON-NLS-1$
				HOME_STATE + " TEXT, " + //$NON-NLS-1$
				HOME_COUNTRY + " TEXT, " + //$NON-NLS-1$
				HOME_WEBSITE + " TEXT, " + //$NON-NLS-1$
				HOME_PHONE + " TEXT, " + //$NON-NLS-1$
				HOME_PHONE2 + " TEXT, " + //$NON-NLS-1$
				HOME_MOBILE + " TEXT, " + //$NON-NLS-1$
				HOME_VIDEO + " TEXT, " + //$NON-NLS-1$
				HOME_INTERNET_PHONE + " TEXT, " + //$NON-NLS-1$
				HOME_FAX + " TEXT, " + //$NON-NLS-1$
				HOME_EMAIL + " TEXT);"  //$NON-NLS-1$
		;

		/**
		 * Lists every column except _ID and NATIVE_ID, so those two are not among the fields named
		 * here. Each name appears once.
		 */
		public static final String[] VALID_FIELDS = new String[] { HASH, FIRST_NAME, LAST_NAME, MIDDLE_NAME, HONOR_PREFIX, HONOR_SUFFIX, BIRTHDAY, NICKNAME,
				PAGER, ANNIVERSARY, ASSISTANT, MANAGER, SPOUSE, CHILDREN, COMPANY_NAME, TITLE, DEPARTMENT, LOCATION, COMPANY_PHONE, ASSISTANT_PHONE, CUSTOMER_ID,
				GOVT_ID, ACCOUNT, PUSHTOTALK, DTMF, SHAREVIEW, SIP, CATEGORIES, FILE_AS, CAR_PHONE, RADIO_PHONE, IM, IM2, IM3,
				ADDRESS, EXT, PO, ZIP, LOCALITY, REGION, COUNTRY, WEBSITE,
				PHONE, MOBILE, VIDEO, INTERNET_PHONE, FAX_NO, EMAIl_ADDR, OFF_STREET, OFF_EXT, OFF_PO, OFF_ZIP, OFF_CITY, OFF_STATE,
				OFF_COUNTRY, OFFICE_WEBSITE, OFF_PHONE, OFFICE_PHONE2, OFFICE_MOBILE, OFFICE_VIDEO, OFFICE_INTERNET_PHONE, OFFICE_FAX, OFFICE_EMAIL, HOME_STREET,
				HOME_EXT, HOME_PO, HOME_ZIP, HOME_CITY, HOME_STATE, HOME_COUNTRY, HOME_WEBSITE, HOME_PHONE, HOME_PHONE2, HOME_MOBILE,
				HOME_VIDEO, HOME_INTERNET_PHONE, HOME_FAX, HOME_EMAIL, DESCRIPTION };

	}

	/**
	 * Compact v2 layout. The contact data sits in two BLOB columns rather than dozens of TEXT
	 * columns, under a table name that differs from the older one.
	 */
	public static final class SecureContact implements BaseColumns {

		/**
		 * The "_v2" suffix keeps these MIME types apart from those of SecureContactOld.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dmemail.securecontacts_v2";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.dmemail.securecontacts_v2";

		public static final String TABLE_NAME = "securecontacts_v2"; //$NON-NLS-1$

		/**
		 * Same authority as SecureContactOld.CONTENT_URI, with the v2 table name as the only
		 * difference.
		 */
		public static final Uri CONTENT_URI = BaseTable.generateUri("dk.melvania.dme.android.provider.SecureContactsProvider", TABLE_NAME);

		public static final String DROP = BaseTable.dropQuery(TABLE_NAME);

		public static final String TABLE_EXIST = BaseTable.tableExistsQuery(TABLE_NAME);

		/**
		 * Same column name and INTEGER type as in the older table.
		 */
		public static final String NATIVE_ID = "nativeid"; //$NON-NLS-1$

		public static final String HASH = "hash"; //$NON-NLS-1$

		/**
		 * HEADER and DETAILS are both declared BLOB, so they hold raw bytes rather than text.
		 */
		public static final String HEADER = "header"; //$NON-NLS-1$

		public static final String DETAILS = "details"; //$NON-NLS-1$

		/**
		 * Five columns in all: the autoincrement _ID, NATIVE_ID as INTEGER, HASH as TEXT, and
		 * HEADER and DETAILS as BLOB.
		 */
		public static final String CREATE = "CREATE TABLE " + TABLE_NAME + " ( " + //$NON-NLS-1$ //$NON-NLS-2$
				_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + //$NON-NLS-1$
				NATIVE_ID + " INTEGER, " + //$NON-NLS-1$
				HASH + " TEXT, " + //$NON-NLS-1$
				HEADER + " BLOB, " + //$NON-NLS-1$
				DETAILS + " BLOB);" //$NON-NLS-1$
		;

		/**
		 * Like the older list, it leaves out _ID and NATIVE_ID.
		 */
		public static final String[] VALID_FIELDS = new String[] { HASH, HEADER, DETAILS };

	}
}
