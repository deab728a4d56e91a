/*
 * Saves an HTTP response body to a file, either plainly or through SecureFileStore, and records
 * the server's file name, the content type and the size in public fields. The constructor prepares
 * the target location. readResponse then reads the whole body into memory and writes it out. It
 * deletes the file if the body is empty or if anything fails before the content is saved. An empty
 * body or a missing content type also clears the DmeUpdateUrl setting.
 */
package dk.melvania.dme.connection;

import android.util.Log;

import dk.melvania.dme.G;
import dk.melvania.dme.exceptions.DmeIOException;
import dk.melvania.dme.security.SecureFileStore;
import dk.melvania.dme.util.FileUtil;
import dk.melvania.dme.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class DmeHttpParamFile extends DmeHttpParam
{
  /**
   * Content type header value, which stays empty when the entity has none.
   */
  public String contentType = "";
  /**
   * File name parsed from Content-Disposition, or empty if there is none.
   */
  public String responseFileName = "";
  /**
   * Byte count of the saved content: the body length when encrypting, otherwise the written file's
   * length.
   */
  public long size;

  private static final String CONTENT_DISPOSITION = "Content-Disposition";
  /**
   * Matched against the lowercased header value, so this constant must stay lowercase.
   */
  private static final String CONTENT_DISPOSITION_FILE_NAME = "filename=\"";

  private final File file;
  private Logger logger = Logger.getLogger(DmeHttpParamFile.class.getSimpleName());
  private boolean encryptFile;

  public DmeHttpParamFile(File file)
  {
    this(file, false);
  }

  /**
   * With encryption, prepares the secure store's directory for the path. Otherwise calls
   * FileUtil.checkCreateFile on the file.
   */
  public DmeHttpParamFile(File file, boolean encryptFile)
  {
    if (encryptFile)
    {
      SecureFileStore.createDirectory(file.getAbsolutePath());
      Log.i("DmeHttpParamFile", file.getAbsolutePath());
    }
    else
    {
      FileUtil.checkCreateFile(file);
    }

    this.file = file;
    this.encryptFile = encryptFile;
  }

  @Override
  public HttpEntity getRequestEntity()
  {
    // Downloads send no request body.
    return null;
  }

  @Override
  public void readResponse(HttpResponse response)
  {
    HttpEntity entity = response.getEntity();
		
		/*
     * Determine the file name reported by the server
		 */
    Header[] headers = response.getAllHeaders();

    // Only the first Content-Disposition header is examined: the loop breaks after it whether or
    // not a file name was found.
    for (Header header : headers)
    {
      if (header.getName().equalsIgnoreCase(CONTENT_DISPOSITION))
      {
        String disposition = header.getValue();
        if (disposition != null)
        {
          int idx = disposition.toLowerCase().indexOf(CONTENT_DISPOSITION_FILE_NAME);
          if (idx >= 0)
          {
            // The index comes from the lowercased copy, but the name is cut from the original, so
            // its case is kept. Example: attachment; filename="report.pdf"; yields report.pdf";
            // here, and removing the trailing ';' then '"' leaves report.pdf.
            responseFileName = disposition.substring(idx + CONTENT_DISPOSITION_FILE_NAME.length());
            responseFileName = StringUtil.trimEnd(responseFileName, ";");
            responseFileName = StringUtil.trimEnd(responseFileName, "\"");

            responseFileName = responseFileName.trim();
          }
        }

        break;
      }
    }

    /*
     * The file is deleted if an error occurs before the content has been saved,
		 * or if the response is empty.
		 */
    boolean deleteFile = true;
    FileOutputStream fout = null;

    try
    {
      byte[] data = EntityUtils.toByteArray(entity);
      // An empty body leaves deleteFile true, so the finally block removes the file after the
      // update URL has been cleared and the settings saved.
      if (data.length <= 0)
      {
        logger.log(Level.WARNING, "File is empty. User needs to sync again.");

        //Clear the DmeUpdateUrl and save settings
        G.instance.getSettings().getGeneral().getDmeUpdateUrl().setValue("");
        G.instance.getSettings().getGeneral().getDmeUpdateUrl().syncState.setSynchronized();
        G.instance.getSettings().saveChangedSettings();
        G.instance.getSettings().getGeneral().save();
        return;
      }
      else
      {
        if (encryptFile)
        {
          //Encrypt Data
          logger.log(Level.INFO, "File downloaded. Encrypting..");
          size = data.length;

          SecureFileStore secureFileStore = new SecureFileStore();
          SecureFileStore.createDirectory(file.getAbsolutePath());
          // A failure to open, to write the full length or to close raises IOException. The outer
          // catch wraps it in DmeIOException, and the finally block deletes the file.
          if (secureFileStore.fileOpen(file.getAbsolutePath(), 66) != true)
            throw new IOException("Cannot open file for writing: " + file.getAbsolutePath());

          Log.i("DmeHttpParamFile::readResponse", "TRACE1 " + file.getAbsolutePath());

          boolean closed = false;
          try
          {
            if (secureFileStore.fileWrite(data, data.length) != data.length)
              throw new IOException("Cannot write to file: " + file.getAbsolutePath());

            Log.i("DmeHttpParamFile::readResponse", "TRACE2 " + file.getAbsolutePath());

            // The flag is set before the explicit close, so a failing close is not repeated in
            // finally. If the write throws, finally still closes the store.
            closed = true;
            if (secureFileStore.fileClose() != true)
              throw new IOException("Cannot close file: " + file.getAbsolutePath());
          }
          finally
          {
            if (!closed)
              secureFileStore.fileClose();
          }
        }
        else
        {
          /*
           * Write content to file
					 */
          try
          {
            // The parent directory is created first because FileOutputStream fails when it is
            // missing.
            FileUtil.createDirectory(file.getParent());
            fout = new FileOutputStream(file);
          }
          catch (IOException e)
          {
            throw new DmeIOException("Unable to create file " + file.getAbsolutePath(), e);
          }

          fout.write(data);
          fout.flush();

          logger.log(Level.INFO, "File downloaded.");
        }
      }

      //Content saved; keep the file from here on
      deleteFile = false;

      //Update mime-type
      Header contentType = entity.getContentType();

      // A missing content type keeps the saved file but clears the update URL.
      if (contentType != null)
      {
        this.contentType = contentType.getValue();
      }
      else
      {
        logger.log(Level.WARNING, "Header is null. Removing download link.");
        G.instance.getSettings().getGeneral().getDmeUpdateUrl().setValue("");
        G.instance.getSettings().saveChangedSettings();
      }

      //Update size of updated file
      if (!encryptFile)
      {
        // For plain files, the size is read back from disk after writing.
        size = file.length();
      }
    }
    catch (IOException e)
    {
      throw new DmeIOException("Unable to read data", e);
    }
    catch (OutOfMemoryError e)
    {
      // The whole body is held in one array, so running out of memory is caught and rethrown as
      // DmeIOException.
      throw new DmeIOException("Unable to read data. OutOfMemoryError", e);
    }
    finally
    {
      // fout is still null on the encrypted and empty-body paths when it reaches this close.
      FileUtil.closeStream(fout);

      if (deleteFile)
      {
        file.delete();
      }
    }

  }
}
