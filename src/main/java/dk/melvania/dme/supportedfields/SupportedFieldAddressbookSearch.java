/*
 * Defines the "addressbooksearch" supported field, whose create, update and delete slots each hold
 * a separate CreateUpdateDeleteList of boolean flags, one per contact attribute. Each list turns
 * its flags into server XML through the inherited add helper, calling it once per attribute with a
 * fixed lowercase tag. toServerXml passes every flag, and updateParamToServerXml writes the base
 * class output and then every flag except hash. deleteParamToServerXml passes only the id flag.
 * The attribute set is the address-book one without the three furigana yomi name flags.
 */
package dk.melvania.dme.supportedfields;

import dk.melvania.dme.sysinfo.CreateUpdateDeleteListBase;

import java.util.List;

/**
 * The type argument names the inner list class, which is the type the constructor assigns to
 * create, update and delete.
 */
public class SupportedFieldAddressbookSearch extends SupportedField<SupportedFieldAddressbookSearch.CreateUpdateDeleteList> {
@SuppressWarnings("unused")
	private static final long serialVersionUID = -6374158455201115604L;

	/**
	 * The owning list goes straight to the superclass constructor. The assignments that follow run
	 * after it, so they replace whatever the superclass set for these fields.
	 */
	public SupportedFieldAddressbookSearch(List<SupportedField> owningList) {
		super(owningList);
		 
		// This key separates the search field from the plain address-book field named
		// "addressbook", which shares most of the flag set.
		name = "addressbooksearch";
		sendField = true;
		// Three distinct lists, so selecting an attribute for create leaves update and delete
		// unchanged. Each list is a non-static inner object tied to this instance.
		create = new CreateUpdateDeleteList();
		update = new CreateUpdateDeleteList();
		delete = new CreateUpdateDeleteList();
	}

	
	/**
	 * Each public boolean selects one attribute and starts at false by Java default. The list has
	 * no furigana flags, so no yomi tags can appear in this field's output.
	 */
	public class CreateUpdateDeleteList extends CreateUpdateDeleteListBase {
		public boolean id;
		public boolean defaultPhoneTag;
		public boolean firstName;
		public boolean lastName;
		public boolean companyName;
		public boolean officePhone;
		public boolean mobilePhone;
		/**
		 * Although deprecated, email is still passed to add as "email" by toServerXml and
		 * updateParamToServerXml, and fax likewise as "fax".
		 */
		@Deprecated public boolean email;
		public boolean title;
		@Deprecated public boolean fax;
		public boolean address;
		public boolean zip;
		public boolean extAddress;
		public boolean country;
		public boolean locality;
		public boolean region;
		public boolean homeStreet;
		public boolean po;
		public boolean ext;
		public boolean homeZip;
		public boolean homeCity;
		public boolean homeState;
		public boolean homeCountry;
		public boolean homePo;
		public boolean homeExt;
		public boolean offStreet;
		public boolean offZip;
		public boolean offCity;
		public boolean offState;
		public boolean offCountry;
		public boolean offPo;
		public boolean offExt;
		public boolean birthday;
		public boolean honorPrefix;
		public boolean honorSuffix;
		public boolean middleName;
		public boolean description;
		public boolean phone;
		public boolean offPhone;
		public boolean homePhone;
		public boolean faxNo;
		public boolean officeFax;
		public boolean homeFax;
		public boolean mobile;
		public boolean officeMobile;
		public boolean homeMobile;
		public boolean emailAddr;
		public boolean officeEmail;
		public boolean homeEmail;
		public boolean nickName;
		public boolean location;
		public boolean fileas;
		public boolean assistant;
		public boolean manager;
		public boolean homePhone2;
		public boolean officePhone2;
		public boolean carPhone;
		public boolean radioPhone;
		public boolean pager;
		public boolean companyPhone;
		public boolean assistantPhone;
		public boolean im;
		public boolean im2;
		public boolean im3;
		public boolean video;
		public boolean officeVideo;
		public boolean homeVideo;
		public boolean internetPhone;
		public boolean officeInternetPhone;
		public boolean homeInternetPhone;
		public boolean webSite;
		public boolean officeWebSite;
		public boolean homeWebSite;
		public boolean spouse;
		public boolean children;
		public boolean anniversary;
		public boolean customerId;
		public boolean govtId;
		public boolean account;
		public boolean pushToTalk;
		public boolean dtmf;
		public boolean shareView;
		public boolean sip;
		public boolean categories;
		public boolean department;
		public boolean hash;
		public boolean pictureId;

		/**
		 * Because the constructor is private, only the enclosing class can create lists, so
		 * callers work with the three instances the constructor made.
		 */
		private CreateUpdateDeleteList() {}

		/**
		 * Calls add once per flag with its value and lowercase tag, leaving add to decide what a
		 * false flag yields. The call order fixes the output order. A new attribute needs a field,
		 * a line here and a matching line in updateParamToServerXml.
		 */
		@Override
		public void toServerXml(StringBuffer sb) {
			add(sb,id,"id");
			add(sb,defaultPhoneTag,"defaultphonetag");
			add(sb,firstName,"firstname");
			add(sb,lastName,"lastname");
			add(sb,companyName,"companyname");
			add(sb,officePhone,"officephone");
			add(sb,mobilePhone,"mobilephone");
			add(sb,email,"email");
			add(sb,title,"title");
			add(sb,fax,"fax");
			add(sb,address,"address");
			add(sb,zip,"zip");
			add(sb,extAddress,"extaddress");
			add(sb,country,"country");
			add(sb,locality,"locality");
			add(sb,region,"region");
			add(sb,homeStreet,"homestreet");
			add(sb,po,"po");
			add(sb,ext,"ext");
			add(sb,homeZip,"homezip");
			add(sb,homeCity,"homecity");
			add(sb,homeState,"homestate");
			add(sb,homeCountry,"homecountry");
			add(sb,homePo,"homepo");
			add(sb,homeExt,"homeext");
			add(sb,offStreet,"offstreet");
			add(sb,offZip,"offzip");
			add(sb,offCity,"offcity");
			add(sb,offState,"offstate");
			add(sb,offCountry,"offcountry");
			add(sb,offPo,"offpo");
			add(sb,offExt,"offext");
			add(sb,birthday,"birthday");
			add(sb,honorPrefix,"honorprefix");
			add(sb,honorSuffix,"honorsuffix");
			add(sb,middleName,"middlename");
			add(sb,description,"description");
			add(sb,phone,"phone");
			add(sb,offPhone,"offphone");
			add(sb,homePhone,"homephone");
			add(sb,faxNo,"faxno");
			add(sb,officeFax,"officefax");
			add(sb,homeFax,"homefax");
			add(sb,mobile,"mobile");
			add(sb,officeMobile,"officemobile");
			add(sb,homeMobile,"homemobile");
			add(sb,emailAddr,"emailaddr");
			add(sb,officeEmail,"officeemail");
			add(sb,homeEmail,"homeemail");
			add(sb,nickName,"nickname");
			add(sb,location,"location");
			add(sb,fileas,"fileas");
			add(sb,assistant,"assistant");
			add(sb,manager,"manager");
			add(sb,homePhone2,"homephone2");
			add(sb,officePhone2,"officephone2");
			add(sb,carPhone,"carphone");
			add(sb,radioPhone,"radiophone");
			add(sb,pager,"pager");
			add(sb,companyPhone,"companyphone");
			add(sb,assistantPhone,"assistantphone");
			add(sb,im,"im");
			add(sb,im2,"im2");
			add(sb,im3,"im3");
			add(sb,video,"video");
			add(sb,officeVideo,"officevideo");
			add(sb,homeVideo,"homevideo");
			add(sb,internetPhone,"internetphone");
			add(sb,officeInternetPhone,"officeinternetphone");
			add(sb,homeInternetPhone,"homeinternetphone");
			add(sb,webSite,"website");
			add(sb,officeWebSite,"officewebsite");
			add(sb,homeWebSite,"homewebsite");
			add(sb,spouse,"spouse");
			add(sb,children,"children");
			add(sb,anniversary,"anniversary");
			add(sb,customerId,"customerid");
			add(sb,govtId,"govtid");
			add(sb,account,"account");
			add(sb,pushToTalk,"pushtotalk");
			add(sb,dtmf,"dtmf");
			add(sb,shareView,"shareview");
			add(sb,sip,"sip");
			add(sb,categories,"categories");
			add(sb,department,"department");
			add(sb,hash,"hash");
			add(sb,pictureId,"pictureid");		
		}

		/**
		 * Only id is considered, and every other flag is ignored for delete. Unlike the
		 * address-book field, which always appends a literal id param, this goes through add with
		 * the id flag, so the result depends on that flag's value.
		 */
		@Override
		public void deleteParamToServerXml(StringBuffer sb) {
			add(sb,id,"id");
		}
		

		/**
		 * Writes the base class update content, then the same add sequence as toServerXml,
		 * skipping hash.
		 */
		@Override
		public void updateParamToServerXml(StringBuffer sb) {
			// The base class content is appended first, so it precedes every per-attribute entry
			// in sb.
			super.updateParamToServerXml(sb);
			add(sb,id,"id");
			add(sb,defaultPhoneTag,"defaultphonetag");
			add(sb,firstName,"firstname");
			add(sb,lastName,"lastname");
			add(sb,companyName,"companyname");
			add(sb,officePhone,"officephone");
			add(sb,mobilePhone,"mobilephone");
			add(sb,email,"email");
			add(sb,title,"title");
			add(sb,fax,"fax");
			add(sb,address,"address");
			add(sb,zip,"zip");
			add(sb,extAddress,"extaddress");
			add(sb,country,"country");
			add(sb,locality,"locality");
			add(sb,region,"region");
			add(sb,homeStreet,"homestreet");
			add(sb,po,"po");
			add(sb,ext,"ext");
			add(sb,homeZip,"homezip");
			add(sb,homeCity,"homecity");
			add(sb,homeState,"homestate");
			add(sb,homeCountry,"homecountry");
			add(sb,homePo,"homepo");
			add(sb,homeExt,"homeext");
			add(sb,offStreet,"offstreet");
			add(sb,offZip,"offzip");
			add(sb,offCity,"offcity");
			add(sb,offState,"offstate");
			add(sb,offCountry,"offcountry");
			add(sb,offPo,"offpo");
			add(sb,offExt,"offext");
			add(sb,birthday,"birthday");
			add(sb,honorPrefix,"honorprefix");
			add(sb,honorSuffix,"honorsuffix");
			add(sb,middleName,"middlename");
			add(sb,description,"description");
			add(sb,phone,"phone");
			add(sb,offPhone,"offphone");
			add(sb,homePhone,"homephone");
			add(sb,faxNo,"faxno");
			add(sb,officeFax,"officefax");
			add(sb,homeFax,"homefax");
			add(sb,mobile,"mobile");
			add(sb,officeMobile,"officemobile");
			add(sb,homeMobile,"homemobile");
			add(sb,emailAddr,"emailaddr");
			add(sb,officeEmail,"officeemail");
			add(sb,homeEmail,"homeemail");
			add(sb,nickName,"nickname");
			add(sb,location,"location");
			add(sb,fileas,"fileas");
			add(sb,assistant,"assistant");
			add(sb,manager,"manager");
			add(sb,homePhone2,"homephone2");
			add(sb,officePhone2,"officephone2");
			add(sb,carPhone,"carphone");
			add(sb,radioPhone,"radiophone");
			add(sb,pager,"pager");
			add(sb,companyPhone,"companyphone");
			add(sb,assistantPhone,"assistantphone");
			add(sb,im,"im");
			add(sb,im2,"im2");
			add(sb,im3,"im3");
			add(sb,video,"video");
			add(sb,officeVideo,"officevideo");
			add(sb,homeVideo,"homevideo");
			add(sb,internetPhone,"internetphone");
			add(sb,officeInternetPhone,"officeinternetphone");
			add(sb,homeInternetPhone,"homeinternetphone");
			add(sb,webSite,"website");
			add(sb,officeWebSite,"officewebsite");
			add(sb,homeWebSite,"homewebsite");
			add(sb,spouse,"spouse");
			add(sb,children,"children");
			add(sb,anniversary,"anniversary");
			add(sb,customerId,"customerid");
			add(sb,govtId,"govtid");
			add(sb,account,"account");
			add(sb,pushToTalk,"pushtotalk");
			add(sb,dtmf,"dtmf");
			add(sb,shareView,"shareview");
			add(sb,sip,"sip");
			add(sb,categories,"categories");
			add(sb,department,"department");
			// pictureid is the last tag written here, whereas toServerXml writes hash just before
			// it.
			add(sb,pictureId,"pictureid");
		
			// No hash
		}
	}

}
