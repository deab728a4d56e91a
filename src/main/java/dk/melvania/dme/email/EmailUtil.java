package dk.melvania.dme.email;

import dk.melvania.dme.ui.ItemPosition;
import dk.melvania.dme.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EmailUtil {
	/**
	 * Characters after which a query may begin a match; isEmailSpecialSymbol looks up one
	 * character in this string with indexOf.
	 */
	private static final String EMAIL_SPECIAL_SYMBOLS = "[<@ \"?]";
	private static final Logger logger = Logger.getLogger(EmailUtil.class.getName());
	private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	/**
	 * Greedy, so the group spans from the first to the last double quote.
	 */
	private static final Pattern NAME_ADDRESS_PATTERN = Pattern.compile("\"(.*)\"");
	private static final Pattern UNNAMED_ADDRESS_PATTERN = Pattern.compile("([^<]+)@");
	public final static HashSet<Character> EMAIL_SEPARATORS = new HashSet<>();
	static {
		EMAIL_SEPARATORS.add(',');
		EMAIL_SEPARATORS.add(';');
	}

	public static String getEmailFromAddressString(String address)
	{		
		if (StringUtil.isNullOrEmpty(address))
			return "";
		
		try
		{
			Matcher m = EMAIL_ADDRESS_PATTERN.matcher(address);
			// Only the first match is used because the body returns at once; with no match the
			// input comes back unchanged.
			while (m.find())
			{
				String mailPart = address.substring(m.start(), m.end()).trim();
				if (mailPart.length() > 0)
					return mailPart;				
				return address;
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, ex.toString());
		}

		return address;
	}

	public static String getNameFromAddressString(String address) 
	{
		Matcher m = NAME_ADDRESS_PATTERN.matcher(address);
		if (m.find())
		{
			String namePart = m.group(1);
			if (namePart.length() > 0)
				return namePart;
			address = address.substring(m.end(), address.length());
		}
		m = UNNAMED_ADDRESS_PATTERN.matcher(address);
		while (m.find())
		{
			String namePart = m.group(1);
			return namePart;
		}
		return address;
	}
	
	public static String combineFullEmail(String name, String email)
	{
		if (StringUtil.isNullOrEmpty(name))
			return email;
		
		email = StringUtil.trimEnd(email, ">");
		email = StringUtil.trimStart(email, "<");
		if (StringUtil.isNullOrEmpty(email))
			return email;
		return ("\"" + name + "\" <" + email + ">");
	}
	
	public static List<String> split(String fullEmails)
	{
		return split(fullEmails, new ArrayList<>(), EMAIL_SEPARATORS);
	}

	/**
	 * Appends to the caller's list and returns that same list.
	 */
	public static List<String> split(String fullEmails, List<String> list)
	{
		return split(fullEmails, list, EMAIL_SEPARATORS);
	}

	public static List<String> split(String fullEmails, List<String> list, HashSet<Character> separators)
	{			
		if (fullEmails != null)
			fullEmails = fullEmails.trim();
		if (StringUtil.isNullOrEmpty(fullEmails))
			return list;
		
		// Split by semicolon and comma symbols, but not in quozes!
		char ch;
		String emailPart;
		int start = 0;
		boolean inQuozes = false;
		int length = fullEmails.length();
		for (int i=0; i<length; i++)
		{
			ch = fullEmails.charAt(i);
			if (!inQuozes && separators.contains(ch))
			{
				emailPart = fullEmails.substring(start, i).trim();
				if (emailPart.length() > 0)					
					list.add(emailPart);
				start = i + 1;
			}

			// An unmatched quote keeps everything after it in one part.
			if (ch == '"')
				inQuozes = !inQuozes;
		}	
		
		// The text after the last separator is not added inside the loop.
		emailPart = fullEmails.substring(start).trim();
		if (emailPart.length() > 0)
			list.add(emailPart);
		
		return list;
	}
	
	private static boolean isEmailSpecialSymbol(char ch)
	{
		return EMAIL_SPECIAL_SYMBOLS.indexOf(ch) != -1;
	}
	
	private static String trimStartSpecialSymbol(String emailStart)
	{
		return StringUtil.trimStartAny(emailStart, EMAIL_SPECIAL_SYMBOLS);
	}

	/**
	 * allEmail must not be null. The query has leading symbols stripped and needs a letter or
	 * digit, and the search is case-insensitive.
	 */
	public static boolean isMatch(String start, String allEmail)
	{
		// Returns true if start matches somewhere inside fullEmail
		start = trimStartSpecialSymbol(start).toLowerCase();		
		allEmail = allEmail.toLowerCase();
				
		if (StringUtil.isNullOrEmpty(start) || StringUtil.isNullOrEmpty(allEmail))
			return false;
		
		if (!isEmailCorrect(start))
			return false;
		
		// It matches the full line, like "test name" option to find
		int startIndex = allEmail.indexOf(" " + start);
		if (startIndex != -1)
			return true;
		
		int fromIndex = 0;
		while(true)
		{
			startIndex = allEmail.indexOf(start, fromIndex);
			if (startIndex == -1)
				return false;
			
			if (positionMatches(allEmail, startIndex))
				return true;
			
			// Skips past this hit so the next search finds a later one.
			fromIndex = startIndex + start.length();
		}
	}
	
	private static boolean positionMatches(String allEmail, int startIndex)
	{
		if (startIndex == -1)
			return false;
		if (startIndex == 0)
			return true;
		char ch = allEmail.charAt(startIndex-1);
		if (isEmailSpecialSymbol(ch))
			return ch != '@' && ch != '/';
		if (ch == '.')
		{				
			// A dotted name part before the '@' may match too,
			// so look back for the symbol that starts this part
			for (int i=startIndex-1; i>0; i--)
			{
				ch = allEmail.charAt(i-1);
				if (isEmailSpecialSymbol(ch))
					return ch != '@' && ch != '/';
			}
			return true;
		}
		return false;
	}
		
	/**
	 * Unlike isMatch, this does not strip leading symbols, has no shortcut for a space before the
	 * hit and does not check isEmailCorrect; offsets refer to the lowercased text.
	 */
	public static List<ItemPosition> getPositionMatches(String allEmail, String start)
	{
		// Returns all positions where start can be found inside fullEmail
		List<ItemPosition> list = new ArrayList<>();
		if (StringUtil.isNullOrEmpty(allEmail) || StringUtil.isNullOrEmpty(start))
			return list;
				
		allEmail = allEmail.toLowerCase();
		start = start.toLowerCase();				
		int fromIndex = 0;
		while(true)
		{
			int startIndex = allEmail.indexOf(start, fromIndex);
			if (startIndex == -1)
				break;
			
			if (positionMatches(allEmail, startIndex))
				list.add(new ItemPosition(startIndex, start.length()));
			
			fromIndex = startIndex + start.length();
		}
		return list;
	}
		
	/**
	 * "@@" gives false, "a" gives true.
	 */
	public static boolean isEmailCorrect(String email)
	{
		// Email should at least contain one number or a letter
		if (email == null)
			return false;
		int length = email.length();
		if (length == 0)
			return false;
		for (int i=0; i<length; i++)
		{
			char ch = email.charAt(i);
			if (Character.isLetterOrDigit(ch))
				return true;
		}
		return false;
	}
}
