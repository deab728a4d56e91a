package com.renvaren.tgv.lib;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * This class implements the file system.
 * <p>
 * This class is instantiated by the SDK and you can use the various
 * methods provided to manipulate files and directories.
 */
public final class TGVFile
{

  /**
   * seek mode set - position is set to offset bytes 
   */
  public static final int SEEK_SET = 0;

  /**
   * seek mode current - position is set to its current location plus offset
   *  bytes 
   */  
  public static final int SEEK_CUR = 1;
  
  /**
   * seek mode end - position is set to EOF plus offset bytes
   */
  public static final int SEEK_END = 2;
  
  private Context context;

  private Map<String, Uri> uriMap; /**< a map of Uri's to content files, keyed by the path by which we access them */
  
  /**
   * Each instance keeps its own counter, starting at 1, alongside its own map, so another
   * TGVFile never causes this instance to issue a path again.
   */
  private int contentIndex;
  
  private final static String contentPrefix = "/content/";
  
  private final static String cpcontentPrefix = "/cpcontent/";
  
  private final static String contentScheme = "content://";
  
  /**
   * Initialises the native file layer and an empty map of content URIs.
   */
  public TGVFile(Context context)
  {
    this.context = context;
    initFile();
    contentIndex = 1;
    uriMap = new HashMap<String, Uri>();
  }
  
  /**
   * clears the TGVFile map of URIs 
   */
  public void clearUriMap()
  {
    uriMap.clear();
    return;
  }
  
  /**
   * adds a content uri to the TGVFile map.  This method creates a fake path for the
   * content URI, stores that in a map along with the URI, and then returns this path.
   * @param uri the URI of the content file
   * @return the path at which this file can be accessed via a TGVController
   */
  public String addContentUri(Uri uri)
  {
    if (uri == null)
    {
      return null;
    }
    
    ContentResolver cr = context.getContentResolver();
    
    MimeTypeMap mime = MimeTypeMap.getSingleton();
    
    // The extension only labels the generated path. fileOpen looks the Uri up by the whole path
    // string, so the extension plays no part in finding the file.
    String extension = mime.getExtensionFromMimeType(cr.getType(uri));
    
    // For example, the first call after construction for a JPEG Uri gives "/cpcontent/item1.jpg",
    // and the next call uses item2.
    String path = cpcontentPrefix + "item" + String.valueOf(contentIndex++) + "." + extension;
    
    TGVLog.d("TGVFile.java","adding content map entry for:" + path);
    
    // The entry stays until clearUriMap. A path that is no longer in the map cannot be opened.
    uriMap.put(path, uri);
    
    return path;
  }

  /**
   * Open the specified file.
   * 
   * @param fname File name to open.  It can be a path returned by addContentUri,
   *    a path starting with "/content/", a secure path, or an asset whose
   *    name contains ".mcf", ".jpg", ".vcf" or ".png".
   * @param mode Open mode, passed on when opening a secure file.
   * @return - AssetStream for use wth the following functions:
   * <ul>
   * <li>fileClose
   * <li>fileRead
   * <li>fileWrite
   * <li>fileSeek
   * <li>fileSize
   * </ul>
   * - Or null 
   * if an error occurs during the open 
   */
  public AssetStream fileOpen(String fname, int mode)
  {
    InputStream is;

    try
    {
      AssetStream mAsset = new AssetStream();
      
      if (fname.startsWith(cpcontentPrefix))
      {
        /* This is a file stored in our content uri map */
        
        Uri uri = uriMap.get(fname);
  
        // When a descriptor is available, the buffer is sized to the whole file. That lets the
        // mark set after opening rewind to any offset. Without a descriptor the buffer is 4096
        // bytes.
        int buffSize = 4096;
        
        ContentResolver cr = context.getContentResolver();
        
        ParcelFileDescriptor fd = cr.openFileDescriptor(uri, "r");

        mAsset.setType(cr.getType(uri));

        TGVLog.d("TGVFile.java","opening as a content file:" + fname);
        
        is = new BufferedInputStream(cr.openInputStream(uri), fd == null ? buffSize : (int)fd.getStatSize());
        if (fd != null) fd.close();
        
      }
      else if (fname.startsWith(contentPrefix))
      {
        /* Rebuild the content URI from the path */
        String uriString = contentScheme + fname.substring(contentScheme.length() - 1, fname.lastIndexOf('/'));
        
        Uri uri = Uri.parse(uriString);

        int buffSize = 4096;
        
        ContentResolver cr = context.getContentResolver();
        
        ParcelFileDescriptor fd = cr.openFileDescriptor(uri, "r");

        mAsset.setType(cr.getType(uri));

        TGVLog.d("TGVFile.java","opening as a content file:" + uriString);
        
        is = new BufferedInputStream(cr.openInputStream(uri), fd == null ? buffSize : (int)fd.getStatSize());
        if (fd != null) fd.close();
        
      } 
      else
      {
        //If a secure path, like "/file/path/xx", then go secure, else go to assets
        if (mAsset.secureObject.isSecurePath(fname))
        {
          // A secure file returns here without a stream, size or offset. Every later call is
          // routed through isSecureFile instead.
          if (true == mAsset.secureObject.fileOpen(fname, mode))
          {
            mAsset.filePath = fname;
            mAsset.isSecureFile = true;
            return mAsset;
          }
          else
            return null;//Unable to open the file
        }
        else if (fname.contains(".mcf") || fname.contains(".jpg")
            || fname.contains(".vcf") || fname.contains(".png"))
        {
          // The extension test matches anywhere in the name, so "a.png.txt" also opens as an
          // asset.
          TGVLog.d("TGVFile.java","opening as an asset");
          is = context.getAssets().open(fname, AssetManager.ACCESS_RANDOM);

        }
        else
        {
          /* any other kind of file is not supported */
          return null;
        }
      }
      
      mAsset.setStream(is);

      // The size is taken from available(), which InputStream defines only as the number of bytes
      // readable without blocking.
      mAsset.setSize(is.available());
      
      // The mark is placed at offset 0 with a read limit of the size, so reset() in a seek returns
      // to the start. It must follow setSize.
      mAsset.setMark();
      
      TGVLog.d("TGVFile.java","is.markSupported():" + is.markSupported());
      
      TGVLog.d("TGVFile.java", "File length is " + mAsset.getSize());

      return mAsset;
    }
    catch (Exception e)
    {
      // Every failure ends here as null, including a /cpcontent/ path that is missing from the map
      // and a failure to build AssetStream.
      TGVLog.d("TGVFile.java", "Error in Resource open: " + e);
      return null;
    }

  }

  /**
   * Closes an open asset file stream.
   * 
   * @param mAsset AssetStream object created by opening file.
   * @return <code>0</code> on Success - Or <code>-1</code> on Failure.
   */
  public int fileClose(AssetStream mAsset)
  {
    
    if (true == mAsset.isSecureFile)
    {
      if (false == mAsset.secureObject.fileClose())
        return -1;
      else
        return 0;
    }

    InputStream is = mAsset.getStream();
    try
    {
      is.close();
      return 0;
    }
    catch (IOException e)
    {
      TGVLog.d("TGVFile.java", "Error in Resource Close");
    }
    return -1;
  }

  /**
   * Read from an open file.
   * 
   * @param mAsset AssetStream object created by opening file.
   * @param buffer Buffer to read into.
   * @param size Number of bytes to read.
   * @return Number of bytes read or <code>-1</code> on error.
   */
  public int fileRead(AssetStream mAsset, byte[] buffer, int size)
  {
    
    if (true == mAsset.isSecureFile)
    {
      return mAsset.secureObject.fileRead(buffer, size);
    }
    
    InputStream is = mAsset.getStream();
    try
    {
      int bytesRead = is.read(buffer, 0, size);
      // A return of 0 or -1 from the stream (end of file) is reported as 0. -1 is returned only
      // after an IOException, and the offset moves only by bytes actually read.
      if (bytesRead > 0)
      { // Update the current offset
        mAsset.setCurrentOffset(mAsset.getCurrentOffset() + bytesRead);
      }
      else
      {
        bytesRead = 0;
      }
      return bytesRead;
    }
    catch (IOException e)
    {
      TGVLog.d("TGVFile.java", "Read Error in Resource: ");
      return -1;
    }
  }

  /**
   * Get the file type of an open file.
   *
   * @param mAsset AssetStream object created by opening a file.
   * @return The file type, or null.
   */
  public String fileType(AssetStream mAsset)
  {
    // A type is set only for content files. Assets and secure files return null.
    return mAsset.getType();
  }
  
  /**
   * Seek within an open file.
   * 
   * @param mAsset AssetStream object created by opening a file.
   * @param pos New position 
   * @param mode One of the following 3 seek modes (defined above):
   * <ul>
   * <li>SEEK_SET
   * <li>SEEK_CUR
   * <li>SEEK_END
   * </ul>
   * <p>
   * SEEK_CUR and SEEK_END will only work if the file is
   * already opened and the size of the file is known.
   * @return The new position on Success - Or <code>-1</code> on Failure.
   */
  public int fileSeek(AssetStream mAsset, int pos, int mode)
  {
    if (true == mAsset.isSecureFile)
    {
      return mAsset.secureObject.fileSeek(pos, mode);
    }
    
    InputStream is = mAsset.getStream();
    int newpos = seek(mAsset, pos, mode);
    // On failure, the stream is wound back to the recorded offset by rewinding to the mark and
    // skipping forward. The recorded offset itself is left unchanged.
    if (newpos < 0)
    {
      try
      {
        is.reset();
        is.skip(mAsset.getCurrentOffset());
      }
      catch (IOException e)
      {
        TGVLog.d("TGVFile.java", "Cannot seek in Resource " + e);
      }
      return -1;
    }
    else
    {
      // newpos is already clamped to the file size, so the recorded offset never exceeds it.
      mAsset.setCurrentOffset(newpos);
    }
    return newpos;
  }

  /**
   * Get the size of an open file.
   * 
   * @param mAsset AssetStream object created by opening a file.
   * @return The file size in bytes
   */
  public int fileSize(AssetStream mAsset)
  {
    
    if (true == mAsset.isSecureFile)
    {
      return mAsset.secureObject.fileSize();
    }
    
    return mAsset.getSize();
  }

  /**
   * This method is used to copy a file.
   * 
   * For the secured stored files, this can be used for copying the files.
   * The files that are intended to be open in clear text or configuration
   * files, are not secured. Copying such files is not possible and such
   * copy requests will result in failure.
   * 
   * @param srcFileName Path of File name to be copied
   * @param dstFileName Path of where the file needs to be copied to
   * @return <code>0</code> on Success - Or <code>-1</code> on Failure.
   */
  public int fileCopy(String srcFileName, String dstFileName)
  {
    TGVFileSecure mSecure;
    try
    {
      // A new secure object is made for every call, and any failure to build it gives -1.
      mSecure = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
    }
    catch (Exception e)
    {
      return -1;
    }
    // Both source and destination must be secure paths. A copy into or out of ordinary storage
    // gives -1.
    if (mSecure.isSecurePath(srcFileName)
        && mSecure.isSecurePath(dstFileName))
    {
      // supports copying only for secured stored files
      if (true == mSecure.fileCopy(srcFileName, dstFileName))
        return 0;
      else
        return -1;
    }
    else
      return -1;
  }

  /**
   * This method is used to delete a file.
   * 
   * For the secured stored files, this can be used for deleting files.
   * The files that are intended to be open in clear text or configuration
   * files, are not secured. Deleting such files is not possible and such
   * delete requests will result in failure.
   * 
   * @param fileName Path of the file that needs to be deleted
   * @return <code>0</code> on Success - Or <code>-1</code> on Failure.
   */
  public int fileDelete(String fileName)
  {
    TGVFileSecure mSecure;
    try
    {
      mSecure = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
    }
    catch (Exception e)
    {
      return -1;
    }
    if (mSecure.isSecurePath(fileName))
    {
      // supports deletion only for secured stored files
      if (true == mSecure.fileDelete(fileName))
        return 0;
      else
        return -1;
    }
    else
      return -1;
  }

  /**
   * This method is used to check if a file exists.
   * 
   * The method returns the inforamtion of whether a file exists or not.
   * 
   * @param fileName Path of the file to be searched
   * @return <code>1</code> if the file exists - Or <code>0</code> if 
   * the file does not exists – Or <code>-1</code> if the system is not
   * able to check if the file exists or not. 
   */
  public int fileExists(String fileName)
  {
    TGVFileSecure mSecure;
    try
    {
      mSecure = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
    }
    catch (Exception e)
    {
      return -1;
    }
    // A non-secure path gives -1, not 0, because its existence is never checked.
    int iReturn = 0;
    if (mSecure.isSecurePath(fileName))
    {
      // supports checking of file existence for secured stored files
      if (true == mSecure.fileExists(fileName))
        iReturn = 1;
      else
        iReturn = 0;
    }
    else
      return -1;
    return iReturn;
  }
  
  /**
   * The TGVFile.findClass is used as container which is passed
   * to findFrist and then subsequent calls to findNext and findAgain.
   * The user should not attempt to access anything directly within this
   * structure.  This structure is should be passed into findNext, findFirst
   * and findAgain.  Note also, the member variables within this class
   * may be null until this object is passed got findFrist.
   * 
   */
  public class findClass
  {
    String[] results;
    int resIndex;
    String path;
  }

  /**
   * This method is used to get the directory listing.
   * 
   * The method should return the information of the first file in the specified
   * directory.
   *
   * @param pathName Path of the directory in which the files needs to be listed
   * @return findClass object on Success - Or <code>null</code> on Failure.
   */
  public findClass findFirst(String pathName)
  {
    TGVFileSecure mSecure;
    
    try
    {
      mSecure = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
      if (null != mSecure)
      {
        findClass findObj = new findClass();
        findObj.path = pathName;
        findObj.results = mSecure.getDirectoryListing(pathName);
        if (findObj.results == null)
        {
          return null;
        }
        // -1 means no entry has been visited yet. The first findNext moves to index 0, and until
        // then findAgain returns null.
        findObj.resIndex = -1;
    
        return findObj;
      }
    }
    catch (Exception e)
    {
    }
    return null;
  }
  
  /**
   * This method is used to get the directory listing.
   * 
   * The method should return the information of the next file in the specified
   * directory.
   *
   * @param findObj the findClass this object obtained from findFirst
   * @return path of next file on Success - Or <code>null</code> if no more files
   * or on Failure.
   */
  public String findNext(findClass findObj)
  {
    String fName;
    
    // The index advances even past the end, so once the list is exhausted every further call
    // returns null.
    findObj.resIndex += 1;
    
    if((findObj.resIndex >= 0) && (findObj.results.length > findObj.resIndex))
    {
      fName = findObj.results[findObj.resIndex];
    }
    else
    {
      fName = null;
    }
    return fName;
  }

  /**
   * This method is used to get the directory listing.
   * 
   * The method should return the information of the same file that was returned
   * from the last successful call to findNext for the specified directory.
   *
   * @param findObj the findClass this object obtained from findFirst
   * @return path of next file on Success - Or <code>null</code> on Failure.
   */
  public String findAgain(findClass findObj)
  {
    String fName;
    
    if((findObj.resIndex >= 0) && (findObj.results.length > findObj.resIndex))
    {
      fName = findObj.results[findObj.resIndex];
    }
    else
    {
      fName = null;
    }
    return fName;
  }
  
  /**
   * This method is used to get the properties of a file.
   * 
   * The method should return the information of the file properties
   */
  public TGVSecureFS.fileProperties getFilePropertiesByPath(String mPath)
  {
    TGVFileSecure mSecure;
    
    try
    {
      mSecure = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
    }
    catch (Exception e)
    {
      return null;
    }
    if (null != mSecure)
    {
      TGVSecureFS.fileProperties mFileProperties;
      mFileProperties = mSecure.getFileProperties(mPath);
      return mFileProperties;
    }
    else
    return null;
  }
  
  /**
   * This method is used to get the properties of a file.
   * 
   * The method should return the information of the file properties
   */
  public TGVSecureFS.fileProperties getFilePropertiesByFD(AssetStream mAsset)
  {
    TGVFileSecure mSecure;
    
    try
    {
      mSecure = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
    }
    catch (Exception e)
    {
      return null;
    }
    if (null != mSecure)
    {
      TGVSecureFS.fileProperties mFileProperties;
      mFileProperties = mSecure.getFileProperties(mAsset.filePath);
      return mFileProperties;
    }
    else
    return null;
  }

  /**
   * This method is used to get the properties of a file.
   * 
   * The method should return the information of the file properties
   */
  public TGVSecureFS.fileProperties getFilePropertiesByEnum(findClass findObj)
  {
    TGVFileSecure mSecure;
    
    try
    {
      mSecure = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
    }
    catch (Exception e)
    {
      return null;
    }
    if (null != mSecure)
    {
      
      TGVSecureFS.fileProperties mFileProperties;
      // The last findNext must have returned a name; otherwise resIndex is outside results.
      mFileProperties = mSecure.getFileProperties(findObj.path
                                                  + "/"
                                                  + findObj.results[findObj.resIndex]);
      return mFileProperties;
                                        
    }
    else
    return null;
  }
  
  /**
   * This method can be used to check if a file is a secured file or not.
   * 
   * The method must return true if the file is stored in a secured form and 
   * false if it is not.
   */
  public boolean fileIsSecure(String mPath)
  {
    TGVFileSecure mSecureObj;
    
    try
    {
      mSecureObj = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
    }
    catch (Exception e)
    {
      return false;
    }
    if (null != mSecureObj)
    {
      boolean bReturn;
      bReturn = mSecureObj.isSecurePath(mPath);
      return bReturn;
    }
    else
      return false;
  }
  
  /**
   * This method is used to flush the contents of a file.
   * 
   * For the secured stored files, flushing the file content may not have any 
   * effect. Atomicity is required to be maintained for the file writes.
   * Flushing may only result in completing the pending actions.
   * 
   * @param mAsset AssetStream object created by opening the file.
   */
  public boolean fileFlush(AssetStream mAsset)
  {
    // isSecureFile is not checked here. Only a stream opened through a secure path has an opened
    // secureObject.
    return mAsset.secureObject.fileFlush();
  }
  
  /**
   * This method can be used to truncate the file to the specified size. 
   * If the specified size given is larger than current file size, then
   * the extra space will be filled with null characters.
   * 
   * @param mAsset AssetStream object created by opening the file.
   * @param truncLength New length after truncation.
   */
  public boolean fileTruncate(AssetStream mAsset, int truncLength)
  {
    // As with fileFlush, this always goes to secureObject, whatever kind of file was opened.
    return mAsset.secureObject.fileTruncate(truncLength);
  }  

  /**
   * This method can be used to write to a file.
   * 
   * If the writing of the requested buffer size to the file is partial 
   * then that information will have to be returned to the application.
   * This will only occur if there is no space left on the device or that
   * path for writing has any other limitations.
   * 
   * @param mAsset AssetStream object created by opening the file.
   * @param buffer Buffer to write.
   * @param size Size of the buffer.
   */
  public int fileWrite(AssetStream mAsset, byte[] buffer, int size)
  {
    
    // Writes always go to secureObject, so only secure files opened for writing can accept data.
    return mAsset.secureObject.fileWrite(buffer, size);
  }  
  
  /**
   * offset is an absolute target position. Moving backwards rewinds to the mark at 0 and skips
   * forward again; moving forwards skips the difference.
   */
  private int moveOffset(AssetStream mAsset, int offset)
  {
    int fsize = mAsset.getSize();
    int cur_offset = mAsset.getCurrentOffset();
    InputStream is = mAsset.getStream();
    if (offset < 0) return -1;
    try
    {
      if (offset < cur_offset)
      {
        is.reset();
        int len = (int) is.skip(offset);
        // If a non-zero backward skip makes no progress, the stream is skipped back to where it
        // was and the old offset is returned. For example, at 100 a seek to 40 that skips 0 leaves
        // the position at 100.
        if ((offset != 0) && (len == 0))
          is.skip(cur_offset);
        else 
          cur_offset = len;
      }
      else
      {
        int len = (int) is.skip(offset - cur_offset);
        // A skip of 0 or less leaves the offset where it was.
        if (len > 0)
        cur_offset += len;
      }
      // For example, with a size of 50 and an offset of 60, 50 is returned.
      int newpos = (cur_offset > fsize) ? fsize : cur_offset;
      return newpos;
    }
    catch (IOException e)
    {
      TGVLog.d("TGVFile.java", "Seek Error in Resource: " + e);
    }
    return -1;
  }

  private int seek(AssetStream mAsset, int offset, int mode)
  {
    int fsize = mAsset.getSize();
    int cur_offset = mAsset.getCurrentOffset();

    if (mode == SEEK_SET)
    {
      if (offset < 0)
      {
        return -1;
      }
      return moveOffset(mAsset, offset);
    }
    else if (mode == SEEK_CUR)
    {
      return moveOffset(mAsset, offset + cur_offset);
    }
    else if (mode == SEEK_END)
    {
      // SEEK_END accepts only offsets of zero or less. For example, a size of 200 and an offset of
      // -50 give a target of 150.
      if (offset > 0)
      {
        return -1;
      }
      return moveOffset(mAsset, fsize + offset);
    }
    return 1;
  }

  private native void initFile();

  private native void freeResources();

  
  private void closeResources()
  {
    TGVLog.d("TGVFile.java", "closeResources called");
    freeResources();
  }

  /**
   * This class contains AssetsStream object which is used while accessing a file.
   *
   */
  private class AssetStream 
  {
    // name of file before open
    public String filePath = null;
    // TGVFileSecure object
    public TGVFileSecure secureObject = null;

    public boolean isSecureFile = false;
    InputStream is;

    int fileSize = 0;

    int currentOffset = 0;

    String fileType;

    /**
     * If the secure object cannot be built, this throws, so fileOpen then fails for assets and
     * content files too.
     */
    AssetStream() throws Exception
    {
      secureObject = new TGVFileSecure(
                                         TGVSecureFSRegister.getSecureObject());
    }

    void setStream(InputStream is)
    {
      this.is = is;
    }

    InputStream getStream()
    {
      return is;
    }

    void setSize(int size)
    {
      fileSize = size;
    }

    int getSize()
    {
      return fileSize;
    }

    void setType(String type)
    {
      fileType = type;
    }

    String getType()
    {
      return fileType;
    }

    void setCurrentOffset(int offset)
    {
      currentOffset = offset;
    }

    int getCurrentOffset()
    {
      return currentOffset;
    }

    /**
     * The read limit equals the size, so rewinding works only while no more than that many bytes
     * have been read since the mark.
     */
    void setMark()
    {
      is.mark(fileSize);
    }

  }

}
