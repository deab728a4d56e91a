/*
 * Writes and reads the app's text logs. When the class loads, a size-capped file handler is
 * attached to the root logger and a separate user log handler is opened; the user log is written
 * only through userlog, one plain line per call. A flush log collects text in memory and appends
 * it with a time header to external storage. A debug log appends text to external storage only
 * when its directory already exists. The read methods return at most the newest 1 MB or 100 KB of
 * a file, with a note of how much was skipped.
 */
package dk.melvania.dme.data;

import android.text.format.Time;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.DmeFormatter;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.DmeToast;
import dk.melvania.dme.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class DmeLogger
{
    /**
     * Writes only the message and a CRLF, with no time or level, so the user log holds plain lines
     * and the tab-separated tables.
     */
    public static class UserLogFormatter extends Formatter
    {
        @Override
        public String format(LogRecord record)
        {
            return record.getMessage() + "\r\n";
        }
    }

    // CONFIG
    private static final int LOG_FILE_SIZE_MAX = 1024;
    private static final String LOG_FILE = "dm_log0";

    /**
     * In kilobytes: 100 * 1024 gives a 102,400-byte cap for the user log file, the same window
     * getUserLogText reads.
     */
    private static final int USERLOG_FILE_SIZE_MAX = 100;
    private static final String USERLOG_FILE = "userlog";

    private static final String DEBUG_LOG_DIR = "/dme/debug/";
    private static final String DEBUG_LOG_FILE = "debuglog.txt";

    private static final String FLUSH_LOG_DIR = "/dme/";
    private static final String FLUSH_LOG_FILE = "flushlog.txt";

    public enum E_DEBUGLOG_STATUS
    {UNKNOWN, DISABLED, ENABLED};

    // LOCAL VARIABLES
    private static Logger logger;
    private static FileHandler userLogFileHandler;

    /**
     * Tri-state, so the external-storage probe in writeDebugLog runs once after each reset;
     * UNKNOWN means probe on the next write.
     */
    private static E_DEBUGLOG_STATUS isDebugLogEnabled;

    /**
     * A failure here is only printed and leaves the handlers unset. The debug status is set to
     * UNKNOWN either way.
     */
    static
    {
        try
        {
            String dir_name = new File("data/data/dk.melvania.dmemail", "log").getAbsolutePath();
            File dir = new File(dir_name);
            if (!dir.exists())
            {
                dir.mkdirs();
            }
            // %g is the FileHandler generation number; with a count of 1 the file name is dm_log0,
            // the same as LOG_FILE.
            String pattern = new File(dir_name, "/dm_log%g").getAbsolutePath();

            // Создание логгера
            initLogger(pattern, Level.FINE);

            // Создание отдельного лога для данных пользователя
            pattern = new File(dir_name, "/" + USERLOG_FILE).getAbsolutePath();
            initUserLogger(pattern, Level.FINE);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        isDebugLogEnabled = E_DEBUGLOG_STATUS.UNKNOWN;
    }


    private static void initLogger(String filePattern, Level logLevel)
    {
        // The empty name gives the root logger, so records from loggers that pass records up to
        // their parent land in this file. Its level is set to FINE even when the handler could not
        // be created.
        logger = Logger.getLogger("");

        FileHandler handler = null;
        try
        {
            // 1024 * 1024 = 1,048,576 bytes, one file, appending to what earlier runs wrote.
            handler = new FileHandler(
                    filePattern,
                    LOG_FILE_SIZE_MAX * 1024, // Максимальный размер файла (в байтах)
                    1, // Колличество файлов
                    true); // Append
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        if (handler != null)
        {
            handler.setFormatter(new DmeFormatter());
            logger.addHandler(handler);
        }

        logger.setLevel(logLevel);
    }


    /**
     * Копирует лог в dest_file
     */
    public static void copyLog(File dest_file)
    {
        File source_dir = G.instance.getDevice().getDmeLogPath();
        File source_file = new File(source_dir, LOG_FILE);
        FileUtil.copyFile(source_file.getAbsolutePath(), dest_file.getAbsolutePath(), true);
    }

    public static void deleteLogs()
    {
        deleteLog(LOG_FILE);
        deleteLog(USERLOG_FILE);
    }

    private static void deleteLog(String name)
    {
        final File log_file = new File(G.instance.getDevice().getDmeLogPath(), name);
        RandomAccessFile raf = null;
        try
        {
            // Truncates rather than deletes; opening in rw mode creates an empty file if none
            // exists.
            raf = new RandomAccessFile(log_file.getAbsolutePath(), "rw");
            raf.setLength(0);
        }
        catch (IOException e)
        {
            System.err.println(e);
        }
        finally
        {
            try
            {
                if (raf != null)
                {
                    raf.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }


    public static String getLogText()
    {
        String text = "";

        try
        {
            File log_file = new File(G.instance.getDevice().getDmeLogPath(), LOG_FILE);
            if (!log_file.exists()) return "";

            FileInputStream fis = new FileInputStream(log_file);
            StringBuffer sb = null;
            try
            {
                long log_file_len = log_file.length();
                // Only the last 1 MB is read: for a 1,572,864-byte file, 524,288 bytes are skipped
                // and the header reads skipped 512 Kb, total size is 1536 Kb.
                if (log_file_len > 1024 * 1024)
                {
                    String skipped = "";
                    long skip = log_file_len - 1024 * 1024;
                    skipped = "Log file: skipped " + (skip / 1024) + " Kb, total size is " + (log_file_len / 1024) + " Kb\n";
                    fis.skip(skip);

                    sb = FileUtil.readStream(fis);
                    text = skipped + sb.toString();
                }
                else
                {
                    sb = FileUtil.readStream(fis);
                    text = sb.toString();
                }
            }
            finally
            {
                // Runs on both normal and failing paths, after the buffer's text has already been
                // copied into text.
                if (sb != null) sb.setLength(0);
                FileUtil.closeStream(fis);
            }
        }
        catch (OutOfMemoryError e)
        {
            // An OutOfMemoryError while reading becomes this message; any other failure gives an
            // empty string.
            text = "No memory is available to display logs";
        }
        catch (Exception e)
        {
            System.out.println("ERROR " + e.getMessage());
            e.printStackTrace();
            text = "";
        }

        return text;
    }



    // USER LOG
    private static void initUserLogger(String filePattern, Level logLevel)
    {
        try
        {
            // Cap of 100 * 1024 = 102,400 bytes, one file, appending across runs. This handler is
            // not added to a logger, so only userlog writes to it.
            userLogFileHandler = new FileHandler(
                    filePattern,
                    USERLOG_FILE_SIZE_MAX * 1024, // Максимальный размер файла (в байтах)
                    1, // Колличество файлов
                    true); // Append

            if (userLogFileHandler != null)
            {
                userLogFileHandler.setFormatter(new UserLogFormatter());
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Копирует лог в dest_file
     */
    public static void copyUserLog(File dest_file)
    {
        File source_dir = G.instance.getDevice().getDmeLogPath();
        File source_file = new File(source_dir, USERLOG_FILE);
        FileUtil.copyFile(source_file.getAbsolutePath(), dest_file.getAbsolutePath(), true);
    }

    /**
     * Publishes straight to the handler at INFO, so the root logger's level plays no part. If the
     * handler was never created, the resulting exception is printed and the line is lost.
     */
    public synchronized static void userlog(String msg)
    {
        try
        {
            userLogFileHandler.publish(new LogRecord(Level.INFO, msg));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public synchronized static void userlogTime(String msg)
    {
        // A new formatter is made on each call; the time goes after the message in brackets, in
        // dd.MM.yy HH:mm:ss form.
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy HH:mm:ss", Locale.getDefault());
        userlog(msg + " [" + df.format(new Date()) + "]");
    }

    /**
     * Пишем табличку статистики отправки данных.
     */
    public static void userlogWriteOutTable(int createdCnt, int updatedCnt, int deletedCnt)
    {
        // Opens a table that userlogWriteInTable closes, with the counts in tab-separated columns
        // under the header.
        userlog("-------------------------------------------");
        userlog("\t\tCreated\tUpdated\tDeleted");
        String res = String.format(Locale.getDefault(), "OUT:\t\t\t%d\t\t\t%d\t\t\t%d", createdCnt, updatedCnt, deletedCnt);
        userlog(res);
    }

    /**
     * Table of received data.
     *
     * @param createdCnt Count of items created during sync
     * @param updatedCnt Count of items updated during sync
     * @param deletedCnt Count of items deleted during sync
     * @param isAdditional Flag means more data follows after this iteration
     */
    public static void userlogWriteInTable(int createdCnt, int updatedCnt, int deletedCnt, boolean isAdditional)
    {
        String res = String.format(Locale.getDefault(), "IN:\t\t\t\t%d\t\t\t%d\t\t\t%d", createdCnt, updatedCnt, deletedCnt);
        userlog(res);
        // "more..." marks that another IN row will follow for the same sync.
        if (isAdditional)
        {
            userlog("-------------------------------------------" + " more...");
        }
        else
        {
            userlog("-------------------------------------------");
        }
    }

    public static String getUserLogText()
    {
        String text = "";

        try
        {
            File log_file = new File(G.instance.getDevice().getDmeLogPath(), USERLOG_FILE);
            if (!log_file.exists()) return "";

            FileInputStream fis = new FileInputStream(log_file);
            StringBuffer sb = null;
            try
            {
                long log_file_len = log_file.length();
                // Same tail read as getLogText with a 100 KB window: a 153,600-byte file skips
                // 51,200 bytes and reports skipped 50 Kb, total size is 150 Kb.
                if (log_file_len > 1024 * 100)
                {
                    String skipped = "";
                    long skip = log_file_len - 1024 * 100;
                    skipped = "Log file: skipped " + (skip / 1024) + " Kb, total size is " + (log_file_len / 1024) + " Kb\n";
                    fis.skip(skip);

                    sb = FileUtil.readStream(fis);
                    text = skipped + sb.toString();
                }
                else
                {
                    sb = FileUtil.readStream(fis);
                    text = sb.toString();
                }
            }
            finally
            {
                if (sb != null) sb.setLength(0);
                FileUtil.closeStream(fis);
            }
        }
        catch (OutOfMemoryError e)
        {
            text = "No memory is available to display logs";
        }
        catch (Exception e)
        {
            System.out.println("ERROR " + e.getMessage());
            e.printStackTrace();
            text = "";
        }

        return text;
    }


    // FLUSH LOG
    // ################################################
    private static String flushLogText = "";

    /**
     * Buffers text in memory until writeFlushLog, each call adding one CRLF-ended line. Only "" is
     * skipped, so a null text adds the word null.
     */
    public static void addFlushLogText(String text)
    {
        if ("".equals(text)) return;
        flushLogText += text;
        flushLogText += "\r\n";
    }

    public static void writeFlushLog(String text)
    {
        try
        {
            // Text is buffered first, so it is written together with everything buffered since the
            // last successful flush.
            addFlushLogText(text);

            File log_dir = new File(FileUtil.getExternalDeviceStorageDir().toString() + FLUSH_LOG_DIR);
            log_dir.mkdirs();

            File file = new File(log_dir, FLUSH_LOG_FILE);
            FileOutputStream fos = new FileOutputStream(file, true);
            try
            {
                Time t = new Time();
                t.setToNow();
                // The header uses Time's strftime pattern, giving year.month.day hour:minute
                // before the buffered lines.
                String time_text = String.format("Flush: %s", t.format("%Y.%m.%d %H:%M"));
                fos.write(time_text.getBytes());
                fos.write("\r\n".getBytes());
                fos.write(flushLogText.getBytes());
                fos.flush();
            }
            finally
            {
                fos.close();
            }
            // The buffer is cleared only after the write and close succeed. Any exception is
            // swallowed and leaves the buffer for the next flush.
            flushLogText = "";
        }
        catch (Exception e)
        {
        }
    }

    public static void deleteFlushLog()
    {
        try
        {
            File log_dir = new File(FileUtil.getExternalDeviceStorageDir().toString() + FLUSH_LOG_DIR);
            File file = new File(log_dir, FLUSH_LOG_FILE);
            file.delete();
            // Also clears the in-memory buffer, so text added before the delete is not written
            // later.
            flushLogText = "";
        }
        catch (Exception e)
        {
        }
    }

    public static int isclear;


    // DEBUG LOG - лог для записи xml
    // ################################################
    public static void resetDebugLog()
    {
        // Makes the next writeDebugLog probe storage again, and that probe deletes the current
        // debug file.
        isDebugLogEnabled = E_DEBUGLOG_STATUS.UNKNOWN;
    }

    public static void writeDebugLog(String text)
    {
        if (isDebugLogEnabled == E_DEBUGLOG_STATUS.DISABLED)
        {
            return;
        }

        try
        {
            File log_dir = new File(FileUtil.getExternalDeviceStorageDir().toString() + DEBUG_LOG_DIR);

            // The debug log is enabled only when its directory already exists
            if (isDebugLogEnabled == E_DEBUGLOG_STATUS.UNKNOWN)
            {
                // Each probe deletes the previous debug file before checking the directory, so a
                // session that enables the log starts with an empty file. Without external storage
                // the status becomes DISABLED and later calls return at once.
                if (FileUtil.isExternalStorageAvailable())
                {
                    deleteDebugLog();

                    if (log_dir.exists())
                        isDebugLogEnabled = E_DEBUGLOG_STATUS.ENABLED;
                    else
                        isDebugLogEnabled = E_DEBUGLOG_STATUS.DISABLED;

                    if (isDebugLogEnabled == E_DEBUGLOG_STATUS.ENABLED)
                    {
                        DmeToast.showToast(GApp.instance, "DEBUG VERSION. XML debug log to file enabled!", false);
                    }
                }
                else
                {
                    isDebugLogEnabled = E_DEBUGLOG_STATUS.DISABLED;
                }
            }

            if (isDebugLogEnabled == E_DEBUGLOG_STATUS.ENABLED)
            {
                File file = new File(log_dir, DEBUG_LOG_FILE);
                // Appends one CRLF-ended entry per call; errors here and in the probe are
                // swallowed.
                FileOutputStream fos = new FileOutputStream(file, true);
                try
                {
                    fos.write(text.getBytes());
                    fos.write("\r\n".getBytes());
                    fos.flush();
                }
                finally
                {
                    fos.close();
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    public static void deleteDebugLog()
    {
        try
        {
            File log_dir = new File(FileUtil.getExternalDeviceStorageDir().toString() + DEBUG_LOG_DIR);
            File file = new File(log_dir, DEBUG_LOG_FILE);
            // Failures, including a missing file, are ignored.
            file.delete();
        }
        catch (Exception e)
        {
        }
    }


}
