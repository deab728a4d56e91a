package dk.melvania.dme.data;

import dk.melvania.dme.G;
import dk.melvania.dme.ServerUrl;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.connection.DmeHttpParamFile;
import dk.melvania.dme.connection.WebMethod;
import dk.melvania.dme.exceptions.DmeIOException;
import dk.melvania.dme.security.SecureFileStore;
import dk.melvania.dme.util.FileUtil;
import dk.melvania.dme.util.ObjectUtil;
import dk.melvania.dme.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A file attached to a mail, meeting or other item (the parent, parentId and parentType). The
 * file is kept encrypted in the secure store under the parent and the attachment id, or, for a
 * file just attached from the phone, at its plain source path until it is uploaded.
 * <p>
 * Attachments are downloaded from GET {base}/attachment_download?emailID=&attachmentID= and
 * uploaded to POST {base}/attachment_upload?emailID=&attachmentID=&fingerPrint=.
 */
public class Attachment extends DmeItem {
	private static final long serialVersionUID = -8390346036548316735L;
	private static final Logger logger = Logger.getLogger(Attachment.class.getSimpleName());

	/** The name a downloaded file gets when the server gives none */
	public static final String DEFAULT_NAME = FileUtil.DME_DEFAULT_FILE_NAME;

	/** The item the attachment belongs to */
	public String parentId = "";
	/** The server's id when the attachment was copied to a new item; the file is the server's */
	public String originalId = "";
	/** A plain file on the phone; empty when the file is in the secure store */
	public String sourcePath = "";
	public long size;
	/** Position in the parent's list */
	public int index;
	/** The file was attached from the phone and is not on the server yet */
	public boolean isAttachedFromPhone = false;

	private String name = "";
	/** Label of the parent shown in the attachment browser: subject and sender */
	private String sbjFrom = "";

	public Attachment() {
	}

	public String getSbj_From() {
		return sbjFrom;
	}

	public void setSbj_From(String sbjFrom) {
		this.sbjFrom = sbjFrom == null ? "" : sbjFrom;
	}

	/**
	 * @return the id the server knows the file by: originalId when set, else the dme id
	 */
	public String getCurrentId() {
		return StringUtil.isNullOrEmpty(originalId) ? getDmeId() : originalId;
	}

	public String getName() {
		return name;
	}

	/**
	 * Names longer than 128 characters are cut, keeping an extension of up to 20 characters.
	 */
	public void setName(String name) {
		this.name = name;
		if (name == null || name.length() <= 128) return;

		String extension = "." + getExtension();
		if (extension.length() == 1 || extension.length() > 20) {
			extension = "";
		}
		this.name = name.substring(0, 128 - extension.length()) + extension;
	}

	/**
	 * @return the text after the last dot of the name, "" when there is none
	 */
	public String getExtension() {
		if (name == null) return "";
		int i = name.lastIndexOf('.');
		return i < 0 ? "" : name.substring(i + 1);
	}

	private String getStoredName() {
		String fileName = getName();
		if (StringUtil.isNullOrEmpty(fileName)) return DEFAULT_NAME;
		if (!SecureFileStore.isAttachmentFileExists(Integer.toString(parentType), parentId, getCurrentId(), fileName)
				&& SecureFileStore.isAttachmentFileExists(Integer.toString(parentType), parentId, getCurrentId(), DEFAULT_NAME)) {
			return DEFAULT_NAME;
		}
		return fileName;
	}

	/**
	 * @return true when the file is on the phone (attached from the phone or downloaded)
	 */
	public boolean downloaded() {
		try {
			if (!StringUtil.isNullOrEmpty(sourcePath) && !SecureFileStore.isSecurePathStr(sourcePath)) {
				return new File(sourcePath).exists();
			}
			return SecureFileStore.isAttachmentFileExists(Integer.toString(parentType), parentId, getCurrentId(), getStoredName());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to check attachment: " + e);
		}
		return false;
	}

	/**
	 * @return true when a decrypted copy exists
	 */
	public boolean decryptedLocaly() {
		return getDecryptedFile(this).exists();
	}

	/**
	 * Writes a decrypted copy of the file to the folder of decrypted attachments.
	 */
	public void decrypt() {
		File target = getDecryptedFile(this);
		if (!StringUtil.isNullOrEmpty(sourcePath) && !SecureFileStore.isSecurePathStr(sourcePath)) {
			return;
		}
		if (!SecureFileStore.decryptFile(getRenvarenFilePath(this), target.getAbsolutePath())) {
			throw new DmeIOException("Unable to decrypt attachment " + getName());
		}
	}

	/**
	 * Decrypts the file and opens it with the application the phone has for it.
	 */
	public void decryptAndRun() {
		decrypt();
		G.instance.getProcessList().execute(getDecryptedFile(this).getAbsolutePath(), "", "");
	}

	/**
	 * @return the file the document viewer opens: the secure file, or the plain source file
	 */
	public static String getRenvarenFilePath(Attachment attachment) {
		if (StringUtil.isNullOrEmpty(attachment.sourcePath) || SecureFileStore.isSecurePathStr(attachment.sourcePath)) {
			return SecureFileStore.getAttachmentPath(Integer.toString(attachment.parentType), attachment.parentId,
					attachment.getCurrentId(), attachment.getStoredName());
		}
		return attachment.sourcePath;
	}

	public static File getDecryptedFile(Attachment attachment) {
		if (StringUtil.isNullOrEmpty(attachment.sourcePath) || SecureFileStore.isSecurePathStr(attachment.sourcePath)) {
			return new File(getAttachmentDecryptedPath(), FileUtil.replaceIllegalCharacters(attachment.getName()));
		}
		return new File(attachment.sourcePath);
	}

	public static String getAttachmentDecryptedPath() {
		return new File(FileUtil.getExternalDeviceStorageDir().getAbsolutePath(), "dme/attachments_decrypted/").getAbsolutePath();
	}

	/**
	 * Deletes all attachment files and the decrypted copies.
	 */
	public static void clear() {
		try {
			SecureFileStore.deleteAttachmentsFolder();
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to delete attachments: " + e);
		}
		clearDecrypted();
	}

	/**
	 * Deletes the attachment files of one parent type.
	 */
	public static void clear(int parentType) {
		try {
			SecureFileStore.deleteAttachmentsFolder(Integer.toString(parentType));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to delete attachments: " + e);
		}
	}

	public static void clearDecrypted() {
		clearDecrypted("Unknown action");
	}

	/**
	 * Deletes the decrypted copies (on logout, boot, timeout...).
	 *
	 * @param actionName what caused it, for the log
	 */
	public static void clearDecrypted(String actionName) {
		try {
			logger.log(Level.INFO, "Deleting decrypted attachments: " + actionName);
			FileUtil.deleteDirectory(new File(getAttachmentDecryptedPath()), false);

			// No file format recorded yet: drop the stored attachments once and mark the format
			String attachmentFileFormat = DmePreferences.getDmePreferences().getString("ATTACHMENT_FILE_FORMAT", "");
			if ("".equals(attachmentFileFormat)) {
				SecureFileStore.deleteAttachmentsFolder();
				DmePreferences.getDmePreferences().edit().putString("ATTACHMENT_FILE_FORMAT", "1").commit();
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to delete decrypted attachments: " + e);
		}
	}

	/**
	 * Deletes the attachment files of a parent item.
	 */
	public static void delete(String parentId, int parentType) {
		try {
			SecureFileStore.deleteAttachmentsFolder(Integer.toString(parentType) + "/" + parentId);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to delete attachments of " + parentId + ": " + e);
		}
	}

	/**
	 * Downloads the file from the server into the secure store and saves the record.
	 *
	 * @param attachNew true stores it as a new attachment with a new id
	 */
	public static void downloadAttachment(Attachment attachment, boolean attachNew) {
		String serverStr;
		try {
			serverStr = ServerUrl.getServerUrl(true) + "/attachment_download?emailID=" + URLEncoder.encode(attachment.parentId, "UTF-8")
					+ "&attachmentID=" + URLEncoder.encode(attachment.getCurrentId(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new DmeIOException("Unable to download attachment", e);
		}

		if (attachNew) {
			G.instance.getAttachmentProvider().delete(attachment, false);
			attachment.originalId = "";
			attachment.setDmeId("");
		}

		String fileName = StringUtil.isNullOrEmpty(attachment.getName()) ? DEFAULT_NAME : attachment.getName();
		File file = new File(SecureFileStore.getAttachmentPath(Integer.toString(attachment.parentType), attachment.parentId,
				attachment.getCurrentId(), fileName));

		DmeHttpParamFile paramFile = new WebMethod().downloadFile(serverStr, new DmeHttpParamFile(file, true), true);
		attachment.size = paramFile.size;
		attachment.sourcePath = "";

		if (attachNew) {
			G.instance.getAttachmentProvider().add(attachment);
		} else {
			G.instance.getAttachmentProvider().update(attachment);
		}
	}

	/**
	 * Uploads a file that the server does not have yet (no originalId). Failures are logged.
	 */
	public static void uploadAttachment(Attachment attachment) {
		if (!StringUtil.isNullOrEmpty(attachment.originalId)) {
			logger.log(Level.INFO, "No need to upload: " + attachment.originalId);
			return;
		}

		File file;
		if (StringUtil.isNullOrEmpty(attachment.sourcePath)) {
			file = new File(getRenvarenFilePath(attachment));
		} else {
			file = new File(attachment.sourcePath);
		}

		try {
			String serverStr = ServerUrl.getServerUrl(true) + "/attachment_upload?emailID=" + URLEncoder.encode(attachment.parentId, "UTF-8")
					+ "&attachmentID=" + URLEncoder.encode(attachment.getDmeId(), "UTF-8")
					+ "&fingerPrint=" + ObjectUtil.computeFile(file);
			new WebMethod().uploadFile(serverStr, file, attachment.getName());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to upload attachment " + file.getAbsolutePath() + ": " + e);
			DmeLogger.userlog("Unable to upload attachment. File does not exist: " + file.getAbsolutePath());
		}
	}

	/**
	 * An attachment holding an encrypted copy of a plain file of the phone.
	 */
	public static Attachment createSecureCopy(String sourceFile, String parentId, int parentType) throws IOException {
		File file = new File(sourceFile);
		Attachment attachment = new Attachment();
		attachment.setName(file.getName());
		attachment.parentId = parentId;
		attachment.parentType = parentType;
		attachment.isAttachedFromPhone = true;
		InputStream in = new FileInputStream(file);
		try {
			attachment.size = writeSecure(in, getRenvarenFilePath(attachment));
		} finally {
			FileUtil.closeStream(in);
		}
		return attachment;
	}

	/**
	 * An attachment holding a copy of a document of the application's assets (an empty office
	 * document to edit).
	 */
	public static Attachment createOfficeDocument(String resourcePath, String fileName, String parentId, int parentType) throws IOException {
		Attachment attachment = new Attachment();
		attachment.setName(fileName);
		attachment.parentId = parentId;
		attachment.parentType = parentType;
		attachment.isAttachedFromPhone = true;
		InputStream in = GApp.instance.getAssets().open(resourcePath);
		try {
			attachment.size = writeSecure(in, getRenvarenFilePath(attachment));
		} finally {
			FileUtil.closeStream(in);
		}
		return attachment;
	}

	/**
	 * An attachment holding a copy of a file of the secure store.
	 */
	public static Attachment createAttachmentFromSecurePath(String sourceFile, String parentId, int parentType) throws IOException {
		File source = new File(sourceFile);
		Attachment attachment = new Attachment();
		attachment.setName(source.getName());
		attachment.parentId = parentId;
		attachment.parentType = parentType;
		attachment.isAttachedFromPhone = true;
		String destination = getRenvarenFilePath(attachment);
		SecureFileStore.createDirectory(destination);
		if (!new SecureFileStore().fileCopy(sourceFile, destination)) {
			throw new IOException("Error copying file");
		}
		SecureFileStore store = new SecureFileStore();
		if (store.fileOpen(destination, 0)) {
			attachment.size = Math.max(0, store.fileSize());
			store.fileClose();
		}
		return attachment;
	}

	/**
	 * Writes the stream encrypted to the path of the secure store.
	 *
	 * @return the number of bytes written
	 */
	private static long writeSecure(InputStream in, String targetPath) throws IOException {
		SecureFileStore.createDirectory(targetPath);
		SecureFileStore store = new SecureFileStore();
		if (!store.fileOpen(targetPath, 578)) {
			throw new IOException("Cannot create file");
		}
		long total = 0;
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				if (store.fileWrite(buffer, count) == -1) {
					throw new IOException("Cannot write to file");
				}
				total += count;
			}
		} finally {
			store.fileClose();
		}
		return total;
	}

	@Override
	public String toString() {
		return StringUtil.nullToEmpty(getName());
	}
}
