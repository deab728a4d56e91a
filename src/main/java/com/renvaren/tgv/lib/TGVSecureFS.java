package com.renvaren.tgv.lib;

/**
 * A secure (encrypted) file store the native library reads and writes documents through. The
 * application registers its implementation with {@link TGVSecureFSRegister}; one instance is
 * created for each open file, so an instance holds at most one open file.
 */
public interface TGVSecureFS {

    /**
     * Properties of a file or directory in the store.
     */
    public static class fileProperties {
        /** Size of the file contents in bytes. */
        public long size;
        /** Last modification time, in milliseconds since the epoch. */
        public long modificationDate;
        /** Last access time, in milliseconds since the epoch, or 0. */
        public long accessDate;
        /** Creation time, in milliseconds since the epoch, or 0. */
        public long creationDate;
        /** Attribute bits: 1 hidden, 2 directory, 4 read-only. */
        public int attrib;
    }

    /**
     * Opens a file.
     *
     * @param filename Path of the file.
     * @param mode Open flags: 0 read, 1 write, 2 read and write, plus 64 create and 512 truncate.
     * @return True if the file was opened.
     */
    boolean fileOpen(String filename, int mode);

    /** @return True if the open file was closed. */
    boolean fileClose();

    /** @return Number of bytes read into buffer, 0 at the end of the file, or -1 on error. */
    int fileRead(byte[] buffer, int size);

    /** @return Number of bytes written, or -1 on error. */
    int fileWrite(byte[] buffer, int length);

    /**
     * @param mode TGVFile.SEEK_SET, SEEK_CUR or SEEK_END.
     * @return The new position, or -1 on error.
     */
    int fileSeek(int position, int mode);

    /** @return True if pending writes were completed. */
    boolean fileFlush();

    /** @return Size of the open file in bytes. */
    int fileSize();

    /** @return True if the open file now has the given size. */
    boolean fileTruncate(int size);

    /** @return The properties of the file, or null if it does not exist. */
    fileProperties getFileProperties(String file);

    /** @return Names of the entries of the directory, or null on error. */
    String[] getDirectoryListing(String dir);

    /** @return True if the path lies in the secure store. */
    boolean isSecurePath(String fileOrPath);

    /** @return The root path of the secure store. */
    String getSecurePath();

    /** @return True if the file was copied. */
    boolean fileCopy(String source, String destination);

    /** @return True if the file was deleted. */
    boolean fileDelete(String file);

    /** @return True if the file exists. */
    boolean fileExists(String filename);
}
