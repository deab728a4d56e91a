package dk.melvania.dme.util;

import android.os.Build;

import dk.melvania.dme.exceptions.DmeIOException;
import dk.melvania.dme.exceptions.DmeNotImplementedException;
import dk.melvania.dme.security.SecureFileStore;
import dk.melvania.dme.security.SecureInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.UUID;

/**
 * Utility class for MD5 hash computation.
 *
 */
public final class ObjectUtil {
    
    /**
     * Maps input strings to their hex MD5. It grows without limit and is guarded by locking on
     * itself.
     */
    private static final HashMap<String, String> hashMd5Values = new HashMap<String, String>();
    
    /**
     * Hex-string for a MD5 hash of an empty byte array.
     */
    public static final String EMPTY_DATA_CHECK_SUM = "D41D8CD98F00B204E9800998ECF8427E";

    /**
     * Creates an ID for use if dme is not in login mode. The id is a 32 digits
     * String used as user id and stored in G etc. for use during the current
     * session. 
     *
     * @return - MD5 hash of a random UUID.
     */
    public static String createId() {
    	// The result is a hash of a random value, so each call returns a new id.
    	String identifier = UUID.randomUUID().toString().replace("-", "");
            	
    	return compute(identifier.getBytes());
    }
    
    
    /**
     * Creates an ID for use if dme is not in login mode. The id is a 32 digits 
     * String used as user id and stored in G etc. for use during the current 
     * session.
     *
     * @return - MD5 hash of a random UUID.
     */
    public static  String createSessionId() {
        StringBuilder builder = new StringBuilder();
        builder.append("35");
        builder.append(Build.BOARD.length() % 10);
        builder.append(Build.BRAND.length() % 10);
        builder.append(Build.CPU_ABI.length() % 10);
        builder.append(Build.DEVICE.length() % 10);
        builder.append(Build.MANUFACTURER.length() % 10);
        builder.append(Build.MODEL.length() % 10);
        builder.append(Build.PRODUCT.length() % 10);
        String m_szDevIDShort = builder.toString();
        String serial = null;

        try {
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();
            UUID deviceUuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode());
            String uuid = UUID.randomUUID().toString().replace("-", "");
            return compute(uuid.getBytes());
        } catch (Exception exception) {
            // String needs to be initialized , using constant value if nothing else is found
            serial = "serial";
        }

        UUID deviceUuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode());
        String uuid = UUID.randomUUID().toString().replace("-", "");
        return compute(uuid.getBytes());
    }
    
    
    
     /**
      * Checks if calculated hash is already in the list (hashMd5Values HashMap), if it's not added to the list. 
      * @param info - Info to calculate hash from
      * @return calculated hash as a String object
      */
     public static String computeUseHash(String info){
         // Empty input returns the constant directly and is never cached.
         if (info == null || info.length() == 0) {
             return EMPTY_DATA_CHECK_SUM;
         }
         
         // Lookup, hashing and insert happen under one lock, so each string is hashed and stored
         // once.
         synchronized(hashMd5Values){
             String Hash = hashMd5Values.get(info);
             if(Hash == null){
                 Hash = compute(info);
                 hashMd5Values.put(info, Hash);
             }
             
             return Hash;
         }
     }

    /**
     * Computes to an hex-string a MD5 hash for a string.
     *
     * @param info
     *            - the string need to compute
     * @return - MD5 computed hash value from the string.
     */
    public static String compute(String info) {
        if (info == null || info.length() == 0) {
            return EMPTY_DATA_CHECK_SUM;
        }
        // getBytes() uses the platform default charset, so hashes of non-ASCII text depend on that
        // charset.
        return compute(info.getBytes());
        
    }

    /**
     * Computes to an hex-string a MD5 hash for a byte array.
     *
     * @param bytes
     *            - data need to compute
     * @return - MD5 computed hash value from the byte array.
     */
    public static String compute(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return EMPTY_DATA_CHECK_SUM;
        }
        return StringUtil.toHexString(computeToBytes(bytes));
    }

    /**
     * Each round hashes the previous round's output. Zero or negative iterations return the input
     * array itself.
     */
    public static byte[] computeToBytes(byte[] bytes, int iterations) {
        for(int trv=0; trv<iterations; trv++){
            bytes = computeToBytes(bytes);
        }
        return bytes;
    }

    /**
     * Computes to an byte-array a MD5 byte array hash for a byte array.
     *
     * @param bytes
     *            - data need to compute
     * @return - MD5 computed hash value from the byte array.
     */
    public static byte[] computeToBytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return EMPTY_DATA_CHECK_SUM.getBytes();
        }
        return new MD5Dme(bytes).getDigest();
        
    }

    /**
     * Computes to an hex-string a MD5 hash for a file.
     *
     * @param file
     *            - the file need to compute hex MD5 hash
     * @return - MD5 computed hash value from a file.
     */
    public static String computeFile(File file) {
        InputStream inputStream = null;
        try {
            // Files under the secure store are hashed through SecureInputStream, so the hash
            // covers the data that stream yields.
            if(SecureFileStore.isSecurePathStr(file.getAbsolutePath())){
                inputStream = new SecureInputStream(file);
            }else{
                inputStream = new FileInputStream(file);
            }
            return computeStream(inputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new DmeIOException("File is not existed.", e);
        } finally {
            // computeStream leaves the stream open, so it is closed here.
            FileUtil.closeStream(inputStream);
        }
    }

    /**
     * Computes an hex-string a MD5 hash for an input stream.
     * It does not close the stream in finally.
     **
     * @param inputStream
     *            - stream need to compute MD5 hex
     * @return - MD5 computed hash value from a stream.
     */
    public static String computeStream(InputStream inputStream) {
        final MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Unable to get MD5 algorithm");
        }
        messageDigest.reset();

        int size = 8192;
        byte[] buffer = new byte[size];
        // Continues until the stream reports its end. A return of -1 stops the loop
        // without updating the digest.
        while (size != -1) {
            try {
                size = inputStream.read(buffer, 0, buffer.length);
                if (size != -1) {
                    messageDigest.update(buffer, 0, size);
                }
            } catch (IOException e) {
                e.printStackTrace(); 
                throw new DmeIOException("Unable to read data from input stream.", e);
            }
        }
        return StringUtil.toHexString(messageDigest.digest());
    }

   /**
    * Computes an byte array digest for an byte array
    * @param info byte array to be computed
    * @return SHA-256 digest of the parameter info
    */
    public static byte[] getSHA256(byte[] info){
        MessageDigest digestBuilder;
        try {
            digestBuilder = MessageDigest.getInstance("SHA-256");
            digestBuilder.reset();
            byte[] digest = digestBuilder.digest(info);
            return digest;
        }catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new DmeNotImplementedException("cannot instatiate SHA-256");
        }
    }
   /**
    * Computes an hex-string a SHA-256 hash for a byte array.
    **
    * @param infoByteArray
    *            - data need to compute SHA-256 hex
    * @return - SHA-256 computed hash value from the byte array.
    */
   public static String getStringSHA256(byte[] infoByteArray){
       if (infoByteArray == null || infoByteArray.length == 0) {
           return StringUtil.toHexString(getSHA256(new byte[0]));
       }
       return StringUtil.toHexString(getSHA256(infoByteArray));
   }

    /**
     * Each round hashes the previous digest. Zero or negative iterations return the input array
     * unchanged.
     */
    public static byte[] getSHA256(byte[] info, int iterations) {        
        for(int trv=0; trv<iterations; trv++){
            info = getSHA256(info);
        }
        return info;
    }
}
