/*
 * Decides whether a time-limited trial has run out by tracking its start date across several
 * files, one in the app data directory and others on external storage. getStartDate reads every
 * file, takes the earliest valid date (or now if none), caches it in static fields and writes it
 * back to files that lack it; getEndDate adds trialLength days. Each file holds a 4-byte header,
 * the 4-byte version, then the decimal timestamp masked by garble. Since isTimeLimitedTrialVersion
 * returns false, trialPeriodOver answers TGVTRIAL_OK without touching any file.
 */
package com.renvaren.tgv.lib;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Random;

public final class TGVTrial {

    public static final int TGVTRIAL_OK = 0;
    public static final int TGVTRIAL_OVER = 1;
    
    // if starting a new version, update and fill in this value
    static final int version = 803010;
    
    /**
     * polled and startDate cache the first getStartDate result for the life of the process.
     */
    static private boolean polled = false;
    static private Date startDate = null;
    
    // return TGVTRIAL_OVER if trial period is over or wrong date/time
    public static int trialPeriodOver(Context context) {
        if (!isTimeLimitedTrialVersion()) {
            return TGVTRIAL_OK;
        }

        Date startDate = getStartDate(context);
        Date endDate = getEndDate(context);
        Date dateNow = new Date();

        // A null date means the start date could not be stored; a start date in the future also
        // counts as over.
        if ( ( startDate == null ) || ( endDate == null ) || 
             dateNow.after(endDate) || dateNow.before(startDate) )
        {
            return TGVTRIAL_OVER;
        }

        return TGVTRIAL_OK;
    }
    
    // arbitrary, but ensures that the same key is always used
    private static final long seed = 803010L;
    
    public static boolean isTimeLimitedTrialVersion() {
        return false;
    }
    
    private static native int trialLength();
    
    public static int getTimeLimit() {
        return trialLength();
    }
    
    public static Date getEndDate(Context context) {
        Date startDate = getStartDate(context);
        if (startDate == null) {
            return null;
        }

        // The long literals make the product long: 30 days is 30*86,400,000 = 2,592,000,000 ms,
        // which would overflow an int.
        return new Date( startDate.getTime() + ( trialLength() * 24l * 60l * 60l * 1000l ) );
    }

    /**
     * Result of reading one file: date stays null when the file is missing, unreadable or
     * malformed, and oldVersion is set when its stored version is greater than this build's
     * version.
     */
    private static class DateFromFile {
        public File file = null;
        public Date date = null;
        public boolean oldVersion = false;
        
        public DateFromFile(File file) {
            this.file = file;
        }
    }

    private static void garble(byte[] buffer) {
        // Random with a fixed seed yields the same key bytes every time, and XOR is its own
        // inverse, so one call masks the buffer and a second call on the result restores the
        // original.
        byte[] key = new byte[buffer.length];
        Random rand = new Random(seed);
        rand.nextBytes(key);
        for(int i = 0; i < buffer.length; i++) {
            buffer[i] ^= key[i];
        }
    }

    private static void readDateFromFile(DateFromFile dateFromFile) {
        if(dateFromFile.file == null || !dateFromFile.file.exists()) {
            return;
        }
        try {
            InputStream is =  new FileInputStream(dateFromFile.file);
            if(is != null) {
                // The file length is taken before reading; the payload is everything after the 8
                // header bytes.
                int fileLength = (int) dateFromFile.file.length();
                int b1 = is.read();
                int b2 = is.read();
                int b3 = is.read();
                int b4 = is.read();
                // Assembles the four bytes little-endian, with b1 as the least significant.
                int magic = b1 & 0xFF | (b2 & 0xFF) << 8 | (b3 & 0xFF) << 16 | (b4 & 0xFF) << 24;
                if(magic == 0x30434553) {
                    b1 = is.read();
                    b2 = is.read();
                    b3 = is.read();
                    b4 = is.read();
                    int version = b1 & 0xFF | (b2 & 0xFF) << 8 | (b3 & 0xFF) << 16 | (b4 & 0xFF) << 24;
                    String date;
                    // A stored version at or below this build's version is accepted; a greater one
                    // sets oldVersion instead.
                    if(version <= TGVTrial.version) {
                        int totalRead = 0;
                        byte[] buffer = new byte[fileLength - 8];
                        while(totalRead < buffer.length) {
                            int read = is.read(buffer, totalRead, buffer.length - totalRead);
                            if(read == 0) {
                                break;
                            }
                            totalRead += read;
                        }
                        // A short read leaves date null, and any exception, such as parseLong
                        // rejecting a non-numeric payload, is swallowed with the same result.
                        if(totalRead == buffer.length) {
                            garble(buffer);
                            date = new String(buffer, 0, totalRead);
                            if(date != null) {
                                long timestamp = Long.parseLong(date);
                                dateFromFile.date = new Date(timestamp);
                            }
                        }
                    }
                    else {
                        dateFromFile.oldVersion = true;
                    }
                }
                is.close();
            }
        }
        catch(Exception e) {
        }
    }

    private static boolean writeDateToFile(DateFromFile dateFromFile, Date date) {
        if(dateFromFile.file == null) {
            return false;
        }
        boolean rc = true;
        try {
            // FileOutputStream truncates an existing file, so the new header and date replace the
            // old content.
            if(dateFromFile.file.exists() || dateFromFile.file.createNewFile()) {
                OutputStream os = new FileOutputStream(dateFromFile.file);
                if(os != null) {
                    os.write(0x53);
                    os.write(0x45);
                    os.write(0x43);
                    os.write(0x30);
                    // write keeps only the low 8 bits of its argument, so shifting by 0, 8, 16 and
                    // 24 emits the version least significant byte first, matching
                    // readDateFromFile.
                    os.write(TGVTrial.version);
                    os.write(TGVTrial.version >> 8);
                    os.write(TGVTrial.version >> 16);
                    os.write(TGVTrial.version >> 24);
                    // The timestamp is stored as decimal text, e.g. 1500 ms becomes the four bytes
                    // of "1500", and is then masked.
                    byte[] buffer = new Long(date.getTime()).toString().getBytes();
                    garble(buffer);
                    os.write(buffer);
                    os.close();
                }
                else {
                    rc = false;
                }
            }
            else {
                rc = false;
            }
        }
        catch(IOException e) {
            rc = false;
        }
        // The result is false unless the re-read file decodes to exactly the same millisecond
        // value as date.
        if(rc) {
            // Verify what we think we wrote is what we wrote!
            DateFromFile check = new DateFromFile(dateFromFile.file);
            readDateFromFile(check);
            if(date == null || check.date == null || date.compareTo(check.date) != 0) {
                rc = false;
            }
        }
        return rc;
    }
    
    /**
     * Keeps the earlier of the two dates, ignoring a null on either side: e.g. 1000 and 900 give
     * 900, and null with 900 gives 900.
     */
    private static Date combineDate(Date currentDate, DateFromFile dateFromFile) {
        if(currentDate == null) {
            currentDate = dateFromFile.date;
        } else if(dateFromFile.date != null && currentDate.compareTo(dateFromFile.date) > 0) {
            currentDate = dateFromFile.date;
        }
        return currentDate;
    }
    
    public synchronized static Date getStartDate(Context context) {
        // the date will not change, so poll for it once only
        if (polled) {
            return startDate;
        }

        // polled is set before any file is read, so even a failed lookup is not retried.
        polled = true;
        // start date is earliest of the given date and any date found on the
        // filesystem

        File datesFile = new File(context.getApplicationInfo().dataDir,"dates.db");
        TGVExternalStorage external = TGVExternalStorage.getTGVExternalStorageObject();
        File primaryDir = new File(external.getPrimaryExternalDrive(), "Android/data/");
        File primaryDatesFile = new File(primaryDir,".xfp");
        // When EXTERNAL_STORAGE or SECONDARY_STORAGE is unset, getenv returns null and File then
        // resolves ".xfp" on its own, relative to the working directory.
        File externalDatesFile = new File(System.getenv("EXTERNAL_STORAGE"), ".xfp");
        File secondaryDatesFile = new File(System.getenv("SECONDARY_STORAGE"), ".xfp");
        
        DateFromFile datesFileInfo = new DateFromFile(datesFile);
        DateFromFile primaryDatesFileInfo = new DateFromFile(primaryDatesFile);
        DateFromFile externalDatesFileInfo = new DateFromFile(externalDatesFile);
        DateFromFile secondaryDatesFileInfo = new DateFromFile(secondaryDatesFile);
        
        readDateFromFile(datesFileInfo);
        readDateFromFile(primaryDatesFileInfo);
        readDateFromFile(externalDatesFileInfo);
        readDateFromFile(secondaryDatesFileInfo);

        // On this path startDate stays null, so later calls return null instead of this Date(0).
        if(datesFileInfo.oldVersion || primaryDatesFileInfo.oldVersion ||
                externalDatesFileInfo.oldVersion || secondaryDatesFileInfo.oldVersion) {
            //An old version exists, expire immediately
            return new Date(0L);
        }
        
        Date checkDate = datesFileInfo.date;
        checkDate = combineDate(checkDate, primaryDatesFileInfo);
        checkDate = combineDate(checkDate, externalDatesFileInfo);
        checkDate = combineDate(checkDate, secondaryDatesFileInfo);
        
        // With no valid date in any file, the trial starts now.
        if(checkDate == null) {
            checkDate = new Date();
        }
        
        startDate = checkDate;

        if(!writeDateToFiles(context, startDate, datesFileInfo, primaryDatesFileInfo,
                             externalDatesFileInfo, secondaryDatesFileInfo)) {
            // could not store startDate properly; treat the trial as over
            startDate = null;
        }
        
        return startDate;
    }

    private static boolean writeDateToFiles(Context context, Date startDate,
                                            DateFromFile datesFileInfo, DateFromFile primaryDatesFileInfo,
                                            DateFromFile externalDatesFileInfo, DateFromFile secondaryDatesFileInfo) {
        boolean rc = true;
        
        File datesFile = datesFileInfo.file;
        // A file is rewritten only when it has no date or a different one; the non-short-circuit &
        // still runs later writes after an earlier one fails.
        if(datesFile != null && (datesFileInfo.date == null || datesFileInfo.date.compareTo(startDate) != 0)) {
            rc = rc & writeDateToFile(datesFileInfo, startDate);
        }
        
        File primaryDatesFile = primaryDatesFileInfo.file;
        if(primaryDatesFile != null && (primaryDatesFileInfo.date == null || primaryDatesFileInfo.date.compareTo(startDate) != 0)) {
            File parent = primaryDatesFileInfo.file.getParentFile();
            if(!parent.exists()) {
                try {
                    parent.mkdirs();
                }
                catch(Exception e) {
                }
            }
            // If the directory still cannot be created, the primary file is skipped and rc is left
            // unchanged.
            if(parent.exists()) {
                rc = rc & writeDateToFile(primaryDatesFileInfo, startDate);
            }
        }
        
        File externalDatesFile = externalDatesFileInfo.file;
        if(externalDatesFile != null && (externalDatesFileInfo.date == null || externalDatesFileInfo.date.compareTo(startDate) != 0)) {
            // Don't change the return code for this file
            writeDateToFile(externalDatesFileInfo, startDate);
        }
        
        File secondaryDatesFile = secondaryDatesFileInfo.file;
        if(secondaryDatesFile != null && (secondaryDatesFileInfo.date == null || secondaryDatesFileInfo.date.compareTo(startDate) != 0)) {
            // Don't change the return code for this file
            writeDateToFile(secondaryDatesFileInfo, startDate);
        }
        
        return rc;
    }
}
