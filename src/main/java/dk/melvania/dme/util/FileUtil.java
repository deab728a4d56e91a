package dk.melvania.dme.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.FileProvider;

import dk.melvania.dme.G;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dme.exceptions.DmeException;
import dk.melvania.dme.exceptions.DmeIOException;
import dk.melvania.dmemail.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FileUtil is a set of useful helper funtions for files. E.g. delete,
 * copyfile, writefile, readfile and so on.
 *
 */
public final class FileUtil {
	/**
	 * Aliases are placeholders inside stored paths, resolved by convertDmeAliasToFullPath. The
	 * plain and the "root" variant of each alias resolve to the same directory.
	 */
	public static final String ALIAS_EXTERNAL                       = "[external]";
	public static final String ALIAS_EXTERNAL_ROOT                  = "[externalroot]";
    public static final String ALIAS_INTERNAL                       = "[internal]";
    public static final String ALIAS_INTERNAL_ROOT                  = "[internalroot]";
    public static final String DME_ATTACHMENTS_FOLDER               = "attachments";
    public static final String DME_DEFAULT_FILE_NAME                = "dme_attachment";
    public static final String DME_FOLDER                           = "dme";
    public static final String ALIAS_DMESTORE                       = "[dmestore]";

    /**
     * Cached result of the external storage lookup. Null means it has not been resolved yet;
     * initExternalDeviceStorageDir resets it to null.
     */
    private static File externalDeviceStorageDir                    = null;
    private static Logger logger                                    = Logger.getLogger("FileUtil");
    /**
     * Keys are extensions without the dot, in lower case. getFileIcon looks them up exactly as
     * given.
     */
    private static final HashMap<String, Integer> extensionImages   = new HashMap<String, Integer>();

    /**
     * HTC Desire X external storage location.
     */
    private static final String HTC_DESIRE_X_EXTERNAL_DIR404 = "/mnt/emmc";
    /**
     * HTC Desire X external storage location.
     */
    private static final String HTC_DESIRE_X_EXTERNAL_DIR411 = "/storage/emmc";

    static{
        extensionImages.put("gif", R.drawable.attachment_gif);
        extensionImages.put("html", R.drawable.attachment_html);
        extensionImages.put("htm", R.drawable.attachment_html);
        extensionImages.put("jpg", R.drawable.ic_jpg_files);
        extensionImages.put("jpeg", R.drawable.ic_jpg_files);
        extensionImages.put("keynote", R.drawable.attachment_keynote);
        extensionImages.put("odp", R.drawable.attachment_odf_presentation);
        extensionImages.put("ods", R.drawable.attachment_odf_spreadsheet);
        extensionImages.put("odt", R.drawable.attachment_odf_text);
        extensionImages.put("pages", R.drawable.attachment_pages);
        extensionImages.put("pdf", R.drawable.ic_pdf);
        extensionImages.put("png", R.drawable.ic_png_files);
        extensionImages.put("ppt", R.drawable.ic_ppt_files);
        extensionImages.put("pptx", R.drawable.ic_ppt_files);        
        extensionImages.put("rtf", R.drawable.attachment_rtf);
        extensionImages.put("txt", R.drawable.ic_txt_files);
        extensionImages.put("tiff", R.drawable.attachment_tiff);
        extensionImages.put("doc", R.drawable.ic_doc_files);
        extensionImages.put("docx", R.drawable.ic_doc_files);
        extensionImages.put("xml", R.drawable.attachment_xml);
        extensionImages.put("zip", R.drawable.ic_zip_files);
        extensionImages.put("xls", R.drawable.ic_xls_files);
        extensionImages.put("xlsx", R.drawable.ic_xls_files);
        // getFileExtension returns "" for names without an extension, so those names get the
        // generic icon here. Unknown extensions get it in getFileIcon.
        extensionImages.put("", R.drawable.attachment_generic_document);
    }

    /**
     * Delete a file if and only if this file is existed.
     *
     * @param file
     *            - the file need to delete
     */
    public static void deleteFile(File file) {
        // Only regular files are removed here; directories go through deleteDirectory. A failed
        // delete is silent, because File.delete reports failure by returning false.
        if (file.exists() && file.isFile()) {
            try {
                file.delete();
            } catch (Exception e) {
                /* ignore */
            }
        }
    }

    /**
     * Delete directory including all of its sub-folder and files.
     *
     * @param file
     *            - directory need to delete
     * @return true for deleted successfully, false for otherwise.
     */
    public static boolean deleteDirectory(File file){
    	// Passing true also removes the directory itself and all its sub-folders.
    	return deleteDirectory(file,true);
    }

    /**
     * Delete the files of a directory and its sub-folders.
     * @param file directory need to delete
     * @param rootFolderOnly set to true to also delete the folders themselves, false to delete only the
     * files they contain.
     * @return true for deleted successfully, false for otherwise.
     */
    public static boolean deleteDirectory(File file, boolean rootFolderOnly) {
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null && files.length != 0) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        // Recursing first is required because File.delete fails on a non-empty
                        // directory.
                        deleteDirectory(files[i], rootFolderOnly);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        // A path that does not exist still reaches here; its delete then returns false.
        if(rootFolderOnly){
        	return (file.delete());
        }
        return true;
    }

    /**
     * Returns only files, flattened from all levels; directories themselves are not included. An
     * empty, unlistable or non-directory path gives an empty list.
     */
    public static ArrayList<File> getAllFiles(File dir) {
        ArrayList<File> files = new ArrayList<File>();
        File[] filesAll = dir.listFiles();
        if (filesAll == null || filesAll.length == 0) {
            return files;
        }
        for (File file : filesAll) {
            if (file.isDirectory()) {
                files.addAll(getAllFiles(file));
            } else {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * erase extenal storage
     */
    public static void eraseSdcard() {
        // getExternalDeviceStorageDir() falls back to the platform directory here, so it is not
        // null when that directory exists. Exceptions are only printed, never rethrown.
        File f = new File(getExternalDeviceStorageDir().toString());
        try {
            File[] files = f.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        // Each sub-folder is emptied first so that its own delete can succeed.
                        wipeDirectory(file.toString());
                        file.delete();
                    } else {
                        file.delete();
                    }
                }
            } else {
                // The storage root itself is deleted only when it has no entries.
                f.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * wipe a directory
	 * 
	 * @param dir
	 *            - path of the directory to wipe
	 */
	private static void wipeDirectory(String dir) {
		// An empty directory deletes itself here. The caller's delete that follows then just
		// returns false.
		File f = new File(dir);
		File[] files = f.listFiles();
		if (files != null && files.length > 0) {
			for (File file : files) {
				if (file.isDirectory()) {
					wipeDirectory(file.toString());
					file.delete();
				} else {
					file.delete();
				}
			}
		} else {
			f.delete();
		}
	}

	/**
	 * Create empty folders for a path
	 *
	 * @param path
	 *            - the path need to create folder(s)
	 */
	public static void createDirectory(String path) {
		// A null or empty path is a no-op. This covers File.getParent() returning null for a bare
		// file name.
		if (StringUtil.isNullOrEmpty(path)) {
			return;
		}
		// Root folder is always existed, so there are no needs to create it
		// again.
		if (path.equals("/")) {
			return;
		}
		File file = new File(path);
		// The mkdirs() result is not used. Existence is checked again instead, so a directory
		// created by someone else in between also counts as success.
		if (file.exists() == false) {
			file.mkdirs();
			if (file.exists() == false) {
				throw new DmeIOException("Unable to create directory " + file.getAbsolutePath());
			}
		}
	}

    /**
     * Write a file's content as a byte array to given target file.
     *
     * @param fileName
     *            - the target file name
     * @param content
     *            - content need to write into file
     * @param overwriteIfExisted
     *            - otherwise trying to overrite an existed file, the method
     *            will throw a DmeException.
     */
    public static void writeToFile(String fileName, byte[] content, boolean overwriteIfExisted) {
        FileUtil.writeToFile(new File(fileName), content, overwriteIfExisted);
    }

    /**
     * Write a file's content as a byte array to given target file.
     *
     * @param file
     *            - the file need to write to
     * @param content
     *            - the content need to write into file
     * @param overwriteIfExisted
     *            - otherwise trying to overrite an existed file, the method
     *            will throw a DmeException.
     */
    public static void writeToFile(File file, byte[] content, boolean overwriteIfExisted) {
        // The check runs before any parent folders are created, so a refused overwrite leaves no
        // new directories behind.
        if (file.exists() && !overwriteIfExisted) {
            throw new DmeIOException("File is already existed: " + file.getAbsolutePath());
        }
        FileOutputStream out = null;
        // FileOutputStream cannot open a file whose parent folder is missing.
        createDirectory(file.getParent());
        try {
            // Opening without append truncates an existing file before writing.
            out = new FileOutputStream(file);
            out.write(content);
            out.flush();
        } catch (IOException e) {
            throw new DmeIOException("Unable to write into file " + file.getAbsolutePath(), e);
        } finally {
            closeStream(out);
        }
        if (file.exists() == false) {
            throw new DmeIOException("Unable to write into file " + file.getAbsolutePath());
        }
    }

    /**
     * Read a file's content data in to a byte array
     *
     * @param file
     *            - the file need to read
     * @return - an array of byte contains the file's data.
     */
    public static byte[] getFileData(File file) {
    	InputStream input = null;
        try {
            input = new FileInputStream(file);
            // The array is sized from the file length cast to int, so the file must be smaller
            // than 2 GiB.
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            int read;
            
            // read() may return fewer bytes than asked, so it loops until the buffer is full or
            // read() returns -1. If the file shrank after its length was taken, the check below
            // throws.
            while (offset < bytes.length && (read = input.read(bytes, offset, bytes.length - offset)) >= 0){
            	offset += read;
            }
            
            if (offset != bytes.length) {
                throw new DmeIOException("Could not completely read file " + file.getName());
            }

            return bytes;
        } catch (IOException e) {
            throw new DmeIOException("Could not completely read file " + file.getName(), e);
        } finally {
        	closeStream(input);
        }
    }

    /**
     * Read data from a stream and convert into String.
     *
     * @param in the stream read
     * @return the stream content decoded as UTF-8
     */
    public static StringBuffer readStream(InputStream in) {
        // A null stream gives an empty buffer. The stream is never closed here; that stays with
        // the caller.
        StringBuffer response = new StringBuffer();
        if (in == null) {
            return response;
        }
        int count = 0;
        try {
        	byte[] buffer = new byte[10240];
            while (true) {
                count = in.read(buffer);
                // A read of 0 bytes is treated like end of stream.
                if (count <= 0) {
                    break;
                } else {
                    response.append(new String ( buffer, 0, count, "UTF-8" ));
                }
            }
        } catch (IOException e) {
            throw new DmeIOException("Unable to read stream");
        } catch (OutOfMemoryError e) {
            // The buffer is cleared so its memory can be reclaimed before the error propagates.
            response.setLength(0);
            throw e;
        }
        return response;
    }

    /**
     * Close a stream
     *
     * @param closeable
     *            - the stream need to be closed
     */
    public static void closeStream(Closeable closeable) {
    	
        // Null is accepted so finally blocks can pass streams that were never opened.
        if (closeable == null) {
            return;
        }
        
        try {       	
        	// Any exception from close() is swallowed; callers never see it.
        	closeable.close();
        } catch (Exception e) {
            /* ignore */
        }
        
    }

    /**
     * Copy a file to another location.
     *
     * @param fromFile
     *            - path of the source file
     * @param toFile
     *            - path of the target file
     * @param overwriteIfTargetExisted
     *            - whether an existing target file may be overwritten
     */
    public static void copyFile(String fromFile, String toFile, boolean overwriteIfTargetExisted) {
    	
        File iInputFile = new File(fromFile);
        
    	// The source must be an existing, readable, regular file. Otherwise nothing is opened or
    	// created.
    	if (!iInputFile.exists() || !iInputFile.isFile()) {
    		throw new DmeIOException("File is not existed: " + fromFile);
        } 
		
    	if (!iInputFile.canRead()) { 
    		throw new DmeIOException("File is unreadable: " + fromFile);
        }
		
		File iOutputFile = new File(toFile);
		FileInputStream in = null;
		FileOutputStream fileOutputStream = null;
		
		// An existing target needs both the overwrite flag and write permission. A missing target
		// gets its parent folders created first.
		if (iOutputFile.exists()) { 
			
			if (!overwriteIfTargetExisted) {
				throw new DmeIOException("File is already existed: " + toFile);
			}
			
			if (!iOutputFile.canWrite()) {
				throw new DmeIOException("File is unwriteable " + toFile);
			}
						
		} else {
			createDirectory(iOutputFile.getParent());
		}

		try {
			
			in = new FileInputStream(iInputFile);
			fileOutputStream = new FileOutputStream(iOutputFile);
			
			int n = 0;
			byte[] buffer = new byte[4096]; //4k buffer...
			// read() returns -1 only at the end. Each chunk may be shorter than 4096 bytes, so
			// only n bytes are written.
			while ((n = in.read(buffer)) != -1) { 
				fileOutputStream.write(buffer, 0, n);
			}
			
			fileOutputStream.flush();
			
		} catch (IOException e) {
			throw new DmeIOException("Unable to copy file from " + iInputFile.getAbsolutePath() + " to " + iOutputFile.getAbsolutePath(), e);
		} catch(OutOfMemoryError e) {
			// Running out of memory is reported as DmeIOException, the same as an I/O failure.
			throw new DmeIOException("There are no memory to copy file from " + iInputFile.getAbsolutePath() + " to " + iOutputFile.getAbsolutePath(), e);
		} finally {
			// Both streams are closed whether or not the copy succeeded.
			FileUtil.closeStream(in);
			FileUtil.closeStream(fileOutputStream);
		}
    }

    /**
     * Replaces the full path of the given alias in a path with the alias itself.
     *
     * @param fullPathName
     *            - the full path
     * @param alias
     *            - the alias to put in place of its full path
     * @return the path with the alias, or an empty string if either argument is empty
     */
    public static String convertFullPathToDmeAlias(String fullPathName, String alias) {
        if (StringUtil.isNullOrEmpty(fullPathName)) {
            return "";
        }

        if (StringUtil.isNullOrEmpty(alias)) {
            return "";
        }

        // The resolved alias ends with '/'. With the external root at /sdcard, "/sdcard/dme/a.txt"
        // becomes "[external]dme/a.txt", and converting back gives the original path. replaceFirst
        // treats its first argument as a regular expression.
        String aliasFullPath = convertDmeAliasToFullPath(alias);
		return fullPathName.replaceFirst(aliasFullPath, alias);
    }

    /**
     * Concatenate a '/'at the end of the given name if there are no excisting.
     * @param name
     * @return the name ending with '/', or "/" if the name is empty
     */
    private static String addSlash(String name) {
        // An empty base turns the alias into "/", so the path then starts at the file system root.
        if (StringUtil.isNullOrEmpty(name)) {
            return "/";
        }

        if (!name.endsWith("/")) {
            return name + "/";
        } else {
            return name;
        }
    }

    /**
     * Replaces a storage alias in the given path with the matching full path.
     *
     * @param fullPathName
     *            - the path containing an alias
     * @return the resolved path, or an empty string if the path is empty
     */
    public static String convertDmeAliasToFullPath(String fullPathName) {
        if (StringUtil.isNullOrEmpty(fullPathName)) {
            return "";
        }

        // The literal is two backslash characters, and replace() is not regex-based. So only
        // doubled backslashes become '/'; single ones are kept.
        String tmpFullPathName = fullPathName.replace("\\\\", "/");

        // The checks run in a fixed order. Only the first alias found is replaced, though every
        // occurrence of it is. Collapsing "//" applies to the whole path, not just the joint.
        if(tmpFullPathName.contains(ALIAS_DMESTORE)){
            String devicePath = G.instance.getDevice().getDmeFileSyncPath();
            return tmpFullPathName
                    .replace(ALIAS_DMESTORE, addSlash(devicePath))
                    .replace("//", "/");
        }
        // [internal] and [internalroot] both resolve to the platform data directory.
        if (tmpFullPathName.contains(ALIAS_INTERNAL)) {
            return tmpFullPathName.replace(ALIAS_INTERNAL, addSlash(getInternalStorageDir().getAbsolutePath())).replace("//", "/");
        }
        if (tmpFullPathName.contains(ALIAS_INTERNAL_ROOT)) {
            return tmpFullPathName.replace(ALIAS_INTERNAL_ROOT, addSlash(getInternalStorageDir().getAbsolutePath())).replace("//", "/");
        }
        if (tmpFullPathName.contains(ALIAS_EXTERNAL)) {
            File root = getExternalDeviceStorageDir();
            if(root != null){
                return tmpFullPathName.replace(ALIAS_EXTERNAL, addSlash(root.getAbsolutePath())).replace("//", "/");
            }else{
                throw new DmeIOException("External storage is not available");
            }
        }
		if (tmpFullPathName.contains(ALIAS_EXTERNAL_ROOT)) {
            File root = getExternalDeviceStorageDir();
            if(root != null){
                return tmpFullPathName.replace(ALIAS_EXTERNAL_ROOT, addSlash(root.getAbsolutePath())).replace("//", "/");
            }else{
                throw new DmeIOException("External storage is not available");
            }
        }
        // A path without any alias comes back with only the backslash normalisation applied.
        return tmpFullPathName;
    }

    /**
     * @param fullFileName
     * @return the trimmed text after the last '.', or an empty string if there is none
     */
    public static String getFileExtension(String fullFileName) {
        if (StringUtil.isNullOrEmpty(fullFileName)) {
            return "";
        }

        // Case is preserved and the result is trimmed: "Report.PDF " gives "PDF". getFileIcon
        // matches lower-case keys only.
        int index = fullFileName.lastIndexOf(".");

        // A name ending in '.' has no extension.
        if (index == -1 || fullFileName.endsWith(".")) {
            return "";
        }

        return fullFileName.substring(index + 1, fullFileName.length()).trim();
    }

    /**
     * Overwrites the free space of the external storage with zeros, if the
     * given file exists and is writable.
     *
     * @param dummy
     */
    public static void zeroDisk(File dummy) {
        try {
            // Nothing is done unless the given file exists and is writable.
            if (dummy == null || dummy.exists() == false || dummy.canWrite() == false) {
                return ;
            }
        	File root1 = getExternalDeviceStorageDir();  
    		   
        	StatFs stats = new StatFs(root1.getPath());
    		// The volume size is logged in MiB: 4096-byte blocks × 262144 blocks = 1024.
    		long megs = (((long) stats.getBlockSize() * (long) stats.getBlockCount()) / 1048576L);
    		logger.log(Level.INFO, "Megs :" + megs);

	       	logger.log(Level.INFO, "ZERO WIPE STARTING!");
	       	   Runtime.getRuntime().exec("cat /dev/zero > " + getExternalDeviceStorageDir() + "/zero");
	           Runtime.getRuntime().exec("rm " + getExternalDeviceStorageDir() + "/zero");
	           logger.log(Level.INFO, "ZERO WIPE ONGOING!");
	           // Writes getBlockCount() blocks of getBlockSize() bytes, the full volume size, to a
	           // file named zero, which is then removed.
	           Runtime.getRuntime().exec("dd if=/dev/zero of=" + getExternalDeviceStorageDir() + "/zero bs="+stats.getBlockSize()+" count="+stats.getBlockCount());	        
	           Runtime.getRuntime().exec("rm " + getExternalDeviceStorageDir() + "/zero");
	           logger.log(Level.INFO, "ZERO WIPE ENDED!");
        } catch (Exception e) {
            DmeLogger.addFlushLogText("Exception wipe: " + e.getMessage());
            throw new DmeIOException("Unable to format " + getExternalDeviceStorageDir(), e);
        } catch (OutOfMemoryError e) {
            DmeLogger.addFlushLogText("Exception wipe: " + e.getMessage());
            throw new DmeIOException("Unable to format " + getExternalDeviceStorageDir(), e);
        }
    }

    /**
     * Checks that a file can be created at this path. Any existing file is deleted first, and the
     * probe file is always deleted afterwards, so nothing is left behind.
     */
    public static void checkCreateFile(File file) {
        file.delete();
        if (file.exists()) {
            throw new DmeIOException("Unable to delete file " + file.getAbsolutePath());
        }

        FileOutputStream out = null;
        try {
            createDirectory(file.getParent());
            out = new FileOutputStream(file);
        } catch (DmeException e) {
            throw e;
        } catch (Exception e) {
            throw new DmeIOException("Unable to create file " + file.getAbsolutePath(), e);
        } finally {
            closeStream(out);
            file.delete();
        }
    }

    /**
     * The lookup is exact and case-sensitive. Null or an unlisted extension yields the generic
     * document icon.
     */
    public static int getFileIcon(String extension) {
        Object object = extensionImages.get(extension);

		if (object == null) {
			return R.drawable.attachment_generic_document;
		} else {
			return (Integer) object;
		}
	}

    /**
     * Retrieves the file extension from the given file name.
     *
     * @param filename
     *            The file name.
     * @return The file extension, or <code>null</code> if the file name is
     *         null.
     */
    public static String getExtension(String filename) {
        // This differs from getFileExtension: null gives null, nothing is trimmed, and "a." gives
        // "".
        if (filename == null) {
            return null;
        }

        // Get position of last '.'.
        int pos = filename.lastIndexOf('.');

        // If there wasn't any '.' return an empty string.
        if (pos == -1) {
            return "";
        }

        // Otherwise return the string, after the last dot.
        return filename.substring(pos + 1);
    }

    /**
     * Returns the external device storage directory
     *
     * @return the external device storage directory
     */
    public static File getExternalPath() {

        return FileUtil.getExternalDeviceStorageDir();
    }

    /**
     * Returns the content URI, of the app's file provider, that hands a file of the app's cache to
     * another app given a grant
     */
    public static Uri getContentUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Replaces characters that are not allowed in file names with '_'.
     *
     * @param filename
     * @return the cleaned file name
     */
    public static String replaceIllegalCharacters(String filename) {
        if (!StringUtil.isNullOrEmpty(filename)) {
            return filename.replaceAll("[ <>/\\\\:\\?\\$\\|\\*\"]", "_");
        }
        return filename;
    }

    /**
     * Returns a root external directory (Contains the dme folder) .
     *
     * @return the external directory
     */
    public static File getExternalDeviceStorageDir() {
        return getExternalDeviceStorageDir(false);
    }

    /**
     * Returns a root external directory (Contains the dme folder) .
     *
     * @param forceSKIdentifier
     *            - if true, null is returned when no directory could be loaded
     *            instead of the default external storage directory
     * @return the external directory
     */
    public static File getExternalDeviceStorageDir(boolean forceSKIdentifier) {
    	// Once a candidate succeeds, it is cached. Each candidate is tried in order, and each try
    	// creates a "dme" folder under it as a side effect.
    	if (externalDeviceStorageDir == null) {
    		externalDeviceStorageDir = tryLoadDir(Environment.getExternalStorageDirectory().getAbsolutePath());
    	} 
    	
    	if (externalDeviceStorageDir == null) {
    		externalDeviceStorageDir = tryLoadDir(HTC_DESIRE_X_EXTERNAL_DIR404);    		
    	}
    	
    	if (externalDeviceStorageDir == null) {
    		externalDeviceStorageDir = tryLoadDir(HTC_DESIRE_X_EXTERNAL_DIR411);    		
    	}
    	
    	// The fallback is returned without being cached, so later calls probe the candidates
    	// again. With forceSKIdentifier true the caller gets null instead.
    	if (externalDeviceStorageDir == null && forceSKIdentifier == false) {
    		return Environment.getExternalStorageDirectory();
    	}
        
        return externalDeviceStorageDir;
    }

	/**
	 * @param path
	 * @return File for the given path (or null, if no File could be created at given path).
	 */
	private static File tryLoadDir(String path) {
		// Returns the base path, not the dme folder. It is accepted only when a dme folder exists,
		// or can be created, inside it.
		File tmpDir = null;
		try {
			File dmeDir = new File(path, DME_FOLDER);
			dmeDir.mkdirs();
			if (dmeDir != null && dmeDir.exists() && dmeDir.isDirectory()) {
				tmpDir = new File(path);
			}
		} catch (Exception e) {
			//if something goes wrong... do nothing!
		}
		return tmpDir;
	}

	public static void initExternalDeviceStorageDir() {
		// The next lookup probes all candidate directories again.
		externalDeviceStorageDir = null;
	}

    /**
     * Checks the existence of a external storage.
     *
     * @return true if an external storage directory could be loaded
     */
    public static boolean isExternalStorageAvailable() {
        // Passes true so the platform fallback cannot hide a failed lookup.
        return getExternalDeviceStorageDir(true) != null;
    }


    public static File getInternalStorageDir() {
        return Environment.getDataDirectory();
    }

    /**
     * Read text data from the given file
     *
     * @param txtFile
     * @return the file's text, or an empty string if it could not be read
     */
    public static String getTextFileData(File txtFile) {
        // Any failure, including a missing file, yields "". So callers cannot tell an empty file
        // from an unreadable one.
        try {
            FileInputStream fIn = new FileInputStream(txtFile);
            StringBuffer strBuffer = new StringBuffer("");
            // set the size of data of each read cycle
            byte[] buffer = new byte[1024];
            // read first time
            int charsRead = fIn.read(buffer, 0, 1024);
            // if file has not been read out
            while (charsRead != -1) {
                // Each chunk is decoded with the platform default charset.
                strBuffer.append(new String(buffer, 0, charsRead));
                charsRead = fIn.read(buffer, 0, 1024);
            }
            fIn.close();
            return strBuffer.toString();
        } catch (Exception e) {
            return "";
        }
    }

}
