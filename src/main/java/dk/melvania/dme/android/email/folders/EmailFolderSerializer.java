/*
 * Converts a folder's name to and from the encrypted bytes kept in the details column. write
 * encodes the name with writeUTF and encrypts the result; read decrypts the bytes and decodes them
 * back into the folder.
 */
package dk.melvania.dme.android.email.folders;

import android.util.Log;

import dk.melvania.dme.G;
import dk.melvania.dme.data.DmeInputStream;
import dk.melvania.dme.data.DmeOutputStream;
import dk.melvania.dme.exceptions.DmeIOException;
import dk.melvania.dme.util.StringUtil;

import java.io.IOException;

public class EmailFolderSerializer {

  public static byte[] write(EmailFolder folder) {
    // A null or empty name gives null rather than an encrypted empty string.
    if (StringUtil.isNullOrEmpty(folder.name)) return null;
    DmeOutputStream dmeStream = new DmeOutputStream();
    try {
      dmeStream.dataOutputStream.writeUTF(folder.name == null ? "" : folder.name);
      byte[] data = dmeStream.getByteArray();

      return G.instance.getEncryption().encrypt(data);
    }
    catch (IOException ioe) {
      throw new DmeIOException("Unable to write email's folder name", ioe);
    }
    finally {
      dmeStream.close();
    }
  }

  public static void read(EmailFolder folder, byte[] encryptedData) {
    try {
      // Null or empty data leaves the folder's current name unchanged.
      if (encryptedData == null || encryptedData.length == 0) {
        return;
      }
      byte[] data = G.instance.getEncryption().decrypt(encryptedData);
      DmeInputStream input = new DmeInputStream(data);
      try {
        folder.name = input.dataInputStream.readUTF();
      }
      catch (IOException ioe) {
        throw new DmeIOException("Unable read email header attributes");
      }
      finally {
        input.close();
      }
    }
    catch (Exception e) {
      Log.v("dme error", "Unable to read folder data");
      e.printStackTrace();
      folder.name = "";
    }
  }

}
