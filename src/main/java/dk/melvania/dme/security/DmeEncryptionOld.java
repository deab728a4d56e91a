/*
 * Keeps a per-user random data key (dec) that encrypts and decrypts app data with AES/CBC, storing
 * it only wrapped under keys derived from the login password or the swipe pattern in the encrypted
 * preferences. loadEncryptedKeys pulls the stored wrapped material into fields, loadKey derives
 * the wrapping key and either unwraps or creates dec, and saveEncryptedKeys writes the fields back
 * as hex. validate or initWithNewUser must run before encrypt, decrypt or the stream methods,
 * since those need pwd_dec. Every ciphertext carries 32 random leading bytes inside the encrypted
 * data, and ciphers are cached in static fields shared by all instances.
 */
package dk.melvania.dme.security;

import android.content.SharedPreferences;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.data.User;
import dk.melvania.dme.exceptions.DmeSecurityException;
import dk.melvania.dme.util.FileUtil;
import dk.melvania.dme.util.ObjectUtil;
import dk.melvania.dme.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption handling for DME.
 */
public class DmeEncryptionOld implements Encryption
{
    /**
     * Length of the random prefix placed before every plaintext and dropped after decryption;
     * loadKey also uses it as the length of the SHA-256 check value stored after dec.
     */
    private static final int UNIQUE_BYTES_COUNT = 32;
    protected static final String USER_NAME = "USER_NAME";
    protected static final String ENCRYPTION_SMIME = "ENCRYPTION_SMIME";
    protected static final String ENCRYPTION_SWIPE_PATTERN = "ENCRYPTION_SWIPE_PATTERN";
    protected static final String ENCRYPTION_FINGERPRINT_PATTERN = "ENCRYPTION_FINGERPRINT_PATTERN";
    protected static final String ENCRYPTION_PWD_ENCRYPTED_WITH_SWIPE = "ENCRYPTION_PWD_ENCRYPTED_WITH_SWIPE";
    protected static final String ENCRYPTION_PWD_ENCRYPTED_WITH_FINGERPRINT = "ENCRYPTION_PWD_ENCRYPTED_WITH_FINGERPRINT";

    protected static final String OLD_DECH = "ENCRYPTION_DECH";
    protected static final String OLD_EDEC = "ENCRYPTION_EDEC";

    /**
     * Preference keys for hex-encoded wrapped material: each *_ERS holds a random salt encrypted
     * under k1, each *_EDEC holds dec plus its hash encrypted under k2.
     */
    protected static final String PWD_ERS = "PWD_ERS";
    protected static final String PWD_EDEC = "PWD_EDEC";
    protected static final String SWIPE_ERS = "SWIPE_ERS";
    protected static final String SWIPE_EDEC = "SWIPE_EDEC";
    protected static final String FINGERPRINT_ERS = "FINGERPRINT_ERS";
    protected static final String FINGERPRINT_EDEC = "FINGERPRINT_EDEC";
    protected static final String LAST_PWD_LOGIN_TIME = "LAST_PWD_LOGIN_TIME";

    // Salt appended when deriving k1
    private static final byte[] HS = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Selects which field triple loadKey reads and writes; any value other than PASSWORD,
     * FINGERPRINT included, uses the swipe fields.
     */
    private enum E_KEY_TYPE { PASSWORD, SWIPE, FINGERPRINT }

    /**
     * Wrapped key material as loaded from or about to be saved to preferences; null means absent,
     * which loadKey treats as a request to create it when not validating.
     */
    private byte[] pwd_ers;
    private byte[] pwd_edec;
    private byte[] swipe_ers;
    private byte[] swipe_edec;
    private byte[] fingerprint_ers;
    private byte[] fingerprint_edec;
    /**
     * Unwrapped data keys held only in memory; pwd_dec is the key behind encrypt, decrypt, the
     * stream methods and getDec.
     */
    private byte[] pwd_dec;
    private byte[] swipe_dec;

    /**
     * Plain values kept in memory; their stored forms are encrypted with pwd_dec, so they can only
     * be read back after the password key is loaded.
     */
    private String smimePassword = "";
    private String swipePattern = "";

    private SecureRandom secureRandom;
    private Logger logger = Logger.getLogger(DmeEncryptionOld.class.getSimpleName());

    @Override
    public void setLastPwdLoginTime(long time) {
        DmePreferences.getDmePreferencesEncrypted().edit().putLong(LAST_PWD_LOGIN_TIME, time).commit();
    }

    @Override
    public long getLastPwdLoginTime() {
        return DmePreferences.getDmePreferencesEncrypted().getLong(LAST_PWD_LOGIN_TIME, -1);
    }

    @Override
    public void setFingerprint(boolean ignored) {
        return;
    }

    public void setFingerprint(String ignored) {
    }

    @Override
    public String getUser()
    {
        return loadPreference(USER_NAME);
    }

    @Override
    public String getSMimePassword()
    {
        return smimePassword;
    }

    @Override
    public boolean isSwipePossible()
    {
        // Reloads from preferences on each call so the answer reflects stored state rather than
        // whatever the fields last held.
        loadEncryptedKeys();
        return swipe_edec != null && swipe_edec.length != 0;
    }

    @Override
    public boolean isFingerprintScanPossible()
    {
        loadEncryptedKeys();
        return fingerprint_edec != null && fingerprint_edec.length != 0;
    }

    @Override
    public String getPwdFromStore(String scrambledPwd)
    {
        loadEncryptedKeys();
        // The first call only checks the pattern and sets no fields, because the validating path
        // returns before assigning them; the second call repeats the derivation to set swipe_dec,
        // which then decrypts the password saved by savePwdEncryptedWithSwipe. A wrong pattern
        // yields an empty string.
        if (loadKey(E_KEY_TYPE.SWIPE, scrambledPwd, true))
        {
            loadKey(E_KEY_TYPE.SWIPE, scrambledPwd, false);
            return new String(runAES(StringUtil.hexStringToBytes(loadPreference(ENCRYPTION_PWD_ENCRYPTED_WITH_SWIPE)), swipe_dec, false));
        }
        return "";
    }

    @Override
    public String getPwdFromStore(SecretKey ignored)
    {
        return null;
    }

    @Override
    public void setSMimePassword(String password)
    {
        // The field is set even when empty; an empty value blanks the stored copy, otherwise the
        // password is stored encrypted with pwd_dec as hex, so pwd_dec must already be loaded.
        smimePassword = password;
        if (StringUtil.isNullOrEmpty(password))
        {
            savePreference(ENCRYPTION_SMIME, "");
        }
        else
        {
            savePreference(ENCRYPTION_SMIME, StringUtil.toHexString(encrypt(password.getBytes())));
        }
    }

    @Override
    public void setSwipePattern(String pattern)
    {
        // The field must be set first because savePwdEncryptedWithSwipe reads swipePattern to
        // build fresh swipe keys wrapping the current user's password; with an empty pattern that
        // call only clears the swipe keys and the stored values are blanked below.
        swipePattern = pattern;
        savePwdEncryptedWithSwipe(G.instance.getUser().getPassword());
        if (StringUtil.isNullOrEmpty(pattern))
        {
            savePreference(ENCRYPTION_SWIPE_PATTERN, "");
            savePreference(ENCRYPTION_PWD_ENCRYPTED_WITH_SWIPE, "");
        }
        else
        {
            savePreference(ENCRYPTION_SWIPE_PATTERN, StringUtil.toHexString(encrypt(pattern.getBytes())));
        }
    }

    @Override
    public boolean validate(User user)
    {
        // Both fields must be non-empty and the name must match the stored user name ignoring
        // case; only then is the password checked against the hash kept inside the wrapped key.
        if ((!StringUtil.isNullOrEmpty(user.getPassword())) && (!StringUtil.isNullOrEmpty(user.getName())) && getUser().equalsIgnoreCase(user.getName()))
        {
            try
            {
                loadEncryptedKeys();
                if (!loadKey(E_KEY_TYPE.PASSWORD, user.getPassword(), true))
                {
                    return false;
                }

                // On success init unwraps dec without wiping anything, saves the keys and restores
                // the S/MIME password and swipe pattern from storage.
                init(user, false, false);
                return true;
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Password validation on phone failed. " + e.toString());
            }
        }
        return false;
    }

    @Override
    public synchronized void initWithNewUser(User user)
    {
        init(user, true, false);
    }

    @Override
    public void reEncryptKey(User oldUser, User newUser)
    {
        if (validate(oldUser))
        {
            clearCache();
            // Only the password wrapping is dropped; pwd_dec, loaded by validate, stays, so
            // loadKey wraps the same data key under the new password and existing ciphertext
            // remains readable.
            pwd_edec = null;
            pwd_ers = null;
            loadKey(E_KEY_TYPE.PASSWORD, newUser.getPassword(), false);
            saveEncryptedKeys();
            // The swipe copy of the password is rebuilt so the swipe path returns the new
            // password.
            savePwdEncryptedWithSwipe(newUser.getPassword());

            //Set new username
            savePreference(USER_NAME, newUser.getName());
        }
        else
        {
            throw new DmeSecurityException("Unknown old password");
        }
    }

    /**
     * Creates the SHA1PRNG generator lazily on first use and reuses it for later calls.
     */
    public byte[] getRandomBytes(int lengthBytes)
    {
        byte[] buffer = new byte[lengthBytes];
        try
        {
            if (secureRandom == null)
            {
                secureRandom = SecureRandom.getInstance("SHA1PRNG");
            }
            secureRandom.nextBytes(buffer);
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new DmeSecurityException("Unable to create random data: " + e.getMessage());
        }
        return buffer;
    }

    @Override
    public synchronized void clear()
    {
        clear(true, true);
    }

    @Override
    public String getDec()
    {
        return StringUtil.toHexString(pwd_dec);
    }

    /**
     * Encrypts data with the hidden encryption key
     * @param content The data to be encrypted with the hidden encryption key
     * @return the encrypted data
     */
    @Override
    public synchronized byte[] encrypt(byte[] content)
    {
        return runAES(content, pwd_dec, true);
    }

    @Override
    public synchronized byte[] encryptStreamIntoBytes(byte[] inputBuffer, boolean encrypt) throws IOException {
        ByteArrayInputStream stream = new ByteArrayInputStream(inputBuffer);
        try {
            return encryptStreamIntoBytes(stream, encrypt);
        }
        finally {
            FileUtil.closeStream(stream);
        }
    }

    private synchronized byte[] encryptStreamIntoBytes(InputStream inputStream, boolean encrypt) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            encryptStream(inputStream, outputStream, encrypt);
            return outputStream.toByteArray();
        }
        finally {
            FileUtil.closeStream(outputStream);
        }
    }

    /**
     * Writes the same layout as runAES, 32 random bytes followed by the data, all encrypted in one
     * CBC pass, processing input in 5 KB chunks.
     */
    private synchronized void encryptStream(InputStream inputStream, OutputStream outputStream, boolean encrypt) throws IOException {
        if (pwd_dec == null || pwd_dec.length == 0)
        {
            throw new DmeSecurityException(encrypt ? "Unable to encrypt data" : "Unable to decrypt data");
        }

        Cipher cipher = createCipher(pwd_dec, encrypt);

        byte[] buffer = new byte[5 * 1024];
        if (encrypt) {
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
            try {
                // Prefix output with unique bytes
                byte[] r = getRandomBytes(DmeEncryptionOld.UNIQUE_BYTES_COUNT);
                cipherOutputStream.write(r);
                cipherOutputStream.flush();

                // Do the encryption
                int bytes;
                while ((bytes = inputStream.read(buffer)) > 0) {
                    cipherOutputStream.write(buffer, 0, bytes);
                    cipherOutputStream.flush();
                }
            }
            finally {
                cipherOutputStream.close();
            }
        }
        else {
            CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher);
            try {
                // Remove prefix with unique bytes
                byte[] dummyBuffer = new byte[DmeEncryptionOld.UNIQUE_BYTES_COUNT];
                // The first 32 decrypted bytes are the random prefix and are discarded before the
                // rest is copied out.
                cipherInputStream.read(dummyBuffer);

                // Do the decryption
                int bytes;
                while ((bytes = cipherInputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytes);
                }
            }
            finally {
                cipherInputStream.close();
            }
        }
    }

    /**
     * Method for decrypting data with AES.
     * @param content The byte array, the data to be decrypted
     * @return The decrypted data in bytes
     */
    @Override
    public synchronized byte[] decrypt(byte[] content)
    {
        return runAES(content, pwd_dec, false);
    }

    private void savePreference(String key, String value)
    {
        // commit writes synchronously, so the value is persisted when the method returns.
        DmePreferences.getDmePreferencesEncrypted().edit().putString(key, value).commit();
    }

    private String loadPreference(String key)
    {
        // Missing keys read as an empty string, which callers treat as not set.
        return DmePreferences.getDmePreferencesEncrypted().getString(key, "");
    }

    /**
     * Overwrites all six wrapped-key fields from preferences; empty stored strings become null
     * through emptyToNull.
     */
    private void loadEncryptedKeys()
    {
        SharedPreferences prefsEnc = DmePreferences.getDmePreferencesEncrypted();

        pwd_ers = emptyToNull(StringUtil.hexStringToBytes(prefsEnc.getString(PWD_ERS, "")));
        pwd_edec = emptyToNull(StringUtil.hexStringToBytes(prefsEnc.getString(PWD_EDEC, "")));

        swipe_ers = emptyToNull(StringUtil.hexStringToBytes(prefsEnc.getString(SWIPE_ERS, "")));
        swipe_edec = emptyToNull(StringUtil.hexStringToBytes(prefsEnc.getString(SWIPE_EDEC, "")));

        fingerprint_ers = emptyToNull(StringUtil.hexStringToBytes(prefsEnc.getString(FINGERPRINT_ERS, "")));
        fingerprint_edec = emptyToNull(StringUtil.hexStringToBytes(prefsEnc.getString(FINGERPRINT_EDEC, "")));
    }

    /**
     * Writes all six wrapped fields, including fingerprint values that this class only reloads, so
     * a save after clear keeps whatever fingerprint material was last loaded.
     */
    private void saveEncryptedKeys()
    {
        DmePreferences.getDmePreferencesEncrypted().edit()
                .putString(PWD_ERS, StringUtil.toHexString(pwd_ers))
                .putString(PWD_EDEC, StringUtil.toHexString(pwd_edec))

                .putString(SWIPE_ERS, StringUtil.toHexString(swipe_ers))
                .putString(SWIPE_EDEC, StringUtil.toHexString(swipe_edec))

                .putString(FINGERPRINT_ERS, StringUtil.toHexString(fingerprint_ers))
                .putString(FINGERPRINT_EDEC, StringUtil.toHexString(fingerprint_edec))
                .commit();
    }

    /**
     * Returns null for a zero-length array and passes null or non-empty arrays through unchanged.
     */
    private byte[] emptyToNull(byte[] bytes) {
        if (bytes == null || bytes.length != 0) {
            return bytes;
        }
        else {
            return null;
        }
    }

    /**
     * Concatenates key bytes, device terminalId bytes and the HS salt, then hashes the result;
     * e.g. a 4-byte key and an 8-byte terminal id give 4 + 8 + 16 = 28 input bytes. Because the
     * terminal id is mixed in, stored wrapped keys only unwrap with the same device id.
     */
    private byte[] getK1(String key)
    {
        byte[] keyBytes = G.instance.getDevice().terminalId.getBytes();
        byte[] pwdBytes = key.getBytes();
        byte[] result = new byte[pwdBytes.length + keyBytes.length + HS.length];
        System.arraycopy(pwdBytes, 0, result, 0, pwdBytes.length);
        System.arraycopy(keyBytes, 0, result, pwdBytes.length, keyBytes.length);
        System.arraycopy(HS, 0, result, pwdBytes.length + keyBytes.length, HS.length);
        return getHashBytes(result);
    }

    /**
     * Encryption prepends 32 random bytes, so a 10-byte input becomes 42 bytes and, padded to the
     * 16-byte block, 48 bytes of output; decryption reverses this and drops the first 32 plaintext
     * bytes. Every failure, including bad padding from a wrong key, is rethrown as
     * DmeSecurityException.
     */
    private byte[] runAES(byte[] inputBuffer, byte[] key, boolean encrypt)
    {
        if (key == null || key.length == 0)
        {
            throw new DmeSecurityException("Unable to encrypt/decrypt data, key is missing");
        }

        try
        {
            byte[] buffer;

            Cipher cipher = createCipher(key, encrypt);
            int inputLen = inputBuffer.length;
            if (encrypt) {
                // Prepend unique random bytes
                int outputLen = inputLen + DmeEncryptionOld.UNIQUE_BYTES_COUNT;
                byte[] tempBuffer = new byte[outputLen];
                byte[] r = getRandomBytes(DmeEncryptionOld.UNIQUE_BYTES_COUNT);
                System.arraycopy(r, 0, tempBuffer, 0, r.length);
                System.arraycopy(inputBuffer, 0, tempBuffer, DmeEncryptionOld.UNIQUE_BYTES_COUNT, inputLen);

                buffer = cipher.doFinal(tempBuffer, 0, tempBuffer.length);
            }
            else {
                // Do decryption
                buffer = cipher.doFinal(inputBuffer, 0, inputLen);

                // Remove prepended bytes
                int outputLen = buffer.length - DmeEncryptionOld.UNIQUE_BYTES_COUNT;
                byte[] tempBuffer = new byte[outputLen];
                System.arraycopy(buffer, DmeEncryptionOld.UNIQUE_BYTES_COUNT, tempBuffer, 0, outputLen);

                buffer = tempBuffer;
            }

            return buffer;
        }
        catch(javax.crypto.BadPaddingException ex)
        {
            logger.log(Level.SEVERE, "BadPaddingException: " + ex.getMessage() + "\nDataLength: "+inputBuffer.length+"\nStackTrace: "+ex.getStackTrace());
            throw new DmeSecurityException(ex.getMessage());
        }
        catch(OutOfMemoryError ex)
        {
            throw new DmeSecurityException(ex.getMessage());
        }
        catch(Exception ex)
        {
            throw new DmeSecurityException(ex.getMessage());
        }
    }

    /**
     * One static cache shared across all instances: a single cipher plus the mode and key it was
     * initialised with.
     */
    private static Cipher cacheCipher;
    private static boolean cacheCipherMode;
    private static byte[] cacheCipherKey;

    private Cipher createCipher(byte[] key, boolean encrypt) {
        try
        {
            Cipher cipher;
            // A cached cipher is reused only for the same mode and an equal key; after doFinal a
            // JCE cipher returns to its initialised state, so it can run again.
            if (cacheCipher != null && cacheCipherKey != null && encrypt == cacheCipherMode && Arrays.equals(key, cacheCipherKey)) {
                // Use cached cipher
                cipher = cacheCipher;
            }
            else {
                // Create new cipher
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); //"AES" is the same as "AES/ECB/PKCS5Padding"
                // The IV is random for each new cipher and is not stored; in CBC decryption the IV
                // only affects the first 16-byte block, which lies inside the 32-byte random
                // prefix that is discarded.
                AlgorithmParameterSpec aps = new IvParameterSpec(getRandomBytes(16), 0, 16);
                SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
                cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, keySpec, aps);

                // Cache cipher
                cacheCipher = cipher;
                cacheCipherMode = encrypt;
                // The key is cloned so later changes to the caller's array cannot make the cache
                // match a different key.
                cacheCipherKey = key.clone();
            }
            return cipher;
        }
        catch(Exception ex)
        {
            throw new DmeSecurityException("Unable to create cipher " + ex.toString());
        }
    }

    private String getHashString(byte[] pwd)
    {
        return ObjectUtil.getStringSHA256(pwd);
    }

    private byte[] getHashBytes(byte[] pwd)
    {
        return ObjectUtil.getSHA256(pwd);
    }

    private byte[] getHashBytes(byte[] pwd, int count)
    {
        return ObjectUtil.getSHA256(pwd, count);
    }

    /**
     * newPwd clears keys but keeps the in-memory S/MIME password; isInit wipes everything, stored
     * S/MIME and swipe data included; otherwise nothing is cleared and loadKey unwraps the
     * existing dec. After a clear the fields are null, so loadKey generates a new random dec.
     */
    private void init(User user, boolean isInit, boolean newPwd)
    {
        if(newPwd)
        {
            clear(true, false);
        }
        else if (isInit)
        {
            clear();
        }

        loadKey(E_KEY_TYPE.PASSWORD, user.getPassword(), false);
        saveEncryptedKeys();

        savePreference(USER_NAME, user.getName());

        if (!newPwd) // If new pwd keep the current smime password
        {
            loadSMimePassword(); // set smime pwd from storage
        }
        loadSwipePattern(); // set swipe pwd from storage
    }

    /**
     * Derives k1 from the secret and device, unwraps the random salt from ers and hashes k1 plus
     * that salt into k2, which wraps dec together with its hash in edec. With validatePwd the
     * result is whether the stored hash matches dec and no field changes; without it any missing
     * ers, dec or edec is created, the triple is stored in the fields and false is returned.
     */
    private boolean loadKey(E_KEY_TYPE keyType, String key, boolean validatePwd)
    {
        // Read members depending on key type
        byte[] ers, edec, dec;
        if (keyType == E_KEY_TYPE.PASSWORD) {
            ers = pwd_ers;
            edec = pwd_edec;
            dec = pwd_dec;
        }
        else {
            ers = swipe_ers;
            edec = swipe_edec;
            dec = swipe_dec;
        }

        // Validation needs existing stored material; nothing is created in that mode.
        if (validatePwd && (ers == null || edec == null))
        {
            return false;
        }

        try
        {
            byte[] k1 = getK1(key);

            if(ers == null)
            {
                byte[] random = getRandomBytes(16); //Random secret, stored encrypted with k1
                ers = runAES(random, k1, true);
            }

            byte[] random = runAES(ers, k1, false);

            //Generate a new or recreate the existing key which will be stored encrypted (an existing dec is reused)
            StringBuilder sb = new StringBuilder();
            // k1 and the unwrapped salt are turned into Strings with the platform charset and
            // joined, and the joined String is converted back to bytes before hashing.
            String k1str = sb.append(new String(k1)).append(new String(random)).toString();
            byte[] k2 = getHashBytes(k1str.getBytes(), 1000); //The passwords are hashed 1000 times to become a 256 bit AES key

            if(edec == null) //Generate a new key and encrypt it if none is stored
            {
                if (dec == null)
                {
                    dec = getRandomBytes(16);
                }
                byte[] randomHash = getHashBytes(dec);
                // Layout is 16 bytes of dec then its 32-byte hash, 48 bytes, which runAES turns
                // into 96 bytes of edec after the random prefix and padding.
                byte[] preEdec = new byte[dec.length + randomHash.length];
                System.arraycopy(dec, 0, preEdec, 0, dec.length);
                System.arraycopy(randomHash, 0, preEdec, dec.length, randomHash.length);
                edec = runAES(preEdec, k2, true);
            }
            else //Decrypt the stored edec by the calculated k2
            {
                byte[] tmp = runAES(edec, k2, false);
                // dec length is the unwrapped length minus the 32-byte hash, 48 - 32 = 16 for a
                // key made by this method.
                dec = new byte[tmp.length - DmeEncryptionOld.UNIQUE_BYTES_COUNT];
                byte[] hash = new byte[UNIQUE_BYTES_COUNT];
                System.arraycopy(tmp, 0, dec, 0, dec.length);
                if (validatePwd)
                {
                    System.arraycopy(tmp, dec.length, hash, 0, hash.length);
                    // A wrong secret gives a different k2, so decryption either fails its padding,
                    // caught below as false, or yields bytes whose hash does not match.
                    return getHashString(dec).equals(StringUtil.toHexString(hash));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Set members depending on key type
        if (keyType == E_KEY_TYPE.PASSWORD) {
            pwd_ers = ers;
            pwd_edec = edec;
            pwd_dec = dec;
        }
        else {
            swipe_ers = ers;
            swipe_edec = edec;
            swipe_dec = dec;
        }

        return false;
    }

    /**
     * Always nulls the password and swipe key fields, drops the cached cipher, blanks the stored
     * user name and saves the nulled keys; clearUser also clears the swipe pattern and, with
     * andSiMessagePassword, the S/MIME password, both in memory and in storage.
     */
    private void clear(boolean clearUser, boolean andSiMessagePassword)
    {
        clearCache();
        swipe_dec = null;
        pwd_dec = null;
        swipe_edec = null;
        swipe_ers = null;
        pwd_edec = null;
        pwd_ers = null;
        savePreference(USER_NAME, "");

        if (clearUser)
        {
            if (andSiMessagePassword)
            {
                smimePassword = "";
            }
            swipePattern = "";
        }

        saveEncryptedKeys();

        if (clearUser)
        {
            //Clear SMIME and Swipe if they are cleared
            if (andSiMessagePassword)
            {
                savePreference(ENCRYPTION_SMIME, "");
            }
            savePreference(ENCRYPTION_SWIPE_PATTERN, "");
            savePreference(ENCRYPTION_PWD_ENCRYPTED_WITH_SWIPE, "");
        }
    }

    /**
     * Needs pwd_dec loaded; a stored value that cannot be decrypted is logged and deleted, leaving
     * the password empty.
     */
    private void loadSMimePassword()
    {
        smimePassword = "";
        try
        {
            String temp = loadPreference(ENCRYPTION_SMIME);
            if (!StringUtil.isNullOrEmpty(temp))
            {
                smimePassword = new String(decrypt(StringUtil.hexStringToBytes(temp)));
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE, "Failed to load smime password. Data will be deleted. " + ex.toString());
            savePreference(ENCRYPTION_SMIME, "");
        }
    }

    /**
     * Same handling as loadSMimePassword, applied to the stored swipe pattern.
     */
    private void loadSwipePattern()
    {
        swipePattern = "";
        try
        {
            String temp = loadPreference(ENCRYPTION_SWIPE_PATTERN);
            if (!StringUtil.isNullOrEmpty(temp))
            {
                swipePattern = new String(decrypt(StringUtil.hexStringToBytes(temp)));
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE, "Failed to load swipe pattern. Data will be deleted. " + ex.toString());
            savePreference(ENCRYPTION_SWIPE_PATTERN, "");
        }
    }

    private void clearCache() {
        // Only the cipher is dropped; the null check in createCipher then forces a new one on the
        // next call.
        cacheCipher = null;
    }

    /**
     * Store password encrypted with the swipe pattern. Without a swipe pattern or password the stored swipe keys are cleared.
     * @param password The password
     */
    private void savePwdEncryptedWithSwipe(String password)
    {
        // Nulling the swipe fields makes loadKey generate a fresh salt, data key and wrapping for
        // the pattern instead of reusing old ones.
        swipe_dec = null;
        swipe_edec = null;
        swipe_ers = null;
        if (!StringUtil.isNullOrEmpty(swipePattern) && !StringUtil.isNullOrEmpty(password))
        {
            loadKey(E_KEY_TYPE.SWIPE, swipePattern, false);
            savePreference(ENCRYPTION_PWD_ENCRYPTED_WITH_SWIPE, StringUtil.toHexString(runAES(password.getBytes(), swipe_dec, true)));
        }
        // Written from the current fields, which stay null when no pattern or password is set.
        DmePreferences.getDmePreferencesEncrypted().edit()
                .putString(SWIPE_ERS, StringUtil.toHexString(swipe_ers))
                .putString(SWIPE_EDEC, StringUtil.toHexString(swipe_edec)).commit();
    }

    /**
     * Should only be used to migrate data from this older encryption
     * @return true if the keys were loaded
     */
    public boolean migrateLoadKeys(User user)
    {
        try
        {
            loadEncryptedKeys();
            // The first call only checks the password; the second sets pwd_dec, which
            // loadSMimePassword and loadSwipePattern need to decrypt the stored values.
            if (!loadKey(E_KEY_TYPE.PASSWORD, user.getPassword(), true))
            {
                return false;
            }

            loadKey(E_KEY_TYPE.PASSWORD, user.getPassword(), false); //Should decrypt
            loadSMimePassword();
            loadSwipePattern();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Meaningful only after migrateLoadKeys returned true; returns the live array, not a copy.
     */
    public byte[] migrationGetDec()
    {
        return pwd_dec;
    }

    public String migrationGetSwipe()
    {
        return swipePattern;
    }

    public String migrationGetSMime()
    {
        return smimePassword;
    }
}
