/*
 * Converts between text, millisecond stamps and Calendar values, shifts stamps between time zones,
 * and checks whether a time of day falls inside an "HHmm" range. Ten shared instances, one per
 * pattern string, each keep a single flag that picks a branch in parseToCalendar and format. The
 * static helpers reuse those instances, mostly FORMATTER_HHMM_NOSPLIT for parsing and
 * FORMATTER_HHMM for output. Calendars are built from the device default zone unless a zone is
 * named, so parsed and formatted fields follow the device clock.
 */
package dk.melvania.dme.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.exceptions.DmeNotImplementedException;
import dk.melvania.dme.exceptions.DmeWrongArgumentException;
import dk.melvania.dmemail.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateTimeUtil {

	/**
	 * The L suffix makes each product a long.
	 */
	public final static long ONE_DAY_MILLIS = 24*60*60*1000L;
	public final static long ONE_HOUR_MILLIS = 60*60*1000L;
	public final static long ONE_MINUTE_MILLIS = 60*1000L;

	/**
	 * These strings act only as keys that the private constructor compares against. No date
	 * formatter reads them, so the letters carry no meaning beyond picking a branch.
	 */
	public final static String PATTERN_FORMATTER_FULL_DISPLAY = "yyyy-MM-dd, HH:mm";
	public final static String PATTERN_FORMATTER_FULL = "yyyy-MM-dd'T'HH:mm";
	public final static String PATTERN_FORMATTER_FULL_WITH_SECONDS = "yyyy-MM-dd'T'HH:mm:ss";
	public final static String PATTERN_FORMATTER_FULL_NOSPLIT_WITH_SECONDS = "yyyyMMdd'T'HHmmss";
	public final static String PATTERN_FORMATTER_START_DAY = "yyyy-MM-dd'T'00:00";
	public final static String PATTERN_FORMATTER_END_DAY = "yyyy-MM-dd'T'23:59";
	public final static String PATTERN_FORMATTER_HHMM_NOSPLIT = "HHmm";
	public final static String PATTERN_FORMATTER_HHMM = "HH:mm";
	public final static String PATTERN_FORMATTER_YYYY_MM_DD = "yyyy-MM-dd";
	public final static String PATTERN_FORMATTER_DDMMYY = "dd/mm/yy";

    // FORMATTERS
    // -----------------
    public static final DateTimeUtil FORMATTER_FULL_DISPLAY = new DateTimeUtil(PATTERN_FORMATTER_FULL_DISPLAY);
	public static final DateTimeUtil FORMATTER_FULL = new DateTimeUtil(PATTERN_FORMATTER_FULL);
	public static final DateTimeUtil FORMATTER_FULL_WITH_SECONDS = new DateTimeUtil(PATTERN_FORMATTER_FULL_WITH_SECONDS);
	public static final DateTimeUtil FORMATTER_FULL_NOSPLIT_WITH_SECONDS = new DateTimeUtil(PATTERN_FORMATTER_FULL_NOSPLIT_WITH_SECONDS);
	public static final DateTimeUtil FORMATTER_START_DAY = new DateTimeUtil(PATTERN_FORMATTER_START_DAY);
	public static final DateTimeUtil FORMATTER_END_DAY = new DateTimeUtil(PATTERN_FORMATTER_END_DAY);
	public static final DateTimeUtil FORMATTER_HHMM_NOSPLIT = new DateTimeUtil(PATTERN_FORMATTER_HHMM_NOSPLIT);
	public static final DateTimeUtil FORMATTER_HHMM = new DateTimeUtil(PATTERN_FORMATTER_HHMM);
	public static final DateTimeUtil FORMATTER_DDMMYY = new DateTimeUtil(PATTERN_FORMATTER_DDMMYY);
	public static final DateTimeUtil FORMATTER_YYYY_MM_DD = new DateTimeUtil(PATTERN_FORMATTER_YYYY_MM_DD);


	/**
	 * One-hot selector: the constructor sets exactly one of these to true, and parseToCalendar and
	 * format test them in a fixed order to choose their branch.
	 */
	private boolean
			formatterFullDisplay,
			formatterFull,
			formatterFullWithSeconds,
			formatterFullNoSplitWithSeconds,
			formatterStartDay,
			formatterEndDay,
			formatterHHMMNoSplit,
			formatterHHMM,
			formatterDDMMYY,
			formatterYYYY_MM_DD;


	/**
	 * Compares the pattern with each known constant and sets the matching flag. Any other string
	 * throws DmeNotImplementedException, so an unknown format fails when the instance is built,
	 * not when it is used.
	 */
	private DateTimeUtil(String pattern) {

		if(pattern.equals(PATTERN_FORMATTER_FULL)) {
			this.formatterFull = true;
			
		} else if(pattern.equals(PATTERN_FORMATTER_FULL_WITH_SECONDS)) {
			this.formatterFullWithSeconds = true;
			
		} else if(pattern.equals(PATTERN_FORMATTER_FULL_NOSPLIT_WITH_SECONDS)) {
			this.formatterFullNoSplitWithSeconds = true;
			
		} else if(pattern.equals(PATTERN_FORMATTER_START_DAY)) {
			this.formatterStartDay = true;
			
		} else if(pattern.equals(PATTERN_FORMATTER_END_DAY)) {
			this.formatterEndDay = true;
						
		} else if(pattern.equals(PATTERN_FORMATTER_HHMM_NOSPLIT)) {
			this.formatterHHMMNoSplit = true;
			
		} else if(pattern.equals(PATTERN_FORMATTER_HHMM)) {
			this.formatterHHMM = true;
			
		} else if(pattern.equals(PATTERN_FORMATTER_DDMMYY)) {
			this.formatterDDMMYY = true;
			
		} else if(pattern.equals(PATTERN_FORMATTER_YYYY_MM_DD)) {
			this.formatterYYYY_MM_DD = true;
			
		} else if(pattern.equals(PATTERN_FORMATTER_FULL_DISPLAY)) {
			this.formatterFullDisplay = true;
			
		} else {
			throw new DmeNotImplementedException("Unknown pattern "+pattern);
		}		
	}	


    /**
     * Turns a zone offset in milliseconds into "±HH:MM", optionally prefixed with "GMT ". For
     * example, 19,800,000 ms gives 330 minutes, then 5 hours and 30 minutes, which prints as
     * "+05:30".
     */
    public static String getGmtByRawOffset(int rawOffset, boolean gmtPrefix) {
        boolean positive = (rawOffset >= 0);
        rawOffset = Math.abs(rawOffset);
        
        // Despite its name, this holds total whole minutes here. The next two lines split it into
        // minutes under 60 and whole hours.
        int hours = rawOffset/(60*1000);
        int minutes = hours>=60 ? hours%60 : hours;
        hours = hours/60;
        
        String sign = positive ? "+" : "-";
        String s = (gmtPrefix ? "GMT " : "") 
                + sign
                + StringUtil.formatDigit2Chars(hours)
                + ":"
                + StringUtil.formatDigit2Chars(minutes);
        return s;
    }	
	
	/**
	 * Uses the current instance's pattern, so it throws for the same patterns that parseToCalendar
	 * rejects.
	 */
	public Date parse(String text) {
		Calendar calendar = parseToCalendar(text);
		return calendar.getTime();
	}

	/**
	 * Only the HH:mm, HHmm, full, full-with-seconds, no-split and start-of-day instances can
	 * parse. Display, end-of-day, dd/mm/yy and yyyy-MM-dd reach the final throw.
	 */
	public Calendar parseToCalendar(String text) {

		if(text == null) text = "";

		Calendar util = Calendar.getInstance();
		// Starts from epoch zero in the default zone. Any field the text does not set keeps its
		// value from that instant, so parsed times-of-day all share the same base day and can be
		// compared as millis.
		util.setTimeInMillis(0);
		
		if(formatterHHMMNoSplit || formatterHHMM) {
			text = text.replace(":", "");
			// Left-pads short input to four digits, so "930" becomes "0930" (09:30) and empty text
			// becomes "0000". Characters past the fourth are ignored.
			if(text.length() < 4) {
				String preZero = "0000".substring(text.length());
				text = preZero + text;
			}
			
			int hour = StringUtil.getInt(text.substring(0,2));
			int min = StringUtil.getInt(text.substring(2,4));
			
			util.set(Calendar.HOUR_OF_DAY, hour);
			util.set(Calendar.MINUTE, min);
			
			return util;
		}

		if(formatterFull || formatterFullWithSeconds || formatterFullNoSplitWithSeconds || formatterStartDay) {

			// Empty text returns the epoch-zero calendar unchanged instead of failing.
			if(text.length() == 0) {
				return util;
			}				

			// Strips separators so both the split and no-split patterns reduce to a plain digit
			// string: yyyyMMdd, then HHmm, then optional ss.
			text = text.replace("-", "").replace(":", "").replace("T","");
			
			// Fewer than eight digits cannot hold a full date, so the epoch calendar is returned.
			// A 16-character yyyy-MM-ddTHH:mm strips to 12 digits, and the six appended zeros
			// bring it to 18. That makes the hour, minute and second substrings below always in
			// range.
			if(text.length() < 8) {
				return util;
			} else if(text.length() < 14) {
				text += "000000";
			}
			
			int year = StringUtil.getInt(text.substring(0,4));
			// Calendar.MONTH is zero-based, so the two-digit month is lowered by one.
			int month = StringUtil.getInt(text.substring(4,6)) - 1;
			int day = StringUtil.getInt(text.substring(6,8));
			
			util.set(Calendar.YEAR, year);
			util.set(Calendar.MONTH, month);
			util.set(Calendar.DAY_OF_MONTH, day);
			
			if(formatterStartDay) {
				util.set(Calendar.HOUR_OF_DAY, 0);
				util.set(Calendar.MINUTE, 0);
				
			} else {			
				int hour = StringUtil.getInt(text.substring(8,10));
				int min = StringUtil.getInt(text.substring(10,12));
				
				util.set(Calendar.HOUR_OF_DAY, hour);
				util.set(Calendar.MINUTE, min);
				
				if(formatterFullWithSeconds || formatterFullNoSplitWithSeconds) {
					// Takes everything from index 12 to the end. For 14 digits that is the
					// two-digit seconds; for padded input it is the appended zeros.
					int sec = StringUtil.getInt(text.substring(12));
					util.set(Calendar.SECOND, sec);
				}
			}
			return util;
		} 
		
		throw new DmeNotImplementedException("Unknown pattern");
	}
	
	/**
	 * Reads fields through the calendar's own zone. The start-of-day and end-of-day branches
	 * ignore the calendar's time and write fixed 00:00 and 23:59.
	 */
	public String format(Calendar util) {

		if(formatterFull || formatterFullWithSeconds) { // ----------------------------
			return getYYYYMMDD(util,"-") + "T" + getHHMM(util, ":", formatterFullWithSeconds);
		} else if(formatterFullDisplay) { // ----------------------------
			return getYYYYMMDD(util,"-") + ", " + getHHMM(util, ":", false);
		} else if(formatterFullNoSplitWithSeconds) { // -------------------------------
			return getYYYYMMDD(util,"") + "T" + getHHMM(util, "", true);
		} else if(formatterStartDay) { // ----------------------------
			return getYYYYMMDD(util,"-") + "T" +  "00:00";
		} else if(formatterEndDay) { // ----------------------------
			return getYYYYMMDD(util,"-") + "T" +  "23:59";
		} else if(formatterHHMMNoSplit) { // ----------------------------
			return getHHMM(util, "", false);
		} else if(formatterHHMM) { // ----------------------------
			return getHHMM(util, ":", false);
		} else if(formatterDDMMYY) { // ----------------------------
			return getDDMMYY(util, "/");
		} else if(formatterYYYY_MM_DD) { // ----------------------------
			return getYYYYMMDD(util, "-");
		} else {
			throw new DmeNotImplementedException("Unknown pattern");
		}		
	}

	/**
	 * Interprets the stamp in the device default zone before formatting.
	 */
	public String format(long dateTimeUTC) {
		Calendar util = Calendar.getInstance();
		util.setTimeInMillis(dateTimeUTC);
		
		return format(util);	
	}
	
	public String format(Date date) {
		Calendar util = Calendar.getInstance();
		util.setTime(date);
		
		return format(util);
	}
	
	
	/**
	 * Converts from local device time (milliseconds helper) to 
	 * a server timezone time (id). 
	 * 
	 * 
	 * @param localTime (milliseconds helper)
	 * @param toServerTimeZoneId
	 * @return 
	 */
	public static long timeToServer(long localTime, String toServerTimeZoneId) {
		// Returns the stamp untouched when the target zone has the device's rules or the id is
		// empty.
		if (isSameToDeviceTimezone(toServerTimeZoneId)) {
			return localTime;
		}

		String fromLocalTimeZoneId = TimeZone.getDefault().getID();
		return shiftTimeFromOneToAnotherTimezone(localTime, fromLocalTimeZoneId, toServerTimeZoneId);
	}

    /**
     * Be careful!
     *
     * @param timeMs
     * @param fromTimeZoneId
     * @param toTimeZoneId
     * @return
     */
    public static long shiftTimeFromOneToAnotherTimezone(long timeMs, String fromTimeZoneId, String toTimeZoneId) {
        // Both offsets are evaluated at the same instant, so daylight-saving state is taken at
        // that moment. Example: from +1h to +3h gives a shift of +2h added to timeMs.
        int offsetCurrent = TimeZone.getTimeZone(fromTimeZoneId).getOffset(timeMs);
        int offsetServer = TimeZone.getTimeZone(toTimeZoneId).getOffset(timeMs);

        //-----------------
        int shift = offsetServer - offsetCurrent;
        return timeMs + shift;
    }

	/**
	 * The reverse of the server shift. It adds the device offset minus the region offset, so a
	 * region at +3h seen on a +1h device moves back by 2h.
	 */
	public static long shiftTimeToDeviceTimezone(long regionTimeMs, String regionTimeZoneId) {
		int offsetCurrent = TimeZone.getDefault().getOffset(regionTimeMs);
		int offsetServer = TimeZone.getTimeZone(regionTimeZoneId).getOffset(regionTimeMs);

		//-----------------
		int shift = offsetCurrent - offsetServer;
		return regionTimeMs + shift;
	}

	public static boolean isSameToDeviceTimezone(String otherTimeZoneId) {
		TimeZone tzGDM = TimeZone.getTimeZone(otherTimeZoneId);
		TimeZone tzCurrent = TimeZone.getDefault();

		// hasSameRules compares offsets and daylight-saving rules rather than ids, so differently
		// named zones with identical rules count as the same.
		boolean isSameToDeviceTimezone = tzCurrent.hasSameRules(tzGDM) || StringUtil.isNullOrEmpty(otherTimeZoneId);

		return isSameToDeviceTimezone;
	}

	/**
	 * 
	 * @param value (milliseconds helper)
	 * @param serverTimezoneId
	 * @return
	 */
	public static long timeToDeviceTimeZone(long value, final String serverTimezoneId) {
		if (isSameToDeviceTimezone(serverTimezoneId)) {
			return value;
		}

		return shiftTimeToDeviceTimezone(value, serverTimezoneId);
	}
	
	
	/**
	 * The year is not zero-padded. The month is raised by one because Calendar.MONTH is
	 * zero-based.
	 */
	private static String getYYYYMMDD(Calendar util, String symbol) {
		return ("" + util.get(Calendar.YEAR))
				+ symbol + StringUtil.formatDigit2Chars(util.get(Calendar.MONTH) + 1)
				+ symbol + StringUtil.formatDigit2Chars(util.get(Calendar.DAY_OF_MONTH));
	}

	private static String getDDMMYY(Calendar util, String symbol) {
		String year = "" + util.get(Calendar.YEAR);
		// Keeps only the last two digits of the year. A year of two digits or fewer is used as is.
		if(year.length() > 2) {
			year = year.substring(year.length()-2);
		}

		return StringUtil.formatDigit2Chars(util.get(Calendar.DAY_OF_MONTH))
				+ symbol + StringUtil.formatDigit2Chars(util.get(Calendar.MONTH) + 1)
				+ symbol + year;
	}
	
	/**
	 * Seconds are appended, with the same separator, only when second is true.
	 */
	private static String getHHMM(Calendar util, String symbol, boolean second) {
		return StringUtil.formatDigit2Chars(util.get(Calendar.HOUR_OF_DAY))
				+ symbol + StringUtil.formatDigit2Chars(util.get(Calendar.MINUTE))
				+ (second ? symbol + StringUtil.formatDigit2Chars(util.get(Calendar.SECOND)) : "");
	}

	
	public static boolean isWeekend(long stamp) {
		Calendar util = Calendar.getInstance();
		util.setTimeInMillis(stamp);				
		return isWeekend(util);
	}
	
	public static boolean isWeekend(Calendar util) {
		//java.util.Calendar.SUNDAY = 1, MONDAY = 2 ... SATURDAY = 7  
		int dayOfWeek = util.get(Calendar.DAY_OF_WEEK);
		return (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY); 
	}
	
	public static Calendar getTime_ValueMin(String valueHHMM) {
		valueHHMM = StringUtil.nullToEmpty(valueHHMM);
		valueHHMM = valueHHMM.replace(":", "");
		// An empty value or a bare "0" means the open start of the day, 00:00 on the epoch base
		// day. "0000" is not treated as this case and parses to the same time through the
		// formatter.
		if(StringUtil.isNullOrEmpty(valueHHMM) || valueHHMM.equals("0")) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(0);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			return c;
		}
		
		return DateTimeUtil.FORMATTER_HHMM_NOSPLIT.parseToCalendar(valueHHMM);
	}
	
	public static Calendar getTime_ValueMax(String valueHHMM) {
		valueHHMM = StringUtil.nullToEmpty(valueHHMM);
		valueHHMM = valueHHMM.replace(":", "");
		// An empty value or a bare "0" means the open end of the day, 23:59. Any other value,
		// including "0000", is parsed, so "0000" yields 00:00 here.
		if(StringUtil.isNullOrEmpty(valueHHMM) || valueHHMM.equals("0")) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(0);
			c.set(Calendar.HOUR_OF_DAY, 23);
			c.set(Calendar.MINUTE, 59);			
					
			return c;
		}
		
		return DateTimeUtil.FORMATTER_HHMM_NOSPLIT.parseToCalendar(valueHHMM);
	}	
	
	/**
	 * Compares raw millis with inclusive bounds. The three calendars must share a base day, as the
	 * epoch-based helpers ensure, for this to compare times of day.
	 */
	public static boolean isBetween(Calendar cTest, Calendar cMin, Calendar cMax) {
		long test = cTest.getTimeInMillis();
		long min = cMin.getTimeInMillis();
		long max = cMax.getTimeInMillis();
		boolean valid = (min <= test && max >= test);
		return valid;
	}
	
	public static String formatHHMMRange(String startHHMM, String stopHHMM) {
		Calendar min = DateTimeUtil.getTime_ValueMin(startHHMM);
		Calendar max = DateTimeUtil.getTime_ValueMax(stopHHMM);

		String text = DateTimeUtil.FORMATTER_HHMM.format(min)
				+ "-"
				+ DateTimeUtil.FORMATTER_HHMM.format(max);
		return text;

	}
	
	/**
	 * The stamp is read in GMT to get hour and minute. The range check then rebuilds that hour and
	 * minute in the default zone on the epoch day. A stamp that is not a valid long is reported
	 * with the raw range text.
	 */
	public static void throwOnWrongRange(String startHHMM, String stopHHMM,
			String stampUTC) {
		
		Calendar cChoosed = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		try {
			cChoosed.setTimeInMillis(Long.parseLong(stampUTC));			
		} catch(Exception err) {
			throw new DmeWrongArgumentException(GApp.instance.getString(R.string.qtn_interval_warn) + " " +startHHMM+ "-" +stopHHMM);
		}
		
		int hour = cChoosed.get(Calendar.HOUR_OF_DAY);
		int min = cChoosed.get(Calendar.MINUTE);
		DateTimeUtil.throwOnWrongRange(startHHMM, stopHHMM, hour, min);
	}

	public static void throwOnWrongRange(String startHHMM, String stopHHMM, int hour, int minute) {

		Calendar cStart = DateTimeUtil.getTime_ValueMin(startHHMM);
		Calendar cEnd = DateTimeUtil.getTime_ValueMax(stopHHMM);

		// Built on the same epoch-zero base as getTime_ValueMin and getTime_ValueMax, so only hour
		// and minute decide the comparison.
		Calendar cChoosed = Calendar.getInstance();
		cChoosed.setTimeInMillis(0);
		cChoosed.set(Calendar.HOUR_OF_DAY, hour);
		cChoosed.set(Calendar.MINUTE, minute);

		boolean between = DateTimeUtil.isBetween(cChoosed, cStart, cEnd);
		if (!between) {
			String valid = "" + DateTimeUtil.FORMATTER_HHMM.format(cStart) + "-" + DateTimeUtil.FORMATTER_HHMM.format(cEnd);
			throw new DmeWrongArgumentException(GApp.instance.getString(R.string.qtn_interval_warn) + " " + valid);
		}
	}
	
	
	/**
	 * Picks the largest unit that fits. For example, 999 gives "999ms ", 60,000 gives "60sec ",
	 * 90,000 gives "1min ", and 3,660,000 gives "1(hours) 1(min) ". Minutes are floored
	 * throughout.
	 */
	public static String getTimeForLogs(long elapsed) {
		
		if(elapsed < 1000) {
			return elapsed +"ms ";
		}
		
		if(elapsed <= 60*1000) {			
			return (elapsed/1000) + "sec ";
		}
		if(elapsed <= (60*60*1000)) { // until one hour				
			return (elapsed/(60*1000)) + "min ";
		}
		if(elapsed <= (24*60*60*1000)) { // until one day	
			
			elapsed = elapsed/(60*1000);
			int hours = (int) elapsed/60;
			int minutes = (int) elapsed%60;			
			return hours + "(hours) "	+ minutes + "(min) ";						
		}
		
		// Beyond one day, the value is split into whole minutes, then hours, then days. For
		// example, 90,000,000 ms is 1,500 min: 0 minutes, 25 hours giving 1 hour, and 1 day.
		elapsed = elapsed/(60*1000);				
		int minutes = (int) elapsed%60;
		elapsed = elapsed/60;
		int hours = (int) elapsed%24;
		elapsed = elapsed/24;
		int days = (int) elapsed;

		return days + "(days) " + hours + "(hours) "	+ minutes + "(min) ";					
	}


	public static String getUserTime(long stamp) {
		// Zero or negative stamps give an empty string rather than an epoch time. The Date
		// overload below has no such guard.
		if (stamp <= 0) return "";

		java.text.DateFormat dateFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
		String friendlyDate = dateFormat.format(new Date(stamp));

		return friendlyDate;
	}

	public static String getUserDateTime(long stamp) {
		if (stamp <= 0) return "";

		Date date = new Date(stamp);
		return getUserDateTime(date);
	}

	public static String getUserDateTime(Date date) {
		java.text.DateFormat dateFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT);
		String friendlyDate = dateFormat.format(date);

		return friendlyDate;
	}

	public static boolean sameDay(long stamp, long stampOth) {
		Calendar left = Calendar.getInstance();
		left.setTimeInMillis(stamp);
		Calendar right = Calendar.getInstance();
		right.setTimeInMillis(stampOth);
		return sameDay(left, right);
	}

	public static boolean sameDay(Date left, Date right) {
		Calendar left2 = Calendar.getInstance();
		left2.setTime(left);
		Calendar right2 = Calendar.getInstance();
		right2.setTime(right);
		return sameDay(left2, right2);
	}

	/**
	 * Day-of-year and year are each read in their own calendar's zone, so calendars in different
	 * zones are compared by their local dates.
	 */
	public static boolean sameDay(Calendar left, Calendar right) {
		boolean sameDayYear = left.get(Calendar.DAY_OF_YEAR) == right.get(Calendar.DAY_OF_YEAR);
		boolean sameYear = left.get(Calendar.YEAR) == right.get(Calendar.YEAR);

		return sameDayYear && sameYear;
	}

	public static boolean isYesterday(Calendar calendar) {
		Calendar yesterday = Calendar.getInstance();
		// Adding -1 to DAY_OF_YEAR rolls over into the previous year when needed, so January 1st
		// still finds December 31st.
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		return sameDay(calendar, yesterday);
	}


	public static Calendar getCalendarUTC() {
		// "GMT+0" gives a zero-offset zone with no daylight saving.
		return Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
	}

	public static String getTimeZoneID() {
		Calendar calendar = Calendar.getInstance();
		return calendar.getTimeZone().getID();
	}

	
	public static Calendar getCurrentCalendarHHMM(String hhmm) {
		// parse goes through parseToCalendar on the HHmm instance, so hhmm may carry a colon or
		// fewer than four digits. Date.getHours and Date.getMinutes read in the default zone,
		// which matches the zone the parse used.
		Date base = DateTimeUtil.FORMATTER_HHMM_NOSPLIT.parse(hhmm);
		Calendar now = Calendar.getInstance();
		now.set(Calendar.HOUR_OF_DAY, base.getHours());
		now.set(Calendar.MINUTE, base.getMinutes());
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		return now;
	}
	/**
	 * @param cDate (millis)
	 * @return
	 */
	public static Calendar getCalendarHHMM(String hhmm, long cDate) {
		// Keeps the date of cDate in the default zone and replaces its time with hhmm, zeroing
		// seconds and milliseconds.
		Date base = DateTimeUtil.FORMATTER_HHMM_NOSPLIT.parse(hhmm);
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(cDate);
		date.set(Calendar.HOUR_OF_DAY, base.getHours());
		date.set(Calendar.MINUTE, base.getMinutes());
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		return date;
	}

    public static long getMillis(int hours, int minutes) {
        // Multiplying by long literals keeps large hour counts from overflowing int arithmetic.
        return (hours * 60L * 60L * 1000L) + (minutes * 60L * 1000L);
    }
	
	@SuppressLint("NewApi")
	public static String getFriendlyDate(Context context, long messageDate, boolean withTime, boolean showExactIfToday) {

		Calendar cMessage = Calendar.getInstance();
		cMessage.setTimeInMillis(messageDate);
		Calendar cNow = Calendar.getInstance();

		// Today always shows only the locale time format, whatever withTime asks for.
		if(sameDay(cMessage, cNow)) { // Today
			return android.text.format.DateFormat.getTimeFormat(context).format(cMessage.getTime());
		}		

		java.text.DateFormat dateFormat = null;
		String day = null;

		// Less than a week ago, show the day
		if(isYesterday(cMessage)) { // Yesterday.
			day = GApp.instance.getString(R.string.Yesterday);					
		} else if (messageDate >= (System.currentTimeMillis() - (7 * ONE_DAY_MILLIS)) && (Build.VERSION.SDK_INT >= 9)) {
			day = cMessage.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
		} else {
			dateFormat = android.text.format.DateFormat.getDateFormat(context);			
			day = dateFormat.format(cMessage.getTime());
		}

		if(!withTime) {
			return day;
		}

		dateFormat =  android.text.format.DateFormat.getTimeFormat(context);
		return day + " " + dateFormat.format(cMessage.getTime());
	}


	public static String getFriendlyTime(Context ctx, long time) {
		Calendar cMessage = Calendar.getInstance();
		cMessage.setTimeInMillis(time);
		
		java.text.DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(ctx);
		String timeString = dateFormat.format(cMessage.getTime());
		return timeString;
	}
    
    public static String getFriendlyTime(long stamp) {
        Calendar util = Calendar.getInstance();
        util.setTimeInMillis(stamp);
        
        // Formats as HH:mm in the default zone, unlike getFriendlyTime(Context, long), which
        // follows the locale's 12- or 24-hour time format.
        return DateTimeUtil.FORMATTER_HHMM.format(util);
    }

    public static String getFriendlyTimeYYYYMMDD(long stamp) {
        Calendar util = Calendar.getInstance();
        util.setTimeInMillis(stamp);

        return DateTimeUtil.FORMATTER_YYYY_MM_DD.format(util);
    }

    public static long getMillisFromHours(int hours) {
        return hours * 60L * 60L * 1000L;
    }

    public static long getMillisFromMinutes(int minutes) {
        return minutes * 60L * 1000L;
    }


}
