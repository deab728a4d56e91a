package dk.melvania.dme.security;

import android.util.Log;

import com.renvaren.tgv.lib.TGVSecureFS;

import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.util.FileUtil;
import dk.melvania.dme.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The secure (encrypted) file store of DME. Files are encrypted block by block through the
 * application's Encryption, in the same block format as the old store (SecureFileStoreOld), and
 * kept in the app's private folder:
 * <pre>
 * {files}/secure/attachments/{parentType}/{parentId}/{attachmentId}/{name}
 * {files}/secure/pictures/{name}          contact pictures
 * {files}/secure/vcards/                  contact cards
 * {files}/secure/documents/               documents saved from the viewer
 * {files}/secure/temp/                    viewer settings and temporary files
 * </pre>
 * The document viewer (TGV) reads and writes through this class, one instance per open file.
 */
public class SecureFileStore extends SecureFileStoreOld implements TGVSecureFS {
	private static final String TAG = SecureFileStore.class.getSimpleName();

	private static final String SECURE_FOLDER = "secure";
	private static final String ATTACHMENTS_FOLDER = "attachments";
	private static final String PICTURES_FOLDER = "pictures";
	private static final String VCARDS_FOLDER = "vcards";
	private static final String DOCUMENTS_FOLDER = "documents";
	private static final String TEMP_FOLDER = "temp";

	public SecureFileStore() {
		super();
	}

	/**
	 * @return the root folder of the secure store
	 */
	public static String getSecureRootPath() {
		return new File(GApp.instance.getFilesDir(), SECURE_FOLDER).getAbsolutePath();
	}

	private static String getSecureFolder(String name) {
		return new File(getSecureRootPath(), name).getAbsolutePath();
	}

	private static String safeName(String name) {
		String result = FileUtil.replaceIllegalCharacters(StringUtil.nullToEmpty(name));
		return result.length() == 0 ? "_" : result;
	}

	/**
	 * @return the path of a file directly in the attachments folder
	 */
	public static String getAttachmentPath(String fileName) {
		return new File(getSecureFolder(ATTACHMENTS_FOLDER), safeName(fileName)).getAbsolutePath();
	}

	/**
	 * @return the path of an attachment file
	 */
	public static String getAttachmentPath(String parentType, String parentId, String attachmentId, String name) {
		File folder = getAttachmentFolder(parentType, parentId, attachmentId);
		return new File(folder, safeName(name)).getAbsolutePath();
	}

	private static File getAttachmentFolder(String parentType, String parentId, String attachmentId) {
		File typeFolder = new File(getSecureFolder(ATTACHMENTS_FOLDER), safeName(parentType));
		return new File(new File(typeFolder, safeName(parentId)), safeName(attachmentId));
	}

	public static String getPictureContactsPath(String fileName) {
		return new File(getSecureFolder(PICTURES_FOLDER), safeName(fileName)).getAbsolutePath();
	}

	public static String getContactVcardsPath() {
		return getSecureFolder(VCARDS_FOLDER);
	}

	public static String getDocumentsRenvarenPath() {
		return getSecureFolder(DOCUMENTS_FOLDER);
	}

	public static String getTempRenvarenPath() {
		return getSecureFolder(TEMP_FOLDER);
	}

	/**
	 * @return the viewer's folder on the external storage (not encrypted)
	 */
	public static String getExternalRenvarenPath() {
		return new File(FileUtil.getExternalDeviceStorageDir(), FileUtil.DME_FOLDER + "/renvaren").getAbsolutePath();
	}

	/**
	 * Creates the folder of a file path; a path that ends with "/" is the folder itself.
	 */
	public static void createDirectory(String path) {
		if (StringUtil.isNullOrEmpty(path)) return;
		File folder = path.endsWith("/") ? new File(path) : new File(path).getParentFile();
		if (folder != null && !folder.exists() && !folder.mkdirs()) {
			Log.e(TAG, "Cannot create folder " + folder.getAbsolutePath());
		}
	}

	/**
	 * @return true when the path lies in the secure store
	 */
	public static boolean isSecurePathStr(String path) {
		if (StringUtil.isNullOrEmpty(path)) return false;
		String root = getSecureRootPath();
		String absolute = new File(path).getAbsolutePath();
		return absolute.equals(root) || absolute.startsWith(root + File.separator);
	}

	@Override
	public boolean isSecurePath(String fileOrPath) {
		return isSecurePathStr(fileOrPath);
	}

	@Override
	public String getSecurePath() {
		return getSecureRootPath();
	}

	@Override
	public boolean fileOpen(String filename, int mode) {
		if (mode != 0) createDirectory(filename);
		return super.fileOpen(filename, mode);
	}

	@Override
	public TGVSecureFS.fileProperties getFileProperties(String file) {
		File theFile = new File(file);
		if (!theFile.exists()) return null;
		TGVSecureFS.fileProperties properties = new TGVSecureFS.fileProperties();
		properties.modificationDate = theFile.lastModified();
		if (theFile.isHidden()) properties.attrib |= 1;
		if (theFile.isDirectory()) {
			properties.attrib |= 2;
		} else {
			SecureFileStore store = new SecureFileStore();
			if (store.fileOpen(file, 0)) {
				properties.size = store.fileSize();
				store.fileClose();
			}
		}
		if (!theFile.canWrite()) properties.attrib |= 4;
		return properties;
	}

	public static boolean isAttachmentFileExists(String parentType, String parentId, String attachmentId, String name) {
		return new File(getAttachmentPath(parentType, parentId, attachmentId, name)).exists();
	}

	public static boolean isPictureContentsFileExists(String fileName) {
		return new File(getPictureContactsPath(fileName)).exists();
	}

	public static boolean deletePictureContactsFile(String fileName) {
		File file = new File(getPictureContactsPath(fileName));
		return file.exists() && file.delete();
	}

	/**
	 * Deletes the files of one attachment.
	 */
	public static boolean deleteAttachmentFile(String parentType, String parentId, String attachmentId) {
		File folder = getAttachmentFolder(parentType, parentId, attachmentId);
		return !folder.exists() || FileUtil.deleteDirectory(folder);
	}

	/**
	 * Deletes every attachment file.
	 */
	public static boolean deleteAttachmentsFolder() {
		File folder = new File(getSecureFolder(ATTACHMENTS_FOLDER));
		return !folder.exists() || FileUtil.deleteDirectory(folder);
	}

	/**
	 * Deletes a sub folder of the attachments folder, e.g. all attachments of a parent type ("1")
	 * or of one parent ("1/" + parentId).
	 */
	public static boolean deleteAttachmentsFolder(String subFolder) {
		File folder = new File(getSecureFolder(ATTACHMENTS_FOLDER));
		for (String part : StringUtil.nullToEmpty(subFolder).split("/")) {
			if (part.length() > 0) folder = new File(folder, safeName(part));
		}
		return !folder.exists() || FileUtil.deleteDirectory(folder);
	}

	/**
	 * Deletes the attachment folders of a parent whose ids are not in the list.
	 */
	public static void removeNonReferencedFiles(String parentType, String parentId, ArrayList<String> referencedIds) {
		File parentFolder = new File(new File(getSecureFolder(ATTACHMENTS_FOLDER), safeName(parentType)), safeName(parentId));
		File[] folders = parentFolder.listFiles();
		if (folders == null) return;
		ArrayList<String> keep = new ArrayList<String>();
		for (String id : referencedIds) keep.add(safeName(id));
		for (File folder : folders) {
			if (!keep.contains(folder.getName())) {
				if (folder.isDirectory()) FileUtil.deleteDirectory(folder);
				else folder.delete();
			}
		}
	}

	/**
	 * Decrypts a contact picture of the store to a plain file.
	 *
	 * @return true when the file was written
	 */
	public static boolean decryptPictureFile(String fileName, String destinationPath) {
		return decryptFile(getPictureContactsPath(fileName), destinationPath);
	}

	/**
	 * Decrypts a file of the store to a plain file.
	 *
	 * @return true when the file was written
	 */
	public static boolean decryptFile(String securePath, String destinationPath) {
		SecureFileStore store = new SecureFileStore();
		if (!store.fileOpen(securePath, 0)) return false;
		FileOutputStream out = null;
		try {
			File destination = new File(destinationPath);
			if (destination.getParentFile() != null) destination.getParentFile().mkdirs();
			out = new FileOutputStream(destination);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = store.fileRead(buffer, buffer.length)) > 0) {
				out.write(buffer, 0, read);
			}
			return read == 0;
		} catch (IOException e) {
			Log.e(TAG, "Cannot decrypt file: " + e.getMessage());
			return false;
		} finally {
			FileUtil.closeStream(out);
			store.fileClose();
		}
	}
}
