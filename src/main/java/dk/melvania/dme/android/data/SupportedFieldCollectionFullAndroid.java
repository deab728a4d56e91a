/*
 * Builds the Android client's capability description by switching on seven data areas inherited
 * from SupportedFieldCollection and marking which fields each area's create, update and delete
 * lists carry. All instance work happens in the constructor. It sets the enabled flags, then calls
 * one private setter per area, and each of those calls per-operation setters. Each per-operation
 * setter casts an inherited list object to that area's CreateUpdateDeleteList type and sets
 * boolean members to true. No setter ever writes false, so these calls can run in any order, and
 * any field not named here keeps the value the superclass gave it. Separate static helpers test
 * the current device's model string for fixed substrings and share no state with the field lists.
 */
package dk.melvania.dme.android.data;

import dk.melvania.dme.G;
import dk.melvania.dme.supportedfields.SupportedFieldAddressBook;
import dk.melvania.dme.supportedfields.SupportedFieldAddressbookSearch;
import dk.melvania.dme.supportedfields.SupportedFieldCalendar;
import dk.melvania.dme.supportedfields.SupportedFieldCollection;
import dk.melvania.dme.supportedfields.SupportedFieldEmail;
import dk.melvania.dme.supportedfields.SupportedFieldEmailFolder;
import dk.melvania.dme.supportedfields.SupportedFieldTodos;

/**
 * The class adds no fields of its own. Its whole state is the inherited area objects as they stand
 * after the constructor's writes, and nothing here resets them, so a different configuration needs
 * a new instance or changes to these setters.
 */
public class SupportedFieldCollectionFullAndroid extends SupportedFieldCollection {

	/**
	 * The implicit superclass constructor runs first, so email, calendar and the other area
	 * objects, and their create, update and delete lists, must already exist here. A null list
	 * makes the first cast-and-assign on it throw NullPointerException and aborts construction.
	 */
	public SupportedFieldCollectionFullAndroid() {
		//Set the applications capabilities
		email.enabled = true;
		// emailFolder is enabled even though only its update list is filled further down. Enabling
		// an area and marking its fields are independent steps, and no setter reads an enabled
		// flag.
		emailFolder.enabled = true;
		// addressBookSearch gets only a create list below; nothing in this class writes its update
		// or delete lists.
		addressBookSearch.enabled = true;
		// The order of flag and setter calls has no effect. For example, addressBook is enabled
		// before setAddressbookFields runs, but the result would be the same the other way round.
		addressBook.enabled = true;
		calendar.enabled = true;
		// Six flags are set before the field setters and journal's after them. This split does not
		// change the outcome, because every statement here only assigns true and none reads a flag
		// back.
		todos.enabled = true;
		
		// Address book: 82 fields on create, 81 on update (the same names without hash), and id
		// alone on delete.
		setAddressbookFields(); //.create/.update/.delete
		// The search area reuses the contact field names but fills only its create list. That list
		// has 78 fields: no hash and none of the three furiganaYomi names.
		setAddressbookSearchFields();
		// Email runs two create setters and two update setters, which add disjoint fields to the
		// same two list objects. Together they give create 40 marked fields and update 6, and
		// email.delete is never written.
		setEmailFields(); //.create/.update
		// Folders get nine update fields and nothing on create or delete.
		setEmailFolderFields();
		// Calendar is the only area whose delete list marks more than id: it also marks response
		// and comment.
		setCalendarFields(); //.create/.update/.delete
		setToDoFields();  //.create/.update/.delete
		
		// journal is enabled, but no journal field is marked anywhere in this class, so its lists
		// keep the superclass values. Moving this line above the setters would give the same
		// result.
		journal.enabled = true;
	}
	
	//The following methods specify the exact fields to be retrieved
	private void setCalendarFields() {
		
		// Create and update share 23 calendar fields. Create adds the four rpt_ fields, for 27 in
		// all. Update instead adds response, comment and delegee, for 26 in all. A field added to
		// one of the two methods is therefore not picked up by the other.
		setCreateCalendarFields();
		// The three setters write different objects (calendar.create, calendar.update and
		// calendar.delete) and only assign true, so swapping their calls changes nothing.
		setUpdateCalendarFields();
		// Delete marks id, response and comment; every other delete field stays as the superclass
		// left it.
		setDeleteCalendarFields();
	}

	//Supported delete fields
	private void setDeleteCalendarFields() {
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.delete).id = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.delete).response = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.delete).comment = true;
	}
	
	// Supported update fields
	private void setUpdateCalendarFields() {
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).id = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).hash = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).subject = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).description = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).startdatetime = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).enddatetime = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).alarmdatetime = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).type = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).publicflag = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).location = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).attachment_id = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).attachment_size = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).attachment_name = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).chair = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).ischair = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).resources = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).rooms = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).requiredparticipants = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).optionalparticipants = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).fyiparticipants = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).actions = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).sender = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).timezone = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).response = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).comment = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.update).delegee = true;
	}

	//Supported create fields
	private void setCreateCalendarFields() {
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).id = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).hash = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).subject = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).description = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).startdatetime = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).enddatetime = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).alarmdatetime = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).type = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).publicflag = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).location = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).attachment_id = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).attachment_size = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).attachment_name = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).chair = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).ischair = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).resources = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).rooms = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).requiredparticipants = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).optionalparticipants = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).fyiparticipants = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).actions = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).sender = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).timezone = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).rpt_enddate = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).rpt_interval = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).rpt_occur = true;
		((SupportedFieldCalendar.CreateUpdateDeleteList)calendar.create).rpt_exceptions = true;
	}

	/**
	 * Fans out to three setters, each filling one of addressBook's operation lists. Their order is
	 * free because they touch different objects.
	 */
	private void setAddressbookFields() {
		// Create is the widest contact list, at 82 fields, and the only address book list that
		// marks hash.
		setCreateAddressbookFields();
		// Update marks the same names as create except hash, giving 81.
		setUpdateAddressbookFields();
		setDeleteAddressbookFields();
	}

	/**
	 * Only the create list of the search area is filled. The wrapper exists so the constructor can
	 * treat every area the same way, one call per area.
	 */
	private void setAddressbookSearchFields() {
		setCreateAddressbookSearchFields();
	}

	/**
	 * Email fields are split into a base set and a set whose method names end in 36. Both create
	 * setters write email.create and both update setters write email.update, adding to the same
	 * objects.
	 */
	private void setEmailFields() {
		// 34 base create fields, from id and hash through folder_id.
		setCreateEmailFields();
		// The base update set is just id, read_mark and folder_id.
		setUpdateEmailFields();
		// Adds six more create fields on top of the 34. Because every assignment is true, running
		// this before setCreateEmailFields would produce the same 40-field list.
		setCreateEmail36Fields();
		// Adds followUp, forwarded and repliedTo to update, for six update fields in all. The
		// other three fields this group adds on create (referenceEmailSyncId, responseType and
		// receivedDate) are not marked for update.
		setUpdateEmail36Fields();
	}
	
	/**
	 * Only emailFolder.update is written. The folder create and delete lists stay as the
	 * superclass built them, so changing them means adding setters here and calling them from this
	 * wrapper.
	 */
	private void setEmailFolderFields() {
		setUpdateEmailFolderFields();
	}
	
	/**
	 * Marks nine folder fields: id, parent_id, name, is_pseudo, and five more from folder_daysback
	 * to use_default_settings. Each cast throws ClassCastException if emailFolder.update holds an
	 * object of another class.
	 */
	private void setUpdateEmailFolderFields() {
		((SupportedFieldEmailFolder.CreateUpdateDeleteList)emailFolder.update).id = true;
		((SupportedFieldEmailFolder.CreateUpdateDeleteList)emailFolder.update).parent_id = true;
		((SupportedFieldEmailFolder.CreateUpdateDeleteList)emailFolder.update).name = true;
		((SupportedFieldEmailFolder.CreateUpdateDeleteList)emailFolder.update).is_pseudo = true;
		((SupportedFieldEmailFolder.CreateUpdateDeleteList)emailFolder.update).folder_daysback = true;
		((SupportedFieldEmailFolder.CreateUpdateDeleteList)emailFolder.update).included_in_sync = true;
		((SupportedFieldEmailFolder.CreateUpdateDeleteList)emailFolder.update).included_in_mail_scan = true;
		((SupportedFieldEmailFolder.CreateUpdateDeleteList)emailFolder.update).headers_only = true;
		((SupportedFieldEmailFolder.CreateUpdateDeleteList)emailFolder.update).use_default_settings = true;
	}

	/**
	 * Each line casts email.create again instead of keeping it in a local variable. The cast
	 * checks the runtime type, so a list of the wrong class fails on the first assignment, before
	 * this method marks anything.
	 */
	private void setCreateEmailFields() {
		
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).id = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).hash = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).recipients = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).cc = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).bcc = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).sender = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).subject = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).body = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).htmlBody = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).location = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).startdatetime = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).enddatetime = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).rooms = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).resources = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).alarmdatetime = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).publicflag = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).response = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).ismeetingrequest = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).timezone = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).actions = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).delegee = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).attachment_name = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).attachment_id = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).attachment_size = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).sentDate = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).read_mark = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).sentBy = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).importance = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).encrypted = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).signed = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).compressed = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).verified = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).unverifiedSignerIds = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).folder_id = true;
	}
	
	/**
	 * Writes into the same email.create object as setCreateEmailFields, taking it from 34 to 40
	 * marked fields. The two methods share no field names, so neither overwrites or duplicates the
	 * other's marks.
	 */
	private void setCreateEmail36Fields() {
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).forwarded = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).followUp = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).repliedTo = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).referenceEmailSyncId = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).responseType = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.create).receivedDate = true;
	}
	
	/**
	 * Only three fields are marked for email update. Every other email field on an update list
	 * remains at its superclass value unless setUpdateEmail36Fields marks it.
	 */
	private void setUpdateEmailFields() {
		((SupportedFieldEmail.CreateUpdateDeleteList)email.update).id = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.update).read_mark = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.update).folder_id = true;
	}
	
	/**
	 * Extends email.update with three fields that setCreateEmail36Fields also marks on create.
	 * After both update setters run, update holds 3 + 3 = 6 marked fields.
	 */
	private void setUpdateEmail36Fields() {
		((SupportedFieldEmail.CreateUpdateDeleteList)email.update).followUp = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.update).forwarded = true;
		((SupportedFieldEmail.CreateUpdateDeleteList)email.update).repliedTo = true;
	}

	/**
	 * Marks 78 fields. These are the address book create set minus hash and minus
	 * furiganaYomiFirstName, furiganaYomiLastName and furiganaYomiCompanyName. A new contact field
	 * added to setCreateAddressbookFields does not appear here; each list has to be edited by
	 * hand.
	 */
	private void setCreateAddressbookSearchFields() {
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).id = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).officeMobile = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).offPhone = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).homePhone = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).homeFax = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).officeFax = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).pager = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).phone = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).homeEmail = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).officeEmail = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).emailAddr = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).firstName = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).lastName = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).middleName = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).honorPrefix = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).honorSuffix = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).birthday = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).nickName = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).anniversary = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).assistant = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).manager = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).spouse = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).children = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).department = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).location = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).companyPhone = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).assistantPhone = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).customerId = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).govtId = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).account = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).pushToTalk = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).dtmf = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).shareView = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).sip = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).categories = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).fileas = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).carPhone = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).radioPhone = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).im = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).im2 = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).im3 = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).address = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).ext = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).po = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).zip = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).locality = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).region = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).country = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).webSite = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).mobile = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).video = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).faxNo = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).officeWebSite = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).officePhone2 = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).officeVideo = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).officeInternetPhone = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).homeExt = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).homeWebSite = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).homePhone2 = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).homeMobile = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).homeVideo = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).homeInternetPhone = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).homeStreet = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).homeZip = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).homeCity = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).homeState = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).homeCountry = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).homePo = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).offStreet = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).offZip = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).offCity = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).offState = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).offCountry = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).offPo = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).companyName = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).title = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).description = true;
		((SupportedFieldAddressbookSearch.CreateUpdateDeleteList)addressBookSearch.create).pictureId = true;
	}

	/**
	 * Marks 82 fields on addressBook.create. Each assignment writes its own boolean, so the order
	 * of the lines has no effect, and listing a name twice would be harmless.
	 */
	private void setCreateAddressbookFields() {
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).id = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).hash = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).officeMobile = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).offPhone = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).homePhone = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).homeFax = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).officeFax = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).pager = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).phone = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).homeEmail = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).officeEmail = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).emailAddr = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).firstName = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).lastName = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).furiganaYomiFirstName = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).furiganaYomiLastName = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).middleName = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).honorPrefix = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).honorSuffix = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).birthday = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).nickName = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).anniversary = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).assistant = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).manager = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).spouse = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).children = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).department = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).location = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).companyPhone = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).assistantPhone = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).customerId = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).govtId = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).account = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).pushToTalk = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).dtmf = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).shareView = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).sip = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).categories = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).fileas = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).carPhone = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).radioPhone = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).im = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).im2 = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).im3 = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).address = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).ext = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).po = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).zip = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).locality = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).region = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).country = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).webSite = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).mobile = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).video = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).faxNo = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).officeWebSite = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).officePhone2 = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).officeVideo = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).officeInternetPhone = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).homeExt = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).homeWebSite = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).homePhone2 = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).homeMobile = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).homeVideo = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).homeInternetPhone = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).homeStreet = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).homeZip = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).homeCity = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).homeState = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).homeCountry = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).homePo = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).offStreet = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).offZip = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).offCity = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).offState = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).offCountry = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).offPo = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).companyName = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).furiganaYomiCompanyName = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).title = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).description = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.create).pictureId = true;
	}

	/**
	 * Carries the same 81 names as setCreateAddressbookFields, leaving out only hash. When a field
	 * is added to the create list, this list has to be edited separately for update to mark it
	 * too.
	 */
	private void setUpdateAddressbookFields() {
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).id = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).officeMobile = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).offPhone = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).homePhone = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).homeFax = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).officeFax = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).pager = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).phone = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).homeEmail = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).officeEmail = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).emailAddr = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).firstName = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).lastName = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).furiganaYomiFirstName = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).furiganaYomiLastName = true;		
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).middleName = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).honorPrefix = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).honorSuffix = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).birthday = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).nickName = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).anniversary = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).assistant = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).manager = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).spouse = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).children = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).department = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).location = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).companyPhone = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).assistantPhone = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).customerId = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).govtId = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).account = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).pushToTalk = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).dtmf = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).shareView = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).sip = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).categories = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).fileas = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).carPhone = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).radioPhone = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).im = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).im2 = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).im3 = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).address = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).ext = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).po = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).zip = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).locality = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).region = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).country = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).webSite = true;		
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).mobile = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).video = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).faxNo = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).officeWebSite = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).officePhone2 = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).officeVideo = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).officeInternetPhone = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).homeExt = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).homeWebSite = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).homePhone2 = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).homeMobile = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).homeVideo = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).homeInternetPhone = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).homeStreet = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).homeZip = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).homeCity = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).homeState = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).homeCountry = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).homePo = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).offStreet = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).offZip = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).offCity = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).offState = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).offCountry = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).offPo = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).companyName = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).furiganaYomiCompanyName = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).title = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).description = true;
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.update).pictureId = true;
	}

	/**
	 * One field, id, marked on addressBook.delete.
	 */
	private void setDeleteAddressbookFields() {
		((SupportedFieldAddressBook.CreateUpdateDeleteList)addressBook.delete).id = true;
	}
	
	private void setToDoFields() {
		// Create marks duedatetime, priority and status, which no calendar list marks, alongside
		// fields such as subject and alarmdatetime that calendar also uses.
		setCreateToDoFields();
		setUpdateToDoFields();
		// Delete marks only id, the same as the address book delete list.
		setDeleteToDoFields();
	}
	
	/**
	 * Nine create fields. Unlike the calendar and address book create lists, there is no hash
	 * entry.
	 */
	private void setCreateToDoFields() {
		((SupportedFieldTodos.CreateUpdateDeleteList)todos.create).id = true;
		((SupportedFieldTodos.CreateUpdateDeleteList)todos.create).subject = true;
		((SupportedFieldTodos.CreateUpdateDeleteList)todos.create).startdatetime = true;
		((SupportedFieldTodos.CreateUpdateDeleteList)todos.create).duedatetime = true;
		((SupportedFieldTodos.CreateUpdateDeleteList)todos.create).priority = true;
		((SupportedFieldTodos.CreateUpdateDeleteList)todos.create).status = true;
		((SupportedFieldTodos.CreateUpdateDeleteList)todos.create).alarmdatetime = true;
		((SupportedFieldTodos.CreateUpdateDeleteList)todos.create).publicflag = true;
		((SupportedFieldTodos.CreateUpdateDeleteList)todos.create).description = true;
	}
	
	private void setUpdateToDoFields() {
		((SupportedFieldTodos.CreateUpdateDeleteList)todos.update).id = true;
		((SupportedFieldTodos.CreateUpdateDeleteList)todos.update).subject = true;
		((SupportedFieldTodos.CreateUpdateDeleteList)todos.update).startdatetime = true;
		((SupportedFieldTodos.CreateUpdateDeleteList)todos.update).duedatetime = true;
		((SupportedFieldTodos.CreateUpdateDeleteList)todos.update).priority = true;
		((SupportedFieldTodos.CreateUpdateDeleteList)todos.update).status = true;
		((SupportedFieldTodos.CreateUpdateDeleteList)todos.update).alarmdatetime = true;
		((SupportedFieldTodos.CreateUpdateDeleteList)todos.update).publicflag = true;
		((SupportedFieldTodos.CreateUpdateDeleteList)todos.update).description = true;
	}
	
	private void setDeleteToDoFields() {
		((SupportedFieldTodos.CreateUpdateDeleteList)todos.delete).id = true;
	}

    /**
     * Reads the device model through G.instance on every call, without caching, and returns true
     * if the model contains any of four fixed substrings. String.contains is case-sensitive and
     * matches anywhere in the string. So a model with extra text after one of the names still
     * counts, while the same name in different letter case does not.
     */
    public static boolean isHTCSense2x() { 
    	// G.instance must be set, and getDevice() must return a device whose model is non-null.
    	// Otherwise this line or the contains calls throw NullPointerException.
    	String modelName = G.instance.getDevice().model;
    	// The || chain stops at the first substring that matches, so once one test succeeds the
    	// later ones are skipped.
    	return (modelName.contains("HTC Desire") || modelName.contains("HTC Legend") || modelName.contains("HTC Vision") || modelName.contains("HTC Wildfire"));
    }
    
    /**
     * A single-substring model check. Like the other helpers it is static and shares nothing with
     * the lists the constructor builds, so it can be called without an instance.
     */
    public static boolean isSamsungGalaxyS() {
    	String modelName = G.instance.getDevice().model;
    	// contains rather than equals: a model string that merely includes this code, for example
    	// the code followed by a letter suffix, is also treated as a match.
    	return (modelName.contains("GT-I9000"));
    }
    
    /**
     * Same pattern as the helper above with a different code. Neither code contains the other, so
     * a model holding only one of them makes only its own helper return true.
     */
    public static boolean isSamsungGalaxyTab() {
    	String modelName = G.instance.getDevice().model;
    	return (modelName.contains("GT-P1000"));
    }
    
    /**
     * This helper and the next two test three different codes. Each is an independent contains
     * check, so the helpers are not mutually exclusive by construction. Code that needs a single
     * answer has to fix the order in which it asks them.
     */
    public static boolean isX10MiniPro() {
    	String modelName = G.instance.getDevice().model;
    	return (modelName.contains("U20i"));
    }
    
    /**
     * Returns false for any model string that lacks this exact code, regardless of how close the
     * rest of the model name is.
     */
    public static boolean isX10Mini() {
    	String modelName = G.instance.getDevice().model;
    	return (modelName.contains("E10i"));
    }    
    
    /**
     * The code tested here does not overlap either of the codes in the two helpers above, so a
     * model matching one of those does not match this one by substring overlap.
     */
    public static boolean isX10() {
    	String modelName = G.instance.getDevice().model;
    	return (modelName.contains("X10i"));
    }    
    
    /**
     * The tested name contains a space, so a model string reporting it without the space, or with
     * a different separator, does not match.
     */
    public static boolean isNexusOne() {
    	String modelName = G.instance.getDevice().model;
    	return (modelName.contains("Nexus One"));
    }

    /**
     * Last of the model helpers. Each one re-reads the model through G.instance, so code that
     * tests several helpers in a row performs one lookup per helper.
     */
    public static boolean isLGOptimus1() {
    	String modelName = G.instance.getDevice().model;
    	return (modelName.contains("LG-P500"));
    }

}
