/*
 * Holds one contact as a flat set of public string fields and moves it between those fields and
 * the server's key names. toServerXmlCreate writes the id tag and then one tag for each non-empty
 * field. readServerResponse maps each incoming key back to its field and passes id, pictureid
 * (renamed attachment_id) and unknown keys on to the superclass. getDisplayName,
 * getFirstAndLastName and getPrimaryEmail each pick the first non-empty field from a fixed
 * fallback order, with name order taken from the global contact sort setting. Static helpers build
 * an instance from a database cursor through ContactSerializer, report which phone and email
 * fields are filled, and pull first and last names out of raw address strings.
 */
package dk.melvania.dme.addressbook;

import android.database.Cursor;
import android.util.Log;

import dk.melvania.dme.G;
import dk.melvania.dme.android.addressbook.data.AddressbookFieldType;
import dk.melvania.dme.android.addressbook.data.ContactSerializer;
import dk.melvania.dme.data.DmeItemWithPicture;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dme.util.XmlUtil;

import java.util.EnumSet;

public class Addressbook extends DmeItemWithPicture {
	private static final long serialVersionUID = -3973172892005536112L;
	/**
	 * Zero by default; neither toServerXmlCreate nor readServerResponse reads or writes it.
	 */
	public long nativeId = 0;
    
    /**
     * Every string field starts as an empty string rather than null, so the isNullOrEmpty checks
     * below treat an unset field and an empty server value the same way.
     */
    public String firstName = "";
    public String lastName = "";
    public String companyName = "";
    public String defaultPhoneTag = "";
    public String officePhone = "";
    public String mobilePhone = "";
    public String phone = "";
    public String offPhone = "";
    public String homePhone = "";
    public String homePhone2 = "";
    public String officePhone2 = "";
    public String carPhone = "";
    public String radioPhone = "";
    public String companyPhone = "";
    public String assistantPhone = "";
    public String internetPhone = "";
    public String officeInternetPhone = "";
    public String homeInternetPhone = "";
    public String mobile = "";
    public String officeMobile = "";
    public String homeMobile = "";
    public String pager = "";
    public String fax = "";
    public String faxNo = "";
    public String officeFax = "";
    public String homeFax = "";
    public String title = "";    
    public String address = "";
    public String zip = "";    
    public String extAddress = "";
    public String country = "";
    public String locality = "";
    public String region = "";
    public String po = "";
    public String ext = "";       
    public String homeZip = "";
    public String homeCity = "";
    public String homeState = "";
    public String homeCountry = "";
    public String homePo = "";
    public String homeExt = "";
    public String offStreet = "";
    public String offZip = "";
    public String offCity = "";
    public String offState = "";
    public String offCountry = "";
    public String offPo = "";
    public String offExt = "";
    
    public String homeStreet = "";
    
    public String birthday = "";
    public String honorPrefix = "";
    public String honorSuffix = "";
    public String middleName = "";
    public String description = "";    
    
    public String email = "";
    public String emailAddr = "";
    public String officeEmail = "";    
    public String homeEmail = "";
    public String nickName = "";
    public String location = "";
    public String fileas = "";
    public String assistant = "";
    public String manager = "";
    public String im = "";
    public String im2 = "";
    public String im3 = "";
    public String video = "";
    public String officeVideo = "";
    public String homeVideo = "";        
    public String webSite = "";        
    public String officeWebSite = "";
    public String homeWebSite = "";    
    public String spouse = "";
    public String children = "";
    public String anniversary = "";
    public String customerId = "";
    public String govtId = "";
    public String account = "";
    public String pushToTalk = "";
    public String dtmf = "";
    public String shareView = "";
    public String sip = "";    
    
    public String categories = "";
    public String department = "";
    public String furiganaYomiFirstName = "";
    public String furiganaYomiLastName = "";
    public String furiganaYomiCompanyName = "";
    
    /**
     * Sent out under the pictureid tag and read back from the same key, where the value is also
     * handed to the superclass as attachment_id.
     */
    public String tag_picture_id="";
    /**
     * Neither thumbnail nor fullgra is touched by the XML writer or the response reader here.
     */
    public String thumbnail="";
    public String fullgra = "";
    /**
     * Set from the server's id key, and the superclass receives that key as well; the outgoing id
     * tag comes from addIdTag, not from this field.
     */
    public String id = "";
    
    public Addressbook() {
    	super();
    	// Marks the item as an address-book entry through the inherited parentType field.
    	parentType = TYPE_ADDRESSBOOK;
    }
    
    /**
     * Appends to the caller's buffer without clearing it, and addIdTag runs first so the id tag
     * leads. An all-empty contact therefore yields only the id tag. Each tag name is the same
     * string readServerResponse matches, so renaming one means changing both places.
     */
    @Override
    public void toServerXmlCreate(StringBuffer xml) { 
	    addIdTag(xml);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "defaultphonetag", defaultPhoneTag);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "firstname", firstName);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "lastname", lastName);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "companyname", companyName);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "yomifirstname", furiganaYomiFirstName);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "yomilastname", furiganaYomiLastName);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "yomicompanyname", furiganaYomiCompanyName);
	    
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "officephone", officePhone);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "mobilephone", mobilePhone);
	    
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "email", email);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "title", title);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "fax", fax);
	    
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "address", address);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "zip", zip);    
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "extaddress", extAddress);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "country", country);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "locality", locality);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "region", region);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "homestreet", homeStreet);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "po", po);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "ext", ext);      
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "homezip", homeZip);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "homecity", homeCity);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "homestate", homeState);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "homecountry", homeCountry);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "homepo", homePo);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "homeext", homeExt);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "offstreet", offStreet);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "offzip", offZip);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "offcity", offCity);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "offstate", offState);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "offcountry", offCountry);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "offpo", offPo);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "offext", offExt);
	    
	    // Birthday and anniversary go through appendXmlTag with the false flag, so the emptiness
	    // test is done here explicitly; an empty value is omitted just like the other fields.
	    if (!StringUtil.isNullOrEmpty(birthday)) {
	    	XmlUtil.appendXmlTag(xml, "birthday", birthday, false);
	    }
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "honorprefix", honorPrefix);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "honorsuffix", honorSuffix);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "middlename", middleName);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "description", description);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "phone", phone);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "offphone", offPhone);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "homephone", homePhone);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "faxno", faxNo);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "officefax", officeFax);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "homefax", homeFax);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "mobile", mobile);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "officemobile", officeMobile);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "homemobile", homeMobile);
	
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "emailaddr", emailAddr);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "officeemail", officeEmail);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "homeemail", homeEmail);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "nickname", nickName);
	
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "location", location);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "fileas", fileas);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "assistant", assistant);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "manager", manager);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "homephone2", homePhone2);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "officephone2", officePhone2);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "carphone", carPhone);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "radiophone", radioPhone);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "pager", pager);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "companyphone", companyPhone);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "assistantphone", assistantPhone);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "im", im);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "im2", im2);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "im3", im3);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "video", video);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "officevideo", officeVideo);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "homevideo", homeVideo);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "internetphone", internetPhone);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "officeinternetphone", officeInternetPhone);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "homeinternetphone", homeInternetPhone);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "website", webSite);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "officewebsite", officeWebSite);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "homewebsite", homeWebSite);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "spouse", spouse);
	    
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "children", children);
	    if (!StringUtil.isNullOrEmpty(anniversary)) {
	    	XmlUtil.appendXmlTag(xml, "anniversary", anniversary, false);
	    }
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "customerid", customerId);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "govtid", govtId);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "account", account);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "pushtotalk", pushToTalk);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "dtmf", dtmf);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "shareview", shareView);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "sip", sip);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "categories", categories);
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "department", department);
	    // The picture reference goes out under pictureid, which readServerResponse also forwards
	    // to the superclass as attachment_id.
	    XmlUtil.appendXmlTagIgnoreEmpty(xml, "pictureid", tag_picture_id);
    }
    
    /**
     * Returns the first non-empty candidate in this order: the formatted name, companyName,
     * emailAddr, email, officeEmail, homeEmail, and finally phone, which is returned even when
     * empty. When spaneable is true the value is wrapped in bold tags, so an all-empty contact
     * gives "<b></b>". The email order here differs from getPrimaryEmail, which tries email last.
     */
    public String getDisplayName(boolean spaneable) {
    	// The name is tested in its plain form so the bold tags cannot make an empty name look
    	// filled. For example, with both names empty the plain form is "" while the spanable form
    	// is "<b></b>".
    	if (!StringUtil.isNullOrEmpty(getFirstAndLastName(false))) {
    		return getFirstAndLastName(spaneable);    		
    	}
        else if (!StringUtil.isNullOrEmpty(companyName)) {
        	return (spaneable) ? ("<b>" + companyName + "</b>") : companyName;
        }
        else if (!StringUtil.isNullOrEmpty(emailAddr)) {
        	return (spaneable) ? ("<b>" + emailAddr + "</b>") : emailAddr;
        }
        else if (!StringUtil.isNullOrEmpty(email)) {
        	return (spaneable) ? ("<b>" + email + "</b>") : email;
        }
        else if (!StringUtil.isNullOrEmpty(officeEmail)) {
        	return (spaneable) ? ("<b>" + officeEmail + "</b>") : officeEmail;
        }
        else if (!StringUtil.isNullOrEmpty(homeEmail)) {
        	return (spaneable) ? ("<b>" + homeEmail + "</b>") : homeEmail;
        }
        return (spaneable) ? ("<b>" + phone + "</b>") : phone;
    }
    
    /**
     * Called once for each key/value pair of a server response, and each matched key overwrites
     * one field. Every pair is logged at debug level first. keyName must be non-null because
     * equals is called on it, while value is stored as given. Keys matched here reach the
     * superclass only in the pictureid and id cases; unmatched keys always go there.
     */
    @Override
    public void readServerResponse(String keyName, String value) {
    	Log.d(" AQU "," keyName "+keyName + " value "+value);
    	if (keyName.equals("defaultphonetag")) {
    		defaultPhoneTag = value;
    	}
    	else if (keyName.equals("firstname")) {
    		firstName = value;
    	}

    	else if (keyName.equals("lastname")) {
    		lastName = value;
    	}

    	else if (keyName.equals("companyname")) {
    		companyName = value;
    	}
    	else if (keyName.equals("officephone")) {
    		officePhone = value;
    	}
    	else if (keyName.equals("mobilephone")) {
    		mobilePhone = value;
    	}
    	else if (keyName.equals("email")) {
    		email = value;
    	}
    	else if (keyName.equals("title")) {
    		title = value;
    	}
    	else if (keyName.equals("fax")) {
    		fax = value;
    	}
    	else if (keyName.equals("address")) {
    		address = value;
    	}
    	else if (keyName.equals("zip")) {
    		zip = value;
    	}
    	else if (keyName.equals("extaddress")) {
    		extAddress = value;
    	}
    	else if (keyName.equals("country")) {
    		country = value;
    	}
    	else if (keyName.equals("locality")) {
    		locality = value;
    	}
    	else if (keyName.equals("region")) {
    		region = value;
    	}
    	else if (keyName.equals("homestreet")) {
    		homeStreet = value;
    	}
    	else if (keyName.equals("po")) {
    		po = value;
    	}
    	else if (keyName.equals("ext")) {
    		ext = value;
    	}
    	else if (keyName.equals("homezip")) {
    		homeZip = value;
    	}
    	else if (keyName.equals("homecity")) {
    		homeCity = value;
    	}
    	else if (keyName.equals("homestate")) {
    		homeState = value;
    	}
    	else if (keyName.equals("homecountry")) {
    		homeCountry = value;
    	}
    	else if (keyName.equals("homepo")) {
    		homePo = value;
    	}
    	else if (keyName.equals("homeext")) {
    		homeExt = value;
    	}
    	else if (keyName.equals("offstreet")) {
    		offStreet = value;
    	}
    	else if (keyName.equals("offzip")) {
    		offZip = value;
    	}
    	else if (keyName.equals("offcity")) {
    		offCity = value;
    	}
    	else if (keyName.equals("offstate")) {
    		offState = value;
    	}
    	else if (keyName.equals("offcountry")) {
    		offCountry = value;
    	}
    	else if (keyName.equals("offpo")) {
    		offPo = value;
    	}
    	else if (keyName.equals("offext")) {
    		offExt = value;
    	}
    	else if (keyName.equals("birthday")) {
    		birthday = value;
    	}
    	else if (keyName.equals("honorprefix")) {
    		honorPrefix = value;
    	}
    	else if (keyName.equals("honorsuffix")) {
    		honorSuffix = value;
    	}
    	else if (keyName.equals("middlename")) {
    		middleName = value;
    	}
    	else if (keyName.equals("description")) {
    		description = value;
    	}
    	else if (keyName.equals("phone")) {
    		phone = value;
    	}
    	else if (keyName.equals("offphone")) {
    		offPhone = value;
    	}
    	else if (keyName.equals("homephone")) {
    		homePhone = value;
    	}
    	else if (keyName.equals("faxno")) {
    		faxNo = value;
    	}
    	else if (keyName.equals("officefax")) {
    		officeFax = value;
    	}
    	else if (keyName.equals("homefax")) {
    		homeFax = value;
    	}
    	else if (keyName.equals("mobile")) {
    		mobile = value;
    	}
    	else if (keyName.equals("officemobile")) {
    		officeMobile = value;
    	}
    	else if (keyName.equals("homemobile")) {
    		homeMobile = value;
    	}
    	else if (keyName.equals("emailaddr")) {
    		emailAddr = value;
    	}
    	else if (keyName.equals("officeemail")) {
    		officeEmail = value;
    	}
    	else if (keyName.equals("homeemail")) {
    		homeEmail = value;
    	}
    	else if (keyName.equals("nickname")) {
    		nickName = value;
    	}
    	else if (keyName.equals("location")) {
    		location = value;
    	}
    	else if (keyName.equals("fileas")) {
    		fileas = value;
    	}
    	else if (keyName.equals("assistant")) {
    		assistant = value;
    	}
    	else if (keyName.equals("manager")) {
    		manager = value;
    	}
    	else if (keyName.equals("homephone2")) {
    		homePhone2 = value;
    	}
    	else if (keyName.equals("officephone2")) {
    		officePhone2 = value;
    	}
    	else if (keyName.equals("carphone")) {
    		carPhone = value;
    	}
    	else if (keyName.equals("radiophone")) {
    		radioPhone = value;
    	}
    	else if (keyName.equals("pager")) {
    		pager = value;
    	}
    	else if (keyName.equals("companyphone")) {
    		companyPhone = value;
    	}
    	else if (keyName.equals("assistantphone")) {
    		assistantPhone = value;
    	}
    	else if (keyName.equals("im")) {
    		im = value;
    	}
    	else if (keyName.equals("im2")) {
    		im2 = value;
    	}
    	else if (keyName.equals("im3")) {
    		im3 = value;
    	}
    	else if (keyName.equals("video")) {
    		video = value;
    	}
    	else if (keyName.equals("officevideo")) {
    		officeVideo = value;
    	}
    	else if (keyName.equals("homevideo")) {
    		homeVideo = value;
    	}
    	else if (keyName.equals("internetphone")) {
    		internetPhone = value;
    	}
    	else if (keyName.equals("officeinternetphone")) {
    		officeInternetPhone = value;
    	}
    	else if (keyName.equals("homeinternetphone")) {
    		homeInternetPhone = value;
    	}
    	else if (keyName.equals("website")) {
    		webSite = value;
    	}
    	else if (keyName.equals("officewebsite")) {
    		officeWebSite = value;
    	}
    	else if (keyName.equals("homewebsite")) {
    		homeWebSite = value;
    	}
    	else if (keyName.equals("spouse")) {
    		spouse = value;
    	}
    	else if (keyName.equals("children")) {
    		children = value;
    	}
    	else if (keyName.equals("anniversary")) {
    		anniversary = value;
    	}
    	else if (keyName.equals("customerid")) {
    		customerId = value;
    	}
    	else if (keyName.equals("govtid")) {
    		govtId = value;
    	}
    	else if (keyName.equals("account")) {
    		account = value;
    	}
    	else if (keyName.equals("pushtotalk")) {
    		pushToTalk = value;
    	}
    	else if (keyName.equals("dtmf")) {
    		dtmf = value;
    	}
    	else if (keyName.equals("shareview")) {
    		shareView = value;
    	}
    	else if (keyName.equals("sip")) {
    		sip = value;
    	}
    	else if (keyName.equals("categories")) {
    		categories = value;
    	}
    	else if (keyName.equals("department")) {
    		department = value;
    	}
    	else if (keyName.equals("yomifirstname")) {
    		furiganaYomiFirstName = value;
    	}
    	else if (keyName.equals("yomilastname")) {
    		furiganaYomiLastName = value;
    	}
    	else if (keyName.equals("yomicompanyname")) {
    		furiganaYomiCompanyName = value;
    	}
    	else if (keyName.equals("pictureid")) {
    		// Keeps the picture id locally for the next toServerXmlCreate and forwards it under
    		// the attachment_id key so the superclass processes it too.
    		tag_picture_id = value;
    		super.readServerResponse("attachment_id", value);
    	}
    	else if (keyName.equals("id")) {
    		// The id is cached in the local field and also passed on unchanged, so the superclass
    		// still handles it.
    		id = value;
    		super.readServerResponse(keyName, value);
    	}
    	else {
			// Any key not matched above, including keys this class never writes, falls through to
			// the superclass.
			super.readServerResponse(keyName, value);
    	}
    }
    
    
    public String getPrimaryEmail() {
    	if (!StringUtil.isNullOrEmpty(emailAddr)) {
    		return emailAddr;
    	}
    	else if (!StringUtil.isNullOrEmpty(officeEmail)) {
    		return officeEmail;
    	}
    	else if (!StringUtil.isNullOrEmpty(homeEmail)) {
    		return homeEmail;
    	}
    	else {
    		return email;
    	}
    }
    
    /**
     * Tests only five fields: phone, mobilePhone, homeMobile, homePhone and mobile. A contact with
     * only officePhone or carPhone set returns false.
     */
    @Deprecated
    public boolean isAnyPhonePresent() {
    	if (!StringUtil.isNullOrEmpty(phone) || !StringUtil.isNullOrEmpty(mobilePhone) || 
    			!StringUtil.isNullOrEmpty(homeMobile) || !StringUtil.isNullOrEmpty(homePhone) || 
    			!StringUtil.isNullOrEmpty(mobile)) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Splits at the last comma or space, whichever comes later, so every word before it stays in
     * firstName. Example: "John Ronald Smith" has its last space at index 11, giving firstName
     * "John Ronald" and lastName "Smith". Null or empty input changes neither field.
     */
    public void splitToFirstAndLast(String str) {
        if (!StringUtil.isNullOrEmpty(str)) {
            // Trimming first keeps a trailing space from being chosen as the split point and
            // removes leading spaces, so a space can never be found at index 0.
            str = str.trim();
            int commaIndex = str.lastIndexOf(",");
            int spaceIndex = str.lastIndexOf(" ");
            int lastSpaceNameIndex = Math.max(commaIndex, spaceIndex);

            // An index of 0 or -1 gives no usable split: the whole string becomes firstName and
            // lastName keeps whatever value it already had.
            if (lastSpaceNameIndex > 0) {
                firstName = str.substring(0, lastSpaceNameIndex).trim();
                lastName = str.substring(lastSpaceNameIndex + 1).trim();
            }
            else {
                firstName = str.trim();
            }
        }
    }
    
    /**
     * Reads the sort order from the global settings on every call, so results follow a settings
     * change without rebuilding the object. Example with sort order 1, firstName "Ann" and
     * lastName "Lee": the result is "Lee Ann", or "<b>Lee</b> Ann" when spanable. Only one name is
     * ever bolded: the leading one, or the trailing one when the leading one is empty.
     */
    public String getFirstAndLastName(boolean spanable) {
        // Sort order 0 puts the first name in front, otherwise the last name
        String leadingName = (G.instance.getSettings().getContact().getSortOrder().getValue() == 0) ? 
        							firstName
                                  : lastName;
        String trailingName = (G.instance.getSettings().getContact().getSortOrder().getValue() == 0) ? 
                                    lastName
                                  : firstName;
        // When the leading name is empty only the trailing name is used. The final trim removes
        // the space left by an empty trailing name or after the closing tag. Example: sort order
        // 0, firstName "" and lastName "Lee" give "Lee".
        String firstAndLastName = (!StringUtil.isNullOrEmpty(leadingName)) ? ((spanable) ? ("<b>" + leadingName + "</b> " + trailingName) : (leadingName + " " + trailingName)) : ((spanable) ? ("<b>" + trailingName + "</b> ") : trailingName);
        return firstAndLastName.trim();
    }

    
    /**
     * Produces a multi-line dump of only the home and office address blocks; names, phones and the
     * general address fields are left out. Inside this method the local variable address hides the
     * field of the same name.
     */
    @Override
    public String toString() {
    	String address = "";
    	address += "-------------------\n";
    	address += "HOME";
    	address += "\n";
    	address += "Street: " + homeStreet;
    	address += "\n";
    	address += "PO Box: " + homePo;
    	address += "\n";
    	address += "City: " + homeCity;
    	address += "\n";
    	address += "Region/State: " + homeState;
    	address += "\n";
    	address += "Zip/Postal: " + homeZip;
    	address += "\n";
    	address += "Country: " + homeCountry;
    	address += "\n";
    	
    	address += "-------------------\n";
    	address += "OFFICE";
    	address += "\n";
    	address += "Street: " + offStreet;
    	address += "\n";
    	address += "PO Box: " + offPo;
    	address += "\n";
    	address += "City: " + offCity;
    	address += "\n";
    	address += "Region/State: " + offState;
    	address += "\n";
    	address += "Zip/Postal: " + offZip;
    	address += "\n";
    	address += "Country: " + offCountry;
    	address += "\n";
    	address += "\n";
    	return address;
    }
    
    /**
     * Returns a new set of the phone and email kinds that hold a non-empty value; the argument
     * must be non-null. mobilePhone and mobile both map to MOBILE, and a set keeps no duplicates,
     * so having both still adds it once. Iteration follows the enum's declaration order, not the
     * order of these checks. Example: phone "123" and mobile "456" give the set PHONE and MOBILE.
     */
    public static EnumSet<AddressbookFieldType> getAvailableFields(Addressbook addressbook) {
    	EnumSet<AddressbookFieldType> set = EnumSet.noneOf(AddressbookFieldType.class);
    	
    	if (!StringUtil.isNullOrEmpty(addressbook.offPhone)) {
    		set.add(AddressbookFieldType.OFF_PHONE);	
    	}
    	if (!StringUtil.isNullOrEmpty(addressbook.phone)) {
    		set.add(AddressbookFieldType.PHONE);	
    	}
    	if (!StringUtil.isNullOrEmpty(addressbook.homePhone)) {
    		set.add(AddressbookFieldType.HOME_PHONE);	
    	}
    	if (!StringUtil.isNullOrEmpty(addressbook.homePhone2)) {
    		set.add(AddressbookFieldType.HOME_PHONE2);	
    	}
    	if (!StringUtil.isNullOrEmpty(addressbook.officePhone2)) {
    		set.add(AddressbookFieldType.OFFICE_PHONE2);	
    	}
    	if (!StringUtil.isNullOrEmpty(addressbook.carPhone)) {
    		set.add(AddressbookFieldType.CAR_PHONE);	
    	}
    	if (!StringUtil.isNullOrEmpty(addressbook.radioPhone)) {
    		set.add(AddressbookFieldType.RADIO_PHONE);	
    	}
    	if (!StringUtil.isNullOrEmpty(addressbook.pager)) {
    		set.add(AddressbookFieldType.PAGER);	
    	}
    	if (!StringUtil.isNullOrEmpty(addressbook.companyPhone)) {
    		set.add(AddressbookFieldType.COMPANY_PHONE);	
    	}
    	if (!StringUtil.isNullOrEmpty(addressbook.assistantPhone)) {
    		set.add(AddressbookFieldType.ASSISTANT_PHONE);	
    	}
    	if (!StringUtil.isNullOrEmpty(addressbook.homeInternetPhone)) {
    		set.add(AddressbookFieldType.HOME_INTERNET_PHONE);	
    	}
    	if (!StringUtil.isNullOrEmpty(addressbook.officeInternetPhone)) {
    		set.add(AddressbookFieldType.OFFICE_INTERNET_PHONE);	
    	}
    	if (!StringUtil.isNullOrEmpty(addressbook.internetPhone)) {
    		set.add(AddressbookFieldType.INTERNET_PHONE);	
    	}
    	if (!StringUtil.isNullOrEmpty(addressbook.mobilePhone)) {
    		set.add(AddressbookFieldType.MOBILE);	
    	}
    	if (!StringUtil.isNullOrEmpty(addressbook.mobile)) {
    		set.add(AddressbookFieldType.MOBILE);	
    	}
    	if (!StringUtil.isNullOrEmpty(addressbook.homeMobile)) {
    		set.add(AddressbookFieldType.HOME_MOBILE);	
    	}
    	if (!StringUtil.isNullOrEmpty(addressbook.officeMobile)) {
    		set.add(AddressbookFieldType.OFFICE_MOBILE);	
    	}
    	if (!StringUtil.isNullOrEmpty(addressbook.officeEmail)) {
    		set.add(AddressbookFieldType.OFFICE_EMAIL);	
    	}
    	if (!StringUtil.isNullOrEmpty(addressbook.emailAddr)) {
    		set.add(AddressbookFieldType.EMAIl_ADDR);	
    	}
    	if (!StringUtil.isNullOrEmpty(addressbook.homeEmail)) {
    		set.add(AddressbookFieldType.HOME_EMAIL);	
    	}
    	return set;
    }
    
    /**
     * Builds a new contact from the row the cursor currently points at, so the caller must have
     * positioned the cursor. The row must provide columns named hash, header and details.
     */
    public static Addressbook bindToAddressbook(Cursor cursor) {
    	Addressbook item = new Addressbook();
        // The hash column is copied as a string. The header and details columns are blobs that
        // ContactSerializer decodes into the same item, header first.
        item.hash = cursor.getString(cursor.getColumnIndex("hash"));
        ContactSerializer.readHeader(item, cursor.getBlob(cursor.getColumnIndex("header")));    
        ContactSerializer.readDetails(item, cursor.getBlob(cursor.getColumnIndex("details")));
    	return item;
    }
    
    public static String getFirstnameFromEmail(String email) {
        if (email.contains("<") && email.contains(">")) {
            email = email.substring(0, email.indexOf("<")).replace('\"',' ').trim();
            if (email.contains(",")) {
                email = email.substring(email.indexOf(",") + 1);
            }
            else if (email.contains(" ")) {
                email = email.substring(0, email.indexOf(" "));
            }
        } 
        else {
            // No < > in the email
            int atSign = email.indexOf("@");
            int firstDot = email.indexOf(".");
            int slash = email.indexOf("/");

            // test.user@some.dom
            if (firstDot < atSign && firstDot != -1) {
                email = email.substring(0, firstDot);
            }
            // name / company form: keep only the part before the slash
            else if (slash != -1) {
                // Example: "John Smith/Acme" is cut to "John Smith" and then to "John"; text with
                // no space before the slash is kept whole.
                email = email.substring(0, slash);                
                if (email.contains(" ")) {
                    email = email.substring(0, email.indexOf(" "));
                }
            }
            // test@some.dom (without a dot)
            else if (atSign != -1) {
                email = email.substring(0, atSign);                
            }
        }
        // A string with neither @ nor slash, and without angle brackets, comes back only trimmed.
        return email.trim();
    }
    
    public static String getLastnameFromEmail(String email) {
        if (email.contains("<") && email.contains(">")) {
            email = email.substring(0, email.indexOf("<")).replace('\"',' ').trim();
            if (email.contains(",")) {
                email = email.substring(0, email.indexOf(","));
            }
            else if (email.contains(" ")) {
                // The substring starts at the space itself, and the leading space it keeps is
                // removed by the final trim.
                email = email.substring(email.indexOf(" "));
            }
        } 
        else {
            // No < > in the email
            int atSign = email.indexOf("@");
            int firstDot = email.indexOf(".");
            int slash = email.indexOf("/");

            // test.user@some.dom
            if (firstDot < atSign && firstDot != -1) {
                email = email.substring(firstDot + 1, atSign);
            }
            // name / company form: keep only the part before the slash
            else if (slash != -1) {
                // Example: "John Smith/Acme" is cut to "John Smith" and then to "Smith"; text with
                // no space before the slash is returned whole.
                email = email.substring(0, slash);                
                if (email.contains(" ")) {
                    email = email.substring(email.indexOf(" ") + 1);
                }
            }
            // test@some.dom (without a dot)
            else if (atSign != -1) {
                email = email.substring(0, atSign);                
            }
        }
    	// As in the first-name helper, a string with neither @ nor slash, and without angle
    	// brackets, is returned only trimmed.
    	return email.trim();
    }
}
