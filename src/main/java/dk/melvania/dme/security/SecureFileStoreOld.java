/*
 * Reads and writes files in an older encrypted layout, where each 8192-byte block of plain data is
 * encrypted on its own into a slot of up to 8240 bytes, and moves such files into the layout
 * handled by SecureFileStore. An instance holds one open RandomAccessFile and a position in plain
 * bytes. fileOpen sets both, fileRead, fileWrite, fileSeek and fileTruncate move the position, and
 * fileClose syncs and drops the file. fileWrite decrypts each block it touches, patches it and
 * re-encrypts it. The static part walks the old attachments folder, counts its files, moves each
 * encrypted attachment through moveFile and can delete the old folders afterwards.
 */
package dk.melvania.dme.security;

import android.util.Log;

import com.renvaren.tgv.lib.TGVSecureFS;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.data.MigrationTaskFor411Attachments;
import dk.melvania.dme.exceptions.DmeSecurityException;
import dk.melvania.dme.util.ArrayUtil;
import dk.melvania.dme.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;
import java.nio.channels.FileChannel;

public class SecureFileStoreOld implements TGVSecureFS {
	private static final String TAG = SecureFileStore.class.getSimpleName();
	/**
	 * Cleared by deleteOldAttachmentsFolders, so isOldAttachmentsFolderExists reports false for
	 * the rest of the process, even if a delete failed.
	 */
	private static boolean isCheckForOldAttachments = true;

	/**
	 * Returns only whether the attachments folder was deleted. Results for the two renvaren folders
	 * are ignored, and any exception is swallowed, skipping the remaining deletes.
	 */
	static public boolean deleteOldAttachmentsFolders() {
		boolean isOk = false;
		try {
			isOk = FileUtil.deleteDirectory(new File(OLD_ATTACHMENTS_FOLDER));
			FileUtil.deleteDirectory(new File(OLD_TEMP_RENVAREN_FILES_1));
			FileUtil.deleteDirectory(new File(OLD_TEMP_RENVAREN_FILES_2));
		} catch (Exception e) {
		}
		isCheckForOldAttachments = false;
		return isOk;
	}

	static public boolean isOldAttachmentsFolderExists() {
		return new File(OLD_ATTACHMENTS_FOLDER).exists() && isCheckForOldAttachments;
	}

	/**
	 * Callers can size progress with getAttachmentsCount, because moveOldAttachments calls
	 * task.updateCounter once for each file it visits, including files it does not move.
	 */
	static public void migrateAttachments(MigrationTaskFor411Attachments task) {
		moveOldAttachments(new File(OLD_ATTACHMENTS_FOLDER), task);
	}

	/**
	 * Shared accumulator for countOldAttachments; getAttachmentsCount resets it to 0 before each
	 * walk.
	 */
	static private int oldAttachmentsCount = 0;

	/**
	 * gets total count for old attachments
	 */
	static public int getAttachmentsCount() {
		oldAttachmentsCount = 0;
		countOldAttachments(new File(OLD_ATTACHMENTS_FOLDER));
		return oldAttachmentsCount;
	}

	/**
	 * Move all files from old OLD_ATTACHMENTS_FOLDER  into new dir structure
	 */
	static private void moveOldAttachments(File file, MigrationTaskFor411Attachments task) {
		if (file.exists()) {
			File files[] = file.listFiles();
			if (files != null && files.length != 0) {
				for (int i = 0; i < files.length; i++) {
					// Cancellation is checked before each entry, so a cancelled task leaves the
					// remaining files in the old folder.
					if (task.isCancelled()) return;
					if (files[i].isDirectory()) {
						moveOldAttachments(files[i], task);
					} else if (files[i].getName().indexOf(EXTENSION_ENCRYPTED_ATTACHMENT) < 0) {
						// A file whose name lacks the encrypted extension is not moved, but it
						// still advances the counter so progress can reach the total.
						task.updateCounter();
					} else {

						// The old path is expected to end in <type>/<parentId>/<attachmentId>.dme;
						// for example, ".../attachments/<type>/ab/x1.dme" gives parent "ab" and
						// attachment id "x1".
						String sourceFileName = files[i].getAbsolutePath(); //old filename
						String attachmentId = files[i].getName().substring( //attachment id
								0,files[i].getName().indexOf(EXTENSION_ENCRYPTED_ATTACHMENT));
						String parentObjectId = files[i].getParent().substring( //parent object id
								files[i].getParent().lastIndexOf("/") + 1);
						String parentObjectType = files[i].getParentFile().getParent().substring( //parent object type
								files[i].getParentFile().getParent().lastIndexOf("/") + 1);
						int objectType = 0;
						String attachmentName = "";
						// A non-numeric type folder, a type other than email or calendar, or a
						// failed lookup leaves the name empty, so the default below is used.
						try {
							objectType = Integer.parseInt(parentObjectType);
							switch (objectType) {
								case DmeItem.TYPE_EMAIL: // email
									attachmentName = G.instance.getEmailProvider().loadById(parentObjectId)
											.getAttachmentNameByAttachmentId(attachmentId);
									break;
								case DmeItem.TYPE_CALENDAR: // calendar
									attachmentName = G.instance.getCalendarProvider().loadById(parentObjectId)
											.getAttachmentNameByAttachmentId(attachmentId);
									break;
							}
						} catch (Exception ex) {
							/*if parent for any attachments wasn't fined set default name*/
						}
						if (attachmentName.equals("")) {
							attachmentName = "dme_attachment";
						}

						// The target is built by SecureFileStore from the same type, parent and
						// attachment ids, and createDirectory gets it before the move writes
						// there.
						String targetFileName = SecureFileStore.getAttachmentPath(parentObjectType, parentObjectId, attachmentId, attachmentName);

						SecureFileStore.createDirectory(targetFileName);
						moveFile(sourceFileName, targetFileName);
						task.updateCounter();
					}
				}
			}
		}
	}

	/**
	 * Counts all files under the given directory, recursively
	 */
	static private void countOldAttachments(File file) {

		if (file.exists()) {
			File files[] = file.listFiles();
			if (files != null && files.length != 0) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						countOldAttachments(files[i]);
					} else {
						oldAttachmentsCount += 1;
					}
				}
			}
		}
	}

	/**
	 * Move specified file to new dir structure
	 *
	 * @param oldFileName - old filename
	 * @param newFileName - file name in new dir structure
	 */
	static public void moveFile(String oldFileName, String newFileName) {
		// Any exception is printed and the copy stops. The source file is not deleted here, so it
		// stays in the old folder after a move too.
		SecureFileStoreOld oldRep = null;
		try {
			oldRep = new SecureFileStoreOld();
			// Mode 0 opens the old file read-only. The loop ends when fileRead returns 0 at end of
			// data or -1 on an error, and every block passes through the old decryption before
			// being written through SecureFileStore.
			oldRep.fileOpen(oldFileName, 0);
			SecureFileStore newRep = new SecureFileStore();
			newRep.fileOpen(newFileName, 66);
			byte[] buffer = new byte[BLOCK_SIZE];
			int readBytes = 0;
			while ((readBytes = oldRep.fileRead(buffer, buffer.length)) > 0) {
				newRep.fileWrite(buffer, readBytes);
			}
			newRep.fileClose();
			oldRep.fileClose();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (oldRep != null) {
				oldRep.fileClose();
			}
		}
	}


	/**
	 * Modes accepted by fileOpen, read by bit in the helpers below: 0 alone opens read-only with
	 * "r", a mode with bit 1 set refuses reads, and the 512 bit truncates on open.
	 */
	public static final int[] MODES = new int[]{
			0, 1, 65,
			513, 577,
			2, 66,
			514, 578
	};

	private static final int IV_SIZE = 32;
	private static final int PADDING_SIZE = 16;
	private static final int BLOCK_SIZE = 8192;
	private static final String EXTENSION_ENCRYPTED_ATTACHMENT = ".dme";
	private static final String OLD_ATTACHMENTS_FOLDER;

	static {
		OLD_ATTACHMENTS_FOLDER = FileUtil.getExternalDeviceStorageDir().getAbsolutePath() + "/dme/attachments/";
	}

	/**
	 * isSecurePath accepts paths under any of the three old roots, and deleteOldAttachmentsFolders
	 * removes all three.
	 */
	private static final String OLD_TEMP_RENVAREN_FILES_1 = GApp.instance.getBaseContext().getFilesDir().getAbsolutePath();
	private static final String OLD_TEMP_RENVAREN_FILES_2 = FileUtil.getExternalDeviceStorageDir().getAbsolutePath() + "/Android/data/dk.melvania.dmemail/renvaren";

	private RandomAccessFile file;

	private Encryption encryption;
	/**
	 * One slot on disk holds 16 + 32 + 8192 = 8240 bytes. Block i of plain data lives at file
	 * offset i * 8240, and the last slot may be shorter.
	 */
	private int encryptedBlockSize = PADDING_SIZE + IV_SIZE + BLOCK_SIZE;
	/**
	 * Offset in plain, decrypted bytes, not in file bytes.
	 */
	private int position = 0;
	private int mode;
	/**
	 * Set by fileSeek when it moves past the end, so that the next fileWrite first fills the gap
	 * with zeros.
	 */
	private boolean shouldBeExpanded = false;

	public SecureFileStoreOld() {
		encryption = G.instance.getEncryption();
	}

	public SecureFileStoreOld(Encryption encryption) {
		this.encryption = encryption;
	}

	@Override
	public boolean fileOpen(String filename, int mode) {
		// Drops any previous file reference and resets the position to 0 before the new open.
		cleanUp();

		this.mode = mode;

		boolean success = false;

		if (isValidMode(this.mode)) {
			try {

				// Keeps the path only up to and including ".dme" when a "/" part follows it, so
				// "dir/a1.dme/report.pdf" opens "dir/a1.dme". Without ".dme/", indexOf gives -1,
				// the sum is 3 and the path is kept.
				int newPathLength = filename.indexOf(".dme/") + 4;
				if (newPathLength > 4) {
					filename = filename.substring(0, newPathLength);
				}

				file = new RandomAccessFile(filename, getFileAccessMode(this.mode));
				// Truncating modes empty the file at once, so earlier content is gone even if
				// nothing is written.
				if (isTruncatedMode(this.mode)) {
					file.setLength(0);
				}
				position = 0;
				success = true;
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Cannot open file: " + e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, "Cannot truncate file: " + e.getMessage());
			}
		} else {
			Log.e(TAG, "Invalid file open mode: " + this.mode);
		}

		return success;
	}

	@Override
	public boolean fileClose() {
		try {
			if (file == null)
				return false;
			// Forces written data to the storage device before closing. cleanUp in finally clears
			// the handle even if the sync or the close fails.
			file.getFD().sync();
			file.close();
			return true;
		} catch (SyncFailedException e) {
			Log.e(TAG, "Cannot close file: " + e.getMessage());
			return false;
		} catch (IOException e) {
			Log.e(TAG, "Cannot close file: " + e.getMessage());
			return false;
		} finally {
			cleanUp();
		}
	}

	/**
	 * Returns the number of plain bytes copied into buffer from index 0. It returns 0 at end of
	 * data, or -1 if nothing is open, the mode refuses reads or an I/O error occurs.
	 */
	@Override
	public int fileRead(byte[] buffer, int size) {
		if (file == null)
			return -1;

		if (isWriteOnlyMode(mode))
			return -1;

		int numberOfReadBytes = -1;

		try {
			// Example: position 10000 and size 8192 give blocks 1 to 2 (18192 / 8192), an in-block
			// offset of 1808 and a start at file offset 8240. Both slots are decrypted and joined,
			// and the copy starts 1808 bytes in.
			int blockStartPosition = position / BLOCK_SIZE;
			int blockEndPosition = (position + size) / BLOCK_SIZE;
			int positionInBlock = position % BLOCK_SIZE;
			int startOffset = blockStartPosition * encryptedBlockSize;
			int readSize = (blockEndPosition + 1) * encryptedBlockSize - startOffset;

			ByteArrayOutputStream decryptedTemp = new ByteArrayOutputStream(
					readSize);
			for (int i = blockStartPosition; i <= blockEndPosition; ++i) {
				byte[] encryptedBlock = new byte[encryptedBlockSize];
				int read = readBlock(encryptedBlock, i);
				// A slot past the end of the file reads -1 and adds nothing, so at end of data the
				// joined bytes run out and the count comes out 0.
				if (read == -1)
					continue;

				// A short last slot is cut to its real length so that only its bytes are
				// decrypted.
				if (read != encryptedBlockSize) {
					encryptedBlock = ArrayUtil.copyOf(encryptedBlock, read);
				}

				byte[] decryptedBlock = encryption.decrypt(encryptedBlock);
				decryptedTemp.write(decryptedBlock);
			}
			decryptedTemp.flush();

			numberOfReadBytes = Math.min(size, decryptedTemp.size() - positionInBlock);
			System.arraycopy(decryptedTemp.toByteArray(), positionInBlock, buffer, 0, numberOfReadBytes);

			decryptedTemp.close();

			position += numberOfReadBytes;

		} catch (IOException e) {
			Log.e(TAG, "Cannot read file: " + e.getMessage());
		} catch (IndexOutOfBoundsException e) {
			Log.e(TAG, "Cannot read file: " + e.getMessage());
		} catch (DmeSecurityException e) {
		}

		return numberOfReadBytes;
	}

	/**
	 * Returns length on success. It returns -1 if nothing is open, the mode is read-only or
	 * writing fails.
	 */
	@Override
	public int fileWrite(byte[] buffer, int length) {
		if (file == null)
			return -1;

		if (isReadOnlyMode(mode))
			return -1;

		int numberOfWrittenBytes = -1;

		try {
			int blockStartPosition = position / BLOCK_SIZE;
			// Example: position 8000 and length 500 give blocks 0 and 1 (8499 / 8192) and an
			// in-block offset of 8000.
			int blockEndPosition = (position + length - 1) / BLOCK_SIZE;
			int positionInBlock = position % BLOCK_SIZE;

			// The zero-fill from the old end up to the position runs before the loop, so the gap
			// blocks exist when they are read back.
			if (shouldBeExpanded) {
				expandFile();
				shouldBeExpanded = false;
			}

			for (int i = blockStartPosition; i <= blockEndPosition; ++i) {
				byte[] decryptedTemp;
				byte[] encryptedBlock = new byte[encryptedBlockSize];
				int read = readBlock(encryptedBlock, i);
				// A block not yet on disk starts as zeros. A middle block is a full block, and the
				// end block reaches only as far as the write, e.g. (8000 + 500) % 8192 = 308
				// bytes.
				if (read == -1) {
					if (i == blockEndPosition) {
						int size = (position + length) % BLOCK_SIZE;
						if (size == 0)
							size = BLOCK_SIZE;
						decryptedTemp = new byte[size];
					} else {
						decryptedTemp = new byte[BLOCK_SIZE];
					}
				} else {
					if (read < encryptedBlockSize) {
						encryptedBlock = ArrayUtil.copyOf(encryptedBlock, read);
					}

					decryptedTemp = encryption.decrypt(encryptedBlock);

					// A short decrypted block is padded with zeros, to a full block when more
					// blocks follow or to the end of the write when it is the last, so the copy
					// below fits.
					if (decryptedTemp.length < BLOCK_SIZE) {
						if (i == blockEndPosition) {
							int size = (position + length) % BLOCK_SIZE;
							if (size == 0)
								size = BLOCK_SIZE;
							if (size > decryptedTemp.length)
								decryptedTemp = ArrayUtil
										.copyOf(decryptedTemp, size);
						} else {
							decryptedTemp = ArrayUtil.copyOf(decryptedTemp,
									BLOCK_SIZE);
						}
					}
				}

				byte[] temp;
				// Picks this block's slice of buffer. A one-block write uses all of it. Otherwise
				// block 0 takes the first 8192 - 8000 = 192 bytes, the end block takes the last
				// 308, and each block between takes 8192 bytes from offset 8192 * (i - start) -
				// positionInBlock.
				if (blockStartPosition == blockEndPosition) {
					temp = new byte[length];
					System.arraycopy(buffer, 0, temp, 0, length);
				} else {
					if (i == blockStartPosition) {
						temp = new byte[BLOCK_SIZE - positionInBlock];
						System.arraycopy(buffer, 0, temp, 0, temp.length);
					} else if (i == blockEndPosition) {
						int size = (position + length) % BLOCK_SIZE;
						if (size == 0)
							size = BLOCK_SIZE;
						temp = new byte[size];
						System.arraycopy(buffer, length - temp.length,
								temp, 0, temp.length);
					} else {
						temp = new byte[BLOCK_SIZE];
						System.arraycopy(buffer,
								(BLOCK_SIZE * (i - blockStartPosition))
										- positionInBlock, temp, 0, temp.length);
					}
				}

				// Only the first block is patched at the in-block offset; later blocks are patched
				// from 0.
				if (i == blockStartPosition) {
					System.arraycopy(temp, 0, decryptedTemp, positionInBlock,
							temp.length);
				} else {
					System.arraycopy(temp, 0, decryptedTemp, 0, temp.length);
				}

				byte[] encryptedData = encryption.encrypt(decryptedTemp);

				// The re-encrypted block overwrites its own slot at i * 8240.
				file.seek(i * encryptedBlockSize);
				file.write(encryptedData, 0, encryptedData.length);
			}

			position += length;
			numberOfWrittenBytes = length;
		} catch (IOException e) {
			Log.e(TAG, "Cannot write to file: " + e.getMessage());
		} catch (IndexOutOfBoundsException e) {
			Log.e(TAG, "Cannot write to file: " + e.getMessage());
		}

		return numberOfWrittenBytes;
	}

	/**
	 * Returns the new position. It returns -1 and keeps the old position when the mode is unknown,
	 * the size is unknown for mode 2, or the result would be negative.
	 */
	@Override
	public int fileSeek(int position, int mode) {
		int resultPosition = -1;

		int oldPosition = this.position;
		int fileSize = fileSize();

		switch (mode) {
			case 0: // from start
				this.position = position;
				resultPosition = 0;
				break;
			case 1: // from current position
				this.position += position;
				resultPosition = 0;
				break;
			case 2: // from end
				if (fileSize != -1) {
					this.position = fileSize + position;
					resultPosition = 0;
				}
		}

		if (resultPosition != -1 && this.position >= 0) {
			resultPosition = this.position;
		} else {
			this.position = oldPosition;
		}

		// Only recorded here, so the zero-fill waits for the next fileWrite.
		shouldBeExpanded = this.position > fileSize;
		return resultPosition;
	}

	/**
	 * Nothing is buffered, because fileWrite writes each block straight to the file.
	 */
	@Override
	public boolean fileFlush() {
		return true;
	}

	/**
	 * Adds whole blocks before the last slot to the decrypted length of that slot. Returns -1 if
	 * nothing is open, the read fails or an I/O error occurs.
	 */
	@Override
	public int fileSize() {
		if (file == null) {
			return -1;
		}

		int fileSize;
		try {
			fileSize = (int) file.length();

			if (fileSize == 0) {
				fileSize = 0;
			} else {
				// Example: a 9000-byte file has last slot 1 (remainder 760). A 16480-byte file
				// divides exactly, so its last slot is 1, not 2. The size is then 1 * 8192 plus
				// the decrypted length of slot 1.
				int lastBlock = fileSize / encryptedBlockSize;
				if (fileSize % encryptedBlockSize == 0) {
					lastBlock--;
				}

				byte[] encryptedBlock = new byte[encryptedBlockSize];
				int read = readBlock(encryptedBlock, lastBlock);
				if (read != -1) {
					if (read != encryptedBlockSize) {
						encryptedBlock = ArrayUtil.copyOf(encryptedBlock, read);
					}
					byte[] byteBuffer = encryption.decrypt(encryptedBlock);

					fileSize = lastBlock * BLOCK_SIZE + byteBuffer.length;
				} else {
					fileSize = -1;
				}
			}
		} catch (IOException e) {
			fileSize = -1;
		}

		return fileSize;
	}

	/**
	 * Growing fills zeros up to size and keeps the position. Shrinking saves the bytes of the new
	 * last block, cuts the file at that block's slot and writes them back, which leaves the
	 * position at the new end.
	 */
	@Override
	public boolean fileTruncate(int size) {
		try {

			if (fileSize() < size) {
				int tempPos = position;
				position = size;
				expandFile();
				position = tempPos;
			} else {

				// Example: size 10000 gives endPos 1 and endSize 1808. Size 16384 ends on a block
				// boundary, so it becomes endPos 1 with a full 8192-byte block. Size 0 reads
				// nothing, so the file is cut to 0 and nothing is written.
				int endPos = size / BLOCK_SIZE;
				int endSize = size % BLOCK_SIZE;
				if (endSize == 0 && size > 0) {
					endSize = BLOCK_SIZE;
					endPos--;
				}

				position = endPos * BLOCK_SIZE;
				byte[] endBlock = new byte[endSize];
				int numberOfReadBytes = fileRead(endBlock, endBlock.length);

				if(numberOfReadBytes != -1) {
					file.setLength(encryptedBlockSize * endPos);
					position = endPos * BLOCK_SIZE;
					if (numberOfReadBytes > 0) {
						fileWrite(endBlock, endBlock.length);
					}
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot truncate file.");
			return false;
		}

		return true;
	}

	/**
	 * Files report their decrypted size through a read-only open, and directories report size 0.
	 * Returns null when the path does not exist.
	 */
	@Override
	public TGVSecureFS.fileProperties getFileProperties(String file) {
		try {

			int newPathLength = file.indexOf(".dme/") + 4;
			if (newPathLength > 4) {
				file = file.substring(0, newPathLength);
			}

			File theFile = new File(file);
			if (theFile.exists()) {
				TGVSecureFS.fileProperties fileProperties = new TGVSecureFS.fileProperties();
				fileProperties.size = 0;
				fileProperties.modificationDate = theFile.lastModified();
				fileProperties.accessDate = 0;
				fileProperties.creationDate = 0;
				fileProperties.attrib = 0;
				if(theFile.isHidden()) {
					fileProperties.attrib |= 1; // hidden
				}
				if (theFile.isDirectory()) {
					fileProperties.attrib |= 2; // directory
				} else {
					SecureFileStoreOld fileStore = new SecureFileStoreOld();
					if(fileStore.fileOpen(file, 0)) {
						fileProperties.size = fileStore.fileSize();
					}
					fileStore.fileClose();


				}
				if (!theFile.canWrite()) {
					fileProperties.attrib |= 4; // read-only
				}
				return fileProperties;
			}
			return null;
		} catch (NullPointerException npe) {
			return null;
		}
	}

	@Override
	public String[] getDirectoryListing(String dir) {
		try {
			File file = new File(dir);
			if (file.isDirectory()) {
				return file.list();
			}
			return null;
		} catch (NullPointerException npe) {
			return null;
		}
	}

	@Override
	public boolean isSecurePath(String fileOrPath) {
		try {
			File file = new File(fileOrPath);
			return
					file.getAbsolutePath().startsWith(OLD_ATTACHMENTS_FOLDER)
							||
							file.getAbsolutePath().startsWith(OLD_TEMP_RENVAREN_FILES_1)
							||
							file.getAbsolutePath().startsWith(OLD_TEMP_RENVAREN_FILES_2);
		} catch (NullPointerException npe) {
			return false;
		}
	}

	@Override
	public String getSecurePath() {
		return OLD_ATTACHMENTS_FOLDER;
	}

	/**
	 * Copies the raw encrypted bytes without decrypting and creates missing parent folders.
	 * Returns false when the source is absent or an I/O error occurs.
	 */
	@Override
	public boolean fileCopy(String source, String destination) {
		boolean success = false;

		int newPathLength = source.indexOf(".dme/") + 4;
		if (newPathLength > 4) {
			source = source.substring(0, newPathLength);
		}
		newPathLength = destination.indexOf(".dme/") + 4;
		if (newPathLength > 4) {
			destination = destination.substring(0, newPathLength);
		}
		File sourceFile = new File(source);
		File destinationFile = new File(destination);

		if (!sourceFile.exists()) {
			return false;
		}

		FileInputStream srcChannel = null;
		FileOutputStream dstChannel = null;
		try {
			if (!destinationFile.exists()) {
				destinationFile.getParentFile().mkdirs();
				destinationFile.createNewFile();
			}

			srcChannel = new FileInputStream(sourceFile);
			FileChannel src = srcChannel.getChannel();
			dstChannel = new FileOutputStream(destinationFile);
			FileChannel dst = dstChannel.getChannel();

			if (dst != null && src != null) {
				dst.transferFrom(src, 0, src.size());
			}

			if (src != null) {
				src.close();
			}

			if (dst != null) {
				dst.close();
			}

			srcChannel.close();
			dstChannel.close();

			success = true;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Cannot copy file: " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "Cannot copy file: " + e.getMessage());
		} finally {
			closeQuietly(srcChannel);
			closeQuietly(dstChannel);
		}

		return success;
	}

	/**
	 * Returns false when the trimmed path does not exist or cannot be deleted.
	 */
	@Override
	public boolean fileDelete(String file) {
		boolean isOk = false;
		int newPathLength = file.indexOf(".dme/") + 4;
		if (newPathLength > 4) {
			file = file.substring(0, newPathLength);
		}
		try {
			File fileObj = new File(file);
			if(fileObj.exists()) {
				isOk = fileObj.delete();
			}
		} catch (NullPointerException npe) {
			isOk = false;
		}
		return isOk;
	}

	@Override
	public boolean fileExists(String filename) {
		int newPathLength = filename.indexOf(".dme/") + 4;
		if (newPathLength > 4) {
			filename = filename.substring(0, newPathLength);
		}

		return new File(filename).exists();
	}

	private void cleanUp() {
		file = null;
		position = 0;
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Returns the bytes read from slot blockNumber: 8240 for a full slot, fewer for a short last
	 * slot, or -1 past the end.
	 */
	private int readBlock(byte[] encryptedBlock, int blockNumber) throws IOException {
		file.seek(blockNumber * encryptedBlockSize);
		int readDataLenght = file.read(encryptedBlock, 0, encryptedBlockSize);
		return readDataLenght;
	}

	/**
	 * Writes zeros from the current plain end up to position through fileWrite, then restores
	 * position. Does nothing when position is not past the end.
	 */
	private void expandFile() {
		int tempPos = position;
		int fileSize = fileSize();
		int diff = position - fileSize;
		if (diff > 0) {
			byte[] expandBuffer = new byte[diff];
			if (fileSeek(fileSize, 0) != -1) {
				if (fileWrite(expandBuffer, expandBuffer.length) == -1) {
					Log.e(TAG, "Cannot expand file: " + expandBuffer.length
							+ ", " + fileSize);
				}
			} else {
				Log.e(TAG, "Cannot seek file: " + fileSize);
			}
			position = tempPos;
		}
	}

	private boolean isValidMode(int mode) {

		boolean match = false;
		for (int i = 0; i < MODES.length; i++) {
			if (mode == MODES[i]) {
				match = true;
				break;
			}
		}
		return match;
	}

	private String getFileAccessMode(int mode) {
		if (isReadOnlyMode(mode))
			return "r";
		return "rw";
	}

	private boolean isReadOnlyMode(int mode) {
		return mode == 0;
	}

	private boolean isTruncatedMode(int mode) {
		return (mode & 0x200) == 512;
	}

	private boolean isWriteOnlyMode(int mode) {
		return (mode & 1) == 1;
	}
}
