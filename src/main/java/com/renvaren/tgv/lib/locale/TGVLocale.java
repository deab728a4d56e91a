package com.renvaren.tgv.lib.locale;

/**
 * This API allows access to set the locale
 */
public final class TGVLocale {
    /** 
     * Get a singleton instance of this object. 
     * If no TGV instance has yet been created this must be called by the application on the main thread. 
     */
    public static synchronized TGVLocale getInstance() {
        // Created lazily under the class lock, so there is one instance per process.
        if (instance == null) {
            instance = new TGVLocale();
        }
        return instance;
    }
    
    /**
     * Sets the locale using a standard RFC 3066 naming convention
     * @param locales
     * @return true if successfully set
     */
    public boolean set(TGVLocaleLocales locales) {
        // The enum is sent to native code as its RFC 3066 tag string. A native return of 1 is the
        // only success value.
        return (nativeSet(locales.toRFC3066Format())==1);
    }
    
    /**
     * Sets the locale using a locale identifier integer
     * @param localeId - the locale identifier
     * @return true if successful
     */
    public boolean setFromLocaleId(int localeId) {
        // The identifier goes to native code unchanged, with no validation here.
        return (nativeSetFromLocaleId(localeId)==1);
    }
    
    /**
     * Sets the timezone offset from UTC
     * @param hours
     * @param minutes
     * @return true if successful
     */
    public boolean setUtcDifference( int hours, int minutes) {
        // Hours and minutes are passed separately and unchecked. The sign convention is decided by
        // native code.
        return (nativeSetUtcDifference(hours,minutes)==1);
    }
    
    /**
     * Sets the number conventions to be used when formatting numbers and lengths
     * @param strThousandSeparator Thousand separator, may be null
     * @param strDecimalSeparator Decimal separator, may be null
     * @param strGroupSeparator Group separator, may be null
     * @return true if setting conventions are successful
     */
    public boolean setNumberConventions(String strThousandSeparator, String strDecimalSeparator, 
            String strGroupSeparator) {
        return (nativeSetNumberConventions( strThousandSeparator, strDecimalSeparator, strGroupSeparator ) == 1);
    }
    
    /**
     * Sets the number conventions to be used when formatting numbers and lengths
     * @param strThousandSeparator Thousand separator, may be null
     * @param strDecimalSeparator Decimal separator, may be null
     * @return true if setting conventions are successful
     */
    public boolean setNumberConventions(String strThousandSeparator, String strDecimalSeparator) {
        // The omitted group separator is passed as null, which this API documents as allowed.
        return (nativeSetNumberConventions( strThousandSeparator, strDecimalSeparator, null ) == 1);
    }
    
    /**
     * Sets the number conventions to be used when formatting numbers and lengths
     * @param strThousandSeparator Thousand separator
     * @return true if setting conventions are successful
     */
    public boolean setNumberConventions(String strThousandSeparator) {
        // Both the decimal and the group separator are passed as null.
        return (nativeSetNumberConventions( strThousandSeparator, null, null ) == 1);
    }
    
    /**
     * Sets the date and time strings to be used.
     * 
     * @param strDateFormat
     * @param strTimeFormat
     * @param strPmStr
     * @param strAmStr
     * @param arrayLongDayNames
     * @param arrayShortDayNames
     * @param arrayLongMonthNames
     * @param arrayShortMonthNames
     * @param arrayLongAmPmNames
     * @return true if the settings were successful
     */
    public boolean setDateStrings(
            String strDateFormat, 
            String strTimeFormat, 
            String strPmStr, 
            String strAmStr,
            String[] arrayLongDayNames,
            String[] arrayShortDayNames,
            String[] arrayLongMonthNames,
            String[] arrayShortMonthNames,
            String[] arrayLongAmPmNames) {
        // The arrays go to native code as given. No element count or null check is done in Java.
        return nativeSetDateStrings(strDateFormat, strTimeFormat, strPmStr, strAmStr, 
                                    arrayLongDayNames, arrayShortDayNames, arrayLongMonthNames,
                                    arrayShortMonthNames, arrayLongAmPmNames) == 1;
    }
    
    //***********************************************************************
    // Private Interface
    //***********************************************************************
    //Only one per application
    private static TGVLocale instance = null;
    
    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private TGVLocale() {}
    //Native
    private native int nativeSet(String strLocale);
    private native int nativeSetFromLocaleId(int localeId);
    private native int nativeSetNumberConventions( String strThousandSeparator,
                                                   String strDecimalSeparator, 
                                                   String strGroupSeparator );
    private native int nativeSetUtcDifference(int hours, int minutes); 
    private native int nativeSetDateStrings(
            String strDateFormat, 
            String strTimeFormat, 
            String strPmStr, 
            String strAmStr,
            String[] arrayLongDayNames,
            String[] arrayShortDayNames,
            String[] arrayLongMonthNames,
            String[] arrayShortMonthNames, 
            String[] arrayLongAmPmNames);
}
