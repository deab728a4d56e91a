package dk.melvania.dme.cmd;

public class DmeCommandUI {
	
	private static final int dmeCommandOffset = 2000; 
	
	public static final int CMD_SYNCHRONIZE = dmeCommandOffset + 1;
	public static final int CMD_IMPORT = dmeCommandOffset + 2;
	public static final int CMD_RESET = dmeCommandOffset + 3;
	public static final int OPEN_NEWMAIL = dmeCommandOffset + 4;
	public static final int OPEN_NEWMAIL_WITH_ATTACHMENTS = dmeCommandOffset + 5;
	public static final int OPEN_FOLDER = dmeCommandOffset + 6;
	public static final int OPEN_CALENDAR =  dmeCommandOffset + 7;	
	public static final int OPEN_CONTACTS =  dmeCommandOffset + 8;
	public static final int OPEN_SEARCH_GAB_COMMON =  dmeCommandOffset + 9;
	public static final int OPEN_SEARCH_MAILS_ON_SERVER =  dmeCommandOffset + 10;
	public static final int OPEN_CALENDAR_EVENT =  dmeCommandOffset + 11;
	public static final int OPEN_BOOKMEETING =  dmeCommandOffset + 12;
	public static final int OPEN_TODO =  dmeCommandOffset + 13;
	public static final int OPEN_SEARCH =  dmeCommandOffset + 14;
	public static final int OPEN_SETTINGS =   dmeCommandOffset + 15;
	public static final int OPEN_FOLDERS =  dmeCommandOffset + 18;
	public static final int OPEN_INBOX_FOLDER = dmeCommandOffset + 17;
	public static final int OPEN_UNREAD_FOLDER =  dmeCommandOffset + 16;
	public static final int OPEN_ABOUT =  dmeCommandOffset + 19;
	public static final int OPEN_LOG =  dmeCommandOffset + 20;
    public static final int OPEN_SEARCH_MAILS_ON_DEVICE =  dmeCommandOffset + 21;
    public static final int OPEN_EMAIL_REPLY = dmeCommandOffset + 22;
    public static final int OPEN_EMAIL_REPLY_ALL = dmeCommandOffset + 23;
    public static final int OPEN_EMAIL_REPLY_WITH_HISTORY = dmeCommandOffset + 24;
    public static final int OPEN_EMAIL_REPLY_ALL_WITH_HISTORY = dmeCommandOffset + 25;
    public static final int OPEN_EMAIL_WITH_RECIPIENTS = dmeCommandOffset + 26;
    public static final int OPEN_BOOKMEETING_WITH_PARTICIPANTS = dmeCommandOffset + 27;
    public static final int OPEN_EMAIL_QUICK_REPLY = dmeCommandOffset + 28;
    public static final int OPEN_EMAIL = dmeCommandOffset + 29;
    public static final int OPEN_CUSTOM_SETTINGS = dmeCommandOffset + 30;
	public static final int OPEN_OUT_OF_OFFICE = dmeCommandOffset + 31;
	public static final int CMD_STARTUP = dmeCommandOffset +32;
	
	
	public static final int SYNC_EMAIL = dmeCommandOffset + 33;
	public static final int SYNC_CALENDAR = dmeCommandOffset + 34;
	public static final int SYNC_ADDRESS_BOOK = dmeCommandOffset + 35;
	public static final int SYNC_FILE = dmeCommandOffset + 36;
	public static final int SYNC_EMAIL_IMPORT = dmeCommandOffset + 37;
	public static final int SYNC_CALENDAR_IMPORT = dmeCommandOffset + 38;
	public static final int SYNC_ADDRESS_BOOK_IMPORT = dmeCommandOffset + 39;
	public static final int SYNC_TODOS_IMPORT = dmeCommandOffset + 40;
	public static final int SYNC_FILE_IMPORT = dmeCommandOffset + 41;
	public static final int SYNC_EMAIL_FROM_COMPOSER = dmeCommandOffset + 42;
	public static final int SYNC_TODOS = dmeCommandOffset + 43;
	
	public static final int EMAIL_DELETE = dmeCommandOffset + 44;
    public static final int MAKE_CALL = dmeCommandOffset + 45;
    public static final int MARK_READ_ALL = dmeCommandOffset + 46;
    public static final int MARK_UNREAD_ALL = dmeCommandOffset + 47;

    public static final int MARK_FOLLOWUP = dmeCommandOffset + 48;
    public static final int UNMARK_FOLLOWUP = dmeCommandOffset + 49;
    
    public static final int MARK_READ = dmeCommandOffset + 50;
    public static final int MARK_UNREAD = dmeCommandOffset + 51;
    public static final int MARK_READ_SELECTED = dmeCommandOffset + 52;
    public static final int MARK_UNREAD_SELECTED = dmeCommandOffset + 53;
    public static final int DELETE_SELECTED = dmeCommandOffset + 55;
    public static final int DELETE_ALL_ATTACHMENTS = dmeCommandOffset +54;
    public static final int SYNC_ADDRESS_BOOK_ONEWAY = dmeCommandOffset +79;
    public static final int SYNC_TODOS_ONEWAY = dmeCommandOffset +80;
    
    public static final int FORWARD_EMAIL = dmeCommandOffset +56;
    public static final int FORWARD_EMAIL_WITH_ATTACHMENTS = dmeCommandOffset +57;

    public static final int SET_SWIPEPATTERN = dmeCommandOffset +59;
    public static final int CHANGE_PASSWORD = dmeCommandOffset +60;  
    public static final int ADD_CONTACTS = dmeCommandOffset +61;
    public static final int MOVE_TO_FOLDER = dmeCommandOffset +62;
    public static final int HIDE_DME = dmeCommandOffset +63;
    public static final int LOCK = dmeCommandOffset +64;
    
    public static final int EDIT_MAIL_LIST = dmeCommandOffset +65;
    public static final int OPEN_APPBOX = dmeCommandOffset +66;
    public static final int CREATE_FOLDER_ICON = dmeCommandOffset +67;    
    public static final int SET_FINGERPRINTSCAN = dmeCommandOffset +68;
    public static final int SET_UNLOCKMETHOD = dmeCommandOffset +69;
    public static final int SET_PASSWORDTOUNLOCK = dmeCommandOffset +70;
    public static final int OPEN_CUSTOM_FOLDER = dmeCommandOffset +72;
    public static final int DELETE_FOLDER_ICON = dmeCommandOffset +73;
    public static final int OPEN_NEWMAIL_WITH_VCARD = dmeCommandOffset +74;
    
    public static final int OPEN_EMAIL_REPLY_WITH_ATTACHMENTS = dmeCommandOffset+75;
    public static final int OPEN_EMAIL_REPLY_ALL_WITH_ATTACHMENTS = dmeCommandOffset+76;

    public static final int FASTSYNC_EMAIL = dmeCommandOffset+77;
    public static final int FASTSYNC_CALENDAR = dmeCommandOffset+78;
    

    

}
