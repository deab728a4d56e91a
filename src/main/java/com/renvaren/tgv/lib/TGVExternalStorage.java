package com.renvaren.tgv.lib;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The class is used to obtain the list of external storage cards that are present
 * in the device.
 * 
 * Please note that you have to initialise this class with a data directory
 * This is where any temporary files can be created without affecting another 
 * user.
 */
public class TGVExternalStorage
{

  private static final String debugTag = "TGVExternalStorage";

  private List<String> allExternalDrives; /**< This list stores all external drive paths */

  private static TGVExternalStorage ref;

  private static String dataDirectory;

  /**
   * TGVExternalStorage is a pseudo-singleton class.  This implementation ensures
   * that there can be only one staticly declared reference to the the object.
   * That is, in the following example, you would only be able to declare 'one'
   * variable as a TGVExternalStorage type.
   * 
   * <pre>
   * TGVExternalStorage deviceInfo = TGVExternalStorage.getTGVExternalStorageObject();
   * </pre>
   * 
   * However, you can have as many references to the object as you wish:
   * <pre>
   * TGVExternalStorage deviceInfo = TGVExternalStorage.getTGVExternalStorageObject();
   * TGVExternalStorage devInfo = deviceInfo;
   * </pre>
   * 
   * To obtain a reference to the original object, you MUST pass a data directory in.
   * 
   * @param dataDirectory this is required if you create this object for the first time
   * @return A TGVExternalStorage object containing details over the external storage.
   */
  public static TGVExternalStorage getTGVExternalStorageObject(String dataDirectory)
  {
    // The static data directory is replaced on every call, even when the object already exists. It
    // only takes effect when a new object is built, on the first call or after a reset.
    TGVExternalStorage.dataDirectory = dataDirectory;
    return getTGVExternalStorageObject();
  }

  /**
   * Obtain the reference (without changing the dataDirectory).  If you are creating
   * it for the first time, please pass in the dataDirectory.
   * 
   * See getTGVExternalStorageObject(String dataDirectory) for more details
   * 
   * @return A TGVExternalStorage object containing details over the external storage.
   */
  public static TGVExternalStorage getTGVExternalStorageObject()
  {
    if(ref == null)
    {
      // The drive list is built once, here. Later mounts or unmounts are not seen until
      // resetTGVExternalStorageObject is called and a new object is created.
      ref = new TGVExternalStorage();
    }
    return ref;
  }
  
  /**
   * Discards the current object so that the next call to
   * getTGVExternalStorageObject creates a new one.
   * 
   * See getTGVExternalStorageObject(String dataDirectory) for more details
   */
  public static void resetTGVExternalStorageObject()
  {
    ref = null;
  }
  
  /**
   * The TGVExternalStorage must be instantiated with the application's data directory.
   * If you do not have access to a context, please generate a string containing
   * "/data/data/" plus the package name.
   * 
   * See getTGVExternalStorageObject(String dataDirectory) for more details
   * 
   */
  private TGVExternalStorage()
  {
    // The data directory must be set before this runs, because the copy of /proc/mounts is written
    // under it.
    allExternalDrives = getExternalDrives();
  }

   /**
    * Copies one byte per read and write call. Failures are only logged, so the caller then reads
    * whatever file is at out. That file may be partial, or may be left over from an earlier call.
    */
   private static void fileCopy(String in, String out)
   {
      File inFile = new File(in);
      File outFile = new File(out);
      FileInputStream fis = null;
      FileOutputStream fos = null;
      try
      {
        fis = new FileInputStream(inFile);
        fos = new FileOutputStream(outFile);
        int c;
        
        while ((c = fis.read()) != -1)
        {
         fos.write(c); 
        }
      }
      catch (IOException ex)
      {
        TGVLog.d(debugTag, "fileCopy: Error copying '" + in + "' to '" + out + "':" +
            ex.getMessage()); 
      }
      finally
      {
        if (fis != null)
        {
          try
          {
            fis.close();
          }
          catch (IOException e)
          {
            TGVLog.d(debugTag, "fileCopy: Error closing '" + in + "':" + 
                e.getMessage());
          }
        }
        
        if (fos != null)
        {
          try
          {
            fos.close();
          }
          catch (IOException e)
          {
            TGVLog.d(debugTag, "fileCopy: Error closing '" + out + "':" + 
                e.getMessage());
          }
        }
      }
   } // End of Method

  /**
   * Obtains the external storage cards that the SDK has determined to be present in
   * the system including the default SD card.  The default SD card is not added
   * a second time if it also appears in the mount list.
   * 
   * @return A List of Strings containing the paths to all the external storage cards.
   */
  private List<String> getExternalDrives()
  {
    List<String> drives = new ArrayList<String>();
    File externalFile = null;
    
    /* First obtain the path for the SDCard */
    if(android.os.Environment.getExternalStorageState().equals(
        android.os.Environment.MEDIA_MOUNTED))
    {
      // The default card is added first so it ends up at index 0, which getPrimaryExternalDrive
      // returns.
      externalFile = android.os.Environment.getExternalStorageDirectory();
      drives.add(externalFile.getAbsolutePath());
    }
    
    // The temporary copy is rewritten on every scan and is not deleted afterwards.
    String mountFileName = dataDirectory + "/mounts.txt";
    
    /* Copy the /proc/mounts file into a temporary file that this thread
     * has write permission to.
     */
    fileCopy("/proc/mounts", mountFileName);
    
    File mountFile = new File(mountFileName);
    
    // If no readable copy exists, the list holds at most the default card.
    if (mountFile.canRead())
    {
      BufferedReader bufferedReader = null;
      
      try
      {
        FileReader fReader = new FileReader(mountFile);
        bufferedReader = new BufferedReader(fReader);
        
        /* the fields of each line are separated by whitespace */
        Pattern patterm = Pattern.compile("\\s+");
        String line;
  
        while((line = bufferedReader.readLine()) != null)
        {
          /* Split the line into the four fields */
          String[] pathData = patterm.split(line,4);
          
          // The split is limited to four fields so the options and trailing numbers stay together
          // in the fourth field. For example, "/dev/x /mnt/y vfat rw 0 0" gives "/dev/x",
          // "/mnt/y", "vfat", "rw 0 0". The type test is a substring match, so any type containing
          // "vfat" is accepted.
          if (pathData.length == 4)
          {
            /* second field contains the path of the drive, third field
             * contains the drive type.
             */
            if (pathData[2].contains("vfat"))
            {
              /* We will only worry about vfat drive types.  Everything else
               * is ignored.
               */
              String mountPath = pathData[1];
              
              /* Is it writable? */
              if (new File(mountPath).canWrite())
              {
                /* ensure that it is not the SDCard that was added before */
                if (externalFile == null || !externalFile.getAbsolutePath().equals(mountPath))
                {
                  // The match is an exact string compare with the default card's absolute path.
                  // The same card mounted under a differently spelled path is added a second time.
                  drives.add(mountPath);
                }

                // This is logged for a duplicate of the default card as well.
                TGVLog.d(debugTag, "getExternalDrives: Mounted: " + mountPath);
              }
              else
              {
                TGVLog.d(debugTag, "getExternalDrives: Not Writeable: " + mountPath);
              } /* Writable */
            }
            else
            {
              TGVLog.d(debugTag, "getExternalDrives: Ignoring. not vfat: '" + line + "'");
            } /* Drive Type */
          }
          else
          {
            TGVLog.d(debugTag, "getExternalDrives: Line is incorrect format: '" + line + "'");
          }
        }
      }
      catch (IOException e)
      {
        TGVLog.d(debugTag, "getExternalDrives: Error reading '/proc/mounts':" + 
            e.getMessage());
      }
      catch (NullPointerException e)
      {
        TGVLog.d(debugTag, "getExternalDrives: NullPointerError");
      }
      finally
      {
        if(bufferedReader != null)
        {
          try
          {
            bufferedReader.close();
          }
          catch (IOException e)
          {
            /* A failure to close is only logged. */
            TGVLog.d(debugTag, "getExternalDrives: Error closing BufferedReader: +" +
                e.getMessage());
          }
        } 
      }
    } /* file can be read */
    
    // The result is never null, but may be empty.
    return drives;
  }

  /**
   * This method will return a list of all the external storage drives
   * present in the device including the SDCard.
   * 
   * @return All the external drive paths including the SDCard.
   */
  public List<String> getAllExternalDrives()
  {
    // This returns the stored list itself, so changes a caller makes to it also change what
    // getPrimaryExternalDrive returns.
    return allExternalDrives;
  }
  
  /**
   * This method will return the "primary external drive".  Usually this 
   * would be the first external device returned, however, it may not
   * be since the order of the drives in this list were obtained by the order
   * in the '/proc/mounts' file.
   * 
   * @return The "Primary External Drive" or null if none are found.
   */
  public String getPrimaryExternalDrive()
  {
    if(allExternalDrives == null || allExternalDrives.isEmpty())
    {
      return null;
    }
    else
    {
      String path = null;
      
      // This is the default card if it was mounted when the object was built. Otherwise it is the
      // first writable vfat mount in /proc/mounts order.
      path = allExternalDrives.get(0);
      
      return path;
    }
  }
  
}
