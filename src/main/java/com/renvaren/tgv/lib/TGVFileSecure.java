package com.renvaren.tgv.lib;

/**
 * Gives TGVFile and TGVFileSys access to the registered secure file store. Each object wraps a new
 * instance of the registered class, so it holds at most one open file.
 */
public final class TGVFileSecure {

    private final TGVSecureFS secureFS;

    /**
     * @param secureClass The registered secure file store class; it needs a public no-argument
     *        constructor.
     * @throws Exception if no class is registered or it cannot be instantiated.
     */
    public TGVFileSecure(Class<? extends TGVSecureFS> secureClass) throws Exception {
        if (secureClass == null) {
            throw new TGVRuntimeException("No secure file store registered");
        }
        secureFS = secureClass.getConstructor().newInstance();
    }

    public String getSecurePath() {
        return secureFS.getSecurePath();
    }

    public boolean isSecurePath(String fileOrPath) {
        return secureFS.isSecurePath(fileOrPath);
    }

    public boolean fileOpen(String filename, int mode) {
        return secureFS.fileOpen(filename, mode);
    }

    public boolean fileClose() {
        return secureFS.fileClose();
    }

    public int fileRead(byte[] buffer, int size) {
        return secureFS.fileRead(buffer, size);
    }

    public int fileWrite(byte[] buffer, int size) {
        return secureFS.fileWrite(buffer, size);
    }

    public int fileSeek(int position, int mode) {
        return secureFS.fileSeek(position, mode);
    }

    public int fileSize() {
        return secureFS.fileSize();
    }

    public boolean fileFlush() {
        return secureFS.fileFlush();
    }

    public boolean fileTruncate(int size) {
        return secureFS.fileTruncate(size);
    }

    public boolean fileCopy(String source, String destination) {
        return secureFS.fileCopy(source, destination);
    }

    public boolean fileDelete(String file) {
        return secureFS.fileDelete(file);
    }

    public boolean fileExists(String filename) {
        return secureFS.fileExists(filename);
    }

    public String[] getDirectoryListing(String dir) {
        return secureFS.getDirectoryListing(dir);
    }

    public TGVSecureFS.fileProperties getFileProperties(String file) {
        return secureFS.getFileProperties(file);
    }
}
