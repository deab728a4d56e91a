/*
 * Represents a contact picture or file attachment, stored either encrypted in SecureFileStore
 * under SHA-1-hashed names or referenced at a local source path. An empty or secure sourcePath
 * means the content is in the store; any other path is used in place by getRenvarenFilePath and
 * getDecryptedFile. Static factories build instances by referencing a file, copying a local file
 * or app asset into the store, or copying within the store. downloadAttachment fetches a picture
 * into the secure picture store and records it with the attachment provider, and uploadAttachment
 * sends one to the server. decrypt writes a temporary "files.tmp" file that readFileToByte reads
 * and that decryptAndRun renames before launching it.
 */
package dk.melvania.dme.data;

import android.util.Log;

import dk.melvania.dme.G;
import dk.melvania.dme.ServerUrl;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.connection.DmeHttpParamFile;
import dk.melvania.dme.connection.WebMethod;
import dk.melvania.dme.exceptions.DmeIOException;
import dk.melvania.dme.exceptions.DmeServerException;
import dk.melvania.dme.security.SecureFileStore;
import dk.melvania.dme.util.FileUtil;
import dk.melvania.dme.util.ObjectUtil;
import dk.melvania.dme.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Picture extends Attachment {
    private static final long serialVersionUID = 179681332845083448L;
    private static final Logger logger = Logger.getLogger(Picture.class.getSimpleName());

    /**
     * Instance constants used both as contentType values and as stored file suffixes, for example
     * hash + ".thumb".
     */
    public final String  PICTURE_THUMBNAIL = "thumb";
    public final String  PICTURE_FULL = "full";
    public String pictureid = "";
    public String name = "";
    /**
     * Empty or a secure-store path means the content lives in SecureFileStore; any other path is a
     * plain local file used where it is.
     */
    public String sourcePath = "";
    public int index;
    /**
     * Defaults to the thumbnail, so a new Picture downloads and decrypts the ".thumb" file unless
     * the type is changed.
     */
    public String contentType = PICTURE_THUMBNAIL;
    public long size;
    /**
     * Server-side id: when it is set, getCurrentId uses it in place of the dme id and
     * uploadAttachment skips the upload.
     */
    public String originalId = "";
    public boolean isAttachedFromPhone = false;
    public static final String EXTENSION_ENCRYPTED_ATTACHMENT = ".dme";

    public Picture() {
    }

    @Override
    public String getCurrentId() {
        // Example: originalId "" returns getDmeId(), while originalId "42" returns "42".
        String id = StringUtil.isNullOrEmpty(originalId) ? getDmeId() : originalId;
        return id;
    }

    @Override
    public String getExtension() {
        String extension = "";
        try {
            // "photo.jpg" gives "jpg"; with no dot, i is -1 and the whole name is returned; a null
            // name throws, and the catch turns that into "".
            int i = this.name.lastIndexOf(".");
            extension = name.substring(i+1);
        } catch (Exception err) {
        }
        return extension;
    }

    @Override
    public String getName() {
        return name;
    }
    /**
     * Stores the name, capping it at 128 characters and keeping the extension where possible.
     */
    @Override
    public void setName(String name) {
        this.name = name;

        if (name == null) {
            return;
        }

        // Prevent very long file names
        if (name.length() > 128) {
            String extension = "." + getExtension();

            // Enforce max 20 chars for file extensions
            if (extension.length() == 1 || extension.length() > 20) {
                extension = "";
            }

            // Example: a 200-character name ending in ".pdf" keeps its first 124 characters plus
            // ".pdf", exactly 128 in all.
            this.name = name.substring(0, 128-extension.length()) + extension;
        }
    }

    public String getCurrentType() {
        return contentType;
    }

    public void SetCurrentType(String type) {
        contentType = type;
    }

    /**
     * Removes every stored attachment, then the decrypted copies; a failure in the first step is
     * printed and does not stop the second.
     */
    public static void clear() {
        try {
            SecureFileStore.deleteAttachmentsFolder();
        } catch (Exception e) {
            e.printStackTrace();
        }

        clearDecrypted();
    }

    /**
     * Removes only the folder for one parent type and leaves decrypted copies in place.
     */
    public static void clear(int parentType) {
        try {
            SecureFileStore.deleteAttachmentsFolder(Integer.toString(parentType));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearDecrypted() {
        clearDecrypted("Unknown action");
    }

    public static void clearDecrypted(String actionName) {
        // Delete the folder holding decrypted attachments
        try {
            // Both steps share one catch that ignores errors, so a failure here also skips the
            // format check below.
            FileUtil.deleteDirectory(new File(Attachment.getAttachmentDecryptedPath()), false);
            
            // No file format recorded yet: drop the stored attachments once and mark the format
            String attachmentFileFormat = DmePreferences.getDmePreferences().getString("ATTACHMENT_FILE_FORMAT", "");
            if("".equals(attachmentFileFormat)){
                SecureFileStore.deleteAttachmentsFolder();
                DmePreferences.getDmePreferences().edit().putString("ATTACHMENT_FILE_FORMAT", "1").commit();
            }
        } catch (Exception err) {
        }
    }

    /**
     * Deletes both the thumbnail and the full contact picture files stored under the SHA-1 hash of
     * pictureId.
     */
    public static void delete(String pictureId, int parentType) {
        try {
            SecureFileStore.deletePictureContactsFile(encodeSHA1_path(pictureId) + ".thumb");
            SecureFileStore.deletePictureContactsFile(encodeSHA1_path(pictureId) + ".full");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the two-argument form: removes the ".thumb" and ".full" files for the hashed id.
     */
    public static void delete(String pictureId) {
        try {
            SecureFileStore.deletePictureContactsFile(encodeSHA1_path(pictureId) + ".thumb");
            SecureFileStore.deletePictureContactsFile(encodeSHA1_path(pictureId) + ".full");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns where the content lives: the secure-store path built from hash(getCurrentId()) + "."
     * + contentType, such as "<hash>.thumb", or otherwise the local sourcePath itself.
     */
    public static String getRenvarenFilePath(Picture picture) {
        // A non-secure source path means the file lives in the local file system
        if ("".equals(picture.sourcePath) || SecureFileStore.isSecurePathStr(picture.sourcePath)) {
            return SecureFileStore.getAttachmentPath(encodeSHA1_path(picture.getCurrentId()) + "." + picture.contentType);
        } else {
            return picture.sourcePath;
        }
    }

    /**
     * Returns where decrypted content goes: the shared decrypted folder plus the name with illegal
     * characters replaced; a local sourcePath needs no decryption and is returned as is.
     */
    public static File getDecryptedFile(Picture picture) {
        // A non-secure source path means the file lives in the local file system
        if ("".equals(picture.sourcePath) || SecureFileStore.isSecurePathStr(picture.sourcePath)) {
            return new File(getAttachmentDecryptedPath(), FileUtil.replaceIllegalCharacters(picture.name));
        } else {
            return new File(picture.sourcePath);
        }
    }

    public static String getAttachmentDecryptedPath() {
    	// Absolute path of "dme/attachments_decrypted" under the external device storage
    	// directory.
    	return new File(FileUtil.getExternalDeviceStorageDir().getAbsolutePath(), "dme/attachments_decrypted/").getAbsolutePath();
    }

    @Override
    public boolean decryptedLocaly() {
        // True once a decrypted copy exists; for a local source this only checks that sourcePath
        // exists.
        return getDecryptedFile(this).exists();
    }

    @Override
    public boolean downloaded() {
        try {
        	// Looks in the secure store under the parent type, picture id and current id, first
        	// with the attachment's own name.
        	boolean encryptedAttachmentExists = SecureFileStore.isAttachmentFileExists(Integer.toString(parentType), this.pictureid, getCurrentId(), this.name);
        	// Fall back to the generic stored attachment name
        	return (encryptedAttachmentExists) ? encryptedAttachmentExists : SecureFileStore.isAttachmentFileExists(Integer.toString(parentType), this.pictureid, getCurrentId(), "dme_attachment");
        } catch(Exception err) {
            err.printStackTrace();
        }
        // Any exception while checking counts as not downloaded.
        return false;
    }

    @Override
    public void decryptAndRun() {
        // Decryption must finish before the file is launched. The temporary file decrypt() writes
        // becomes the file that is launched.
        decrypt();
        new File(getDecryptedFile(this).getAbsolutePath() + "files.tmp").renameTo(getDecryptedFile(this));

        // Start the associated application
        G.instance.getProcessList().execute(getDecryptedFile(this).getAbsolutePath(), "", "");
    }

    @Override
    public void decrypt() {

        SecureFileStore.isPictureContentsFileExists(encodeSHA1_path(this.pictureid) + "." + this.contentType);

        try {
        	// Creates the decrypted folder first so decryptPictureFile can write its temporary
        	// file there; a failure here is swallowed.
        	new File(getDecryptedFile(this).getAbsolutePath()).getParentFile().mkdirs();
		} catch (Exception e) {
			e.toString();
		}
        
        // Reads the secure picture file hash(pictureid) + "." + contentType and writes the plain
        // content to the decrypted path plus "files.tmp"; the key is pictureid, not getCurrentId.
        SecureFileStore.decryptPictureFile(encodeSHA1_path(this.pictureid) + "." + this.contentType, getDecryptedFile(this).getAbsolutePath() + "files.tmp");
    }

    /**
     * Reads the temporary file that decrypt() wrote, so it must run after decrypt() and before
     * decryptAndRun renames that file; a missing file or read error returns an empty array.
     */
    public byte[] readFileToByte() {
        FileInputStream in = null;

        ByteArrayOutputStream bos = null;

        byte[] buffer = new byte[4096];
        try {

            in = new FileInputStream(getDecryptedFile(this).getAbsolutePath() + "files.tmp");

            bos = new ByteArrayOutputStream();
            int count;
            // Copies in chunks of up to 4096 bytes; afterwards the buffer is replaced by all the
            // collected bytes.
            while ((count = in.read(buffer)) > 0) {
                bos.write(buffer, 0, count);
            }

            bos.close();
            in.close();
            buffer = bos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            buffer = new byte[0];
        } catch (IOException e) {
            e.printStackTrace();
            buffer = new byte[0];
        } finally {
            // Closes the input again on every path, including after an exception; closing a
            // FileInputStream twice is harmless.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }

        return buffer;
    }

    public boolean IsFile(String picture_ex){
    	// Checks for the secure picture file with the given suffix: IsFile("full") looks for
    	// hash(pictureid) + ".full".
    	boolean isExist =  SecureFileStore.isPictureContentsFileExists(encodeSHA1_path(this.pictureid) + "." + picture_ex);
    	if (!isExist) {
            Log.i("Picture::IsFile", "No Exist");
        }
    	return isExist;

    }

    /**
     * The file is referenced in place, not copied. A non-secure sourcePath makes getRenvarenFilePath
     * return it unchanged.
     */
    public static Picture createAttachment(String sourceFile, String emailId, int parentType) throws IOException {

        File attachment = new File(sourceFile);
        Picture picture = new Picture();
        picture.sourcePath = attachment.getAbsolutePath();
        picture.name = attachment.getName();
        picture.size = attachment.length();
        picture.pictureid = emailId;
        picture.parentType = parentType;
        picture.isAttachedFromPhone = true;

        return picture;
    }

    /**
     * Fetches the picture from the server into the secure contact picture store and records it
     * with the attachment provider; if external storage is unavailable, DmeIOException is thrown
     * before any network use.
     */
    public static void downloadAttachment(Picture picture, boolean attachNew) {
    	
        if (!FileUtil.isExternalStorageAvailable()) {
            throw new DmeIOException("Unable to download attachment. External SD card is not available for writing");
        }
        String serverStr = null;
        try {
            // Example: pictureid "a b" with contentType "thumb" gives
            // ".../contact_picture?id=a+b&type=thumb". If encoding throws, the method returns
            // without downloading.
            serverStr = ServerUrl.getServerUrl(true) + "/contact_picture?id=" + URLEncoder.encode(picture.pictureid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("Picture::downloadAttachment UnsupportedEncodingException", e.toString());
            e.printStackTrace();
            return ;
        }
        if (picture.getCurrentType().length() > 0)
            serverStr += "&type=" + picture.getCurrentType();

        if (attachNew) {
            // Remove current attachment
            G.instance.getAttachmentProvider().delete(picture, false);

            // Force a new attachment id
            picture.originalId = "";
            picture.setDmeId("");
        }

        WebMethod connection = new WebMethod();
        // The file name depends only on pictureid and contentType, so downloads of the same
        // picture and type share one file path.
        String extContentFileName = encodeSHA1_path(picture.pictureid) + "." + picture.contentType;


        String filePathStr = SecureFileStore.getPictureContactsPath(extContentFileName);
        File mFile = new File(filePathStr);

        try {
            // The size reported by the download becomes the picture's size before the provider
            // stores the record.
            picture.size = connection.downloadFile(serverStr, new DmeHttpParamFile(mFile, true), true).size;

            if (attachNew) {
                G.instance.getAttachmentProvider().add(picture);
            } else {
                G.instance.getAttachmentProvider().update(picture);
            }

        } catch (DmeServerException ignored) {
            // Full picture not available: use the thumbnail in its place
            if (picture.contentType.equalsIgnoreCase(picture.PICTURE_FULL)) {
                SecureFileStore utility = new SecureFileStore();
                utility.fileCopy(new File(SecureFileStore.getPictureContactsPath(encodeSHA1_path(picture.pictureid) + "." + picture.PICTURE_THUMBNAIL)).getAbsolutePath(), mFile.getAbsolutePath());
            }
            // Without attachNew, the provider record is not updated on this path.
            if (attachNew) {
                // The old record was deleted above, so keep the attachment listed
                G.instance.getAttachmentProvider().add(picture);
            }
        }
    }

    /**
     * Sends an attachment that has no server id yet; errors are logged and never thrown, so
     * callers cannot tell whether the upload succeeded.
     */
    public static void uploadAttachment(Picture att) {

        if (!StringUtil.isNullOrEmpty(att.originalId)) {
            logger.log(Level.INFO, "No need to upload: " + att.originalId);
            return;
        }

        File attachment = null;
        // Without a local source, the file is read from the secure store, with the same
        // "dme_attachment" fallback name that downloaded() uses.
        if (StringUtil.isNullOrEmpty(att.sourcePath)) {
            String name = att.name;
            if (!SecureFileStore.isAttachmentFileExists(Integer.toString(att.parentType), att.pictureid,
                    att.getCurrentId(), att.name)) {
                name = "dme_attachment";
            }

            attachment = new File(SecureFileStore.getAttachmentPath(Integer.toString(att.parentType), att.pictureid,
                    att.getCurrentId(), name));
        } else {
            attachment = new File(att.sourcePath);
        }

        try {
            // The ids are URL-encoded as UTF-8, and the fingerprint is computed over the exact
            // file being sent.
            String serverStr = ServerUrl.getServerUrl(true) + "/attachment_upload?emailID=" + URLEncoder.encode(att.pictureid, "UTF-8") + "&attachmentID=" + URLEncoder.encode(att.getDmeId(), "UTF-8") + "&fingerPrint=" + ObjectUtil.computeFile(attachment);

            WebMethod connection = new WebMethod();

            String filePath = Picture.getRenvarenFilePath(att);

            // The upload name is the last part of getRenvarenFilePath: the hashed name for secure
            // files, the original name otherwise.
            connection.uploadFile(serverStr, attachment, new File(filePath).getName());
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from building the URL, fingerprinting or uploading is reported with
            // this message.
            logger.log(Level.SEVERE, "Unable to upload attachment. File does not exist: " + attachment.getAbsolutePath());
            DmeLogger.userlog("Unable to upload attachment. File does not exist: " + attachment.getAbsolutePath());
        }
    }

  
    /**
     * Copies an app asset into the secure attachment store under the parent type, email id and
     * current id. It returns a Picture whose empty sourcePath points later reads at that copy.
     */
    public static Picture createOfficeDocument(String resourcePath, String fileName, String emailId, int parentType) throws IOException {

        Picture picture = new Picture();
        picture.name = fileName;
        picture.pictureid = emailId;
        picture.parentType = parentType;

        // Create target directory
        String targetPath = SecureFileStore.getAttachmentPath(Integer.toString(picture.parentType), picture.pictureid, picture.getCurrentId(), picture.name);

        // createDirectory is given the parent folder with a trailing slash.
        SecureFileStore.createDirectory(new File(targetPath).getParentFile() + "/");

        InputStream is = null;
        int count;
        byte[] buffer = new byte[8192];
        is = GApp.instance.getAssets().open(resourcePath);
        SecureFileStore f = new SecureFileStore();

        // Opens the target with the same mode as createSecureCopy; a false result stops the copy
        // before any reading.
        boolean openResult = f.fileOpen(targetPath, 66);

        if (!openResult) {
            FileUtil.closeStream(is);
            throw new IOException("Cannot create file");
        }

        // Writes each chunk of up to 8192 bytes; a -1 from fileWrite closes both ends and throws,
        // leaving whatever was already written.
        while ((count = is.read(buffer)) != -1) {
            if (f.fileWrite(buffer, count) == -1) {
                FileUtil.closeStream(is);
                f.fileClose();
                throw new IOException("Cannot write to file");
            }
        }
        FileUtil.closeStream(is);
        f.fileClose();
        return picture;
    }

    /**
     * Same flow as createOfficeDocument but reads a local file; sourcePath stays empty, so later
     * reads use the secure copy.
     */
    public static Picture createSecureCopy(String sourceFile, String emailId, int parentType) throws IOException {

        File attachment = new File(sourceFile);
        Picture picture = new Picture();
        picture.name = attachment.getName();
        picture.pictureid = emailId;
        picture.parentType = parentType;

        // Create target directory
        String targetPath = SecureFileStore.getAttachmentPath(Integer.toString(picture.parentType), picture.pictureid, picture.getCurrentId(), picture.name);
        
        SecureFileStore.createDirectory(new File(targetPath).getParentFile() + "/");

        InputStream is = null;
        int count;
        byte[] buffer = new byte[8192];
        is = new FileInputStream(sourceFile);
        SecureFileStore f = new SecureFileStore();

        boolean openResult = f.fileOpen(targetPath, 66);

        if (!openResult) {
            FileUtil.closeStream(is);
            throw new IOException("Cannot create file");
        }

        while ((count = is.read(buffer)) != -1) {
            if (f.fileWrite(buffer, count) == -1) {
                FileUtil.closeStream(is);
                f.fileClose();
                is.close();
                throw new IOException("Cannot write to file");
            }
        }
        FileUtil.closeStream(is);
        f.fileClose();
        is.close();
        return picture;
    }

    /**
     * Copies a file that already lives in the secure store to the attachment path for this email
     * and parent type, keeping its file name.
     */
    public static Picture createAttachmentFromSecurePath(String sourceFile, String emailId, int parentType) throws IOException {
        File sourceAttachment = new File(sourceFile);
        Picture destAttachment = new Picture();
        destAttachment.name = sourceAttachment.getName();
        destAttachment.size = 0;
        destAttachment.pictureid = emailId;
        destAttachment.parentType = parentType;
        String destFilePath = SecureFileStore.getAttachmentPath(Integer.toString(destAttachment.parentType), destAttachment.pictureid, destAttachment.getCurrentId(), sourceAttachment.getName());
        SecureFileStore f = new SecureFileStore();

        SecureFileStore.createDirectory(destFilePath);

        // fileCopy reports failure by returning false, which is turned into an IOException here.
        if(!f.fileCopy(sourceFile, destFilePath)){
            throw new IOException("Error copying file");
        }

        return destAttachment;
    }

    /**
     * Names stored files by a hex SHA-1: 20 digest bytes give 40 lowercase hex characters, two per
     * byte, so 0x0a becomes "0a". getBytes uses the platform default charset.
     */
    public static String encodeSHA1_path(String strvalue) {
        byte[] digest = null;
        String result = "";
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            sha1.update(strvalue.getBytes(), 0, strvalue.getBytes().length);
            digest = sha1.digest();

          // Hex-encode the digest
          for (int i = 0; i < digest.length; i++) {
              result += String.format("%02x", digest[i]);
          }

        } catch (NoSuchAlgorithmException e) {
          // If the SHA1 algorithm is unavailable, the method returns an empty string.
          e.printStackTrace();
        }
        return result;

      }

}
