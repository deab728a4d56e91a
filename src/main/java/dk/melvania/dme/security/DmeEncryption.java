/*
 * Keeps a random 16-byte AES data key for the app's stored data and saves it, wrapped, in the
 * encrypted preferences. The data key is wrapped by an AES-256 key derived from the login
 * password, the device terminal id and salts, next to a SHA-256 hash of the key, so a wrong
 * password can be detected. validate, or the old-format migration it triggers, must succeed first,
 * because encrypt, decrypt and the S/MIME load all read the unwrapped key from memory. A swipe
 * pattern can instead unlock the stored password text, and the password in turn encrypts the
 * pattern; a fingerprint path wraps the password with an AES-GCM key held in the Android keystore.
 * Turning on swipe deletes fingerprint data and turning on fingerprint deletes swipe data, while
 * static fields cache one CBC cipher across calls and instances.
 */
package dk.melvania.dme.security;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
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
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class DmeEncryption implements Encryption {
    /**
     * Preference keys for the current storage layout: user name, last login time, the hex-encoded
     * encrypted S/MIME password and swipe pattern, the two random salts, and the wrapped password,
     * swipe and fingerprint blobs. Old-format entries use other key strings such as PWD_EDEC,
     * which is how isOldEncryptionPresent tells the two layouts apart.
     */
    protected static final String SEC_UN = "SEC_UN", SEC_LT = "SEC_LT", SEC_ESMIME = "SEC_ESMIME", SEC_ESWP = "SEC_ESWP", SEC_PWD_RS = "SEC_P_RS", SEC_SWP_RS = "SEC_S_RS", SEC_SWP_EDEC = "SEC_S_EDEC", SEC_PWD_EDEC = "SEC_P_EDEC", SEC_FPR_EDEC = "SEC_F_EDEC";

    /**
     * Selects which random salt the key derivation mixes in; any value other than TYPE_PWD takes
     * the swipe salt.
     */
    private enum KEY_TYPE {TYPE_PWD, TYPE_SWP, TYPE_FPR}

    /* Static application salt */
    private static final byte[] SALT_BYTES = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * UNIQUE_BYTES_COUNT serves twice: as the length of the random prefix put before every CBC
     * plaintext, and as the length of the SHA-256 check hash stored after wrapped secrets.
     * PADDING_SUFFIX_MAX_LENGTH is the fixed total size getPaddedArray pads to.
     */
    private static final int HASH_ITERATIONS = 5000, KDF_ITERATIONS = 3000, UNIQUE_BYTES_COUNT = 32, PADDING_SUFFIX_MAX_LENGTH = 128, SWIPE_SEC_OPS_MULTIPLIER = 1;

    private Logger logger = Logger.getLogger(DmeEncryption.class.getSimpleName());
    /**
     * pwd_dec is the unwrapped data key and is only set after validate, migration or
     * initWithNewUser; pwd_rs and swp_rs are the 16-byte random salts, cached here after the first
     * load; the *_edec arrays are wrapped blobs as stored; eswp is the swipe pattern encrypted
     * under the password-derived key.
     */
    private byte[] pwd_rs = null, swp_rs = null, pwd_dec = null, pwd_edec = null, swp_edec = null, fpr_edec = null, eswp = null;
    /**
     * Plain swipe pattern, filled by loadSwipePattern or migration; reEncryptKey uses it to
     * rebuild swipe data under a new password.
     */
    private String txtSwipe = "";
    private String txtSmime = "";

    /**
     * Static, so one cached cipher is shared by every instance; createCipher returns it unchanged
     * while key, mode and padding match, and the GCM path stores its cipher here with a null key
     * so it never matches there.
     */
    private static Cipher cacheCipher = null;
    private static byte[] cacheCipherKey = null;
    private static boolean cacheCipherMode = false;
    private static boolean cacheCipherPadding = false;

    /**
     * Created on the first SHA1PRNG fallback and reused after that.
     */
    private SecureRandom secureRandom;

    @Override
    public void setLastPwdLoginTime(long currentTimeMillis) {
        // commit writes synchronously, so the value is stored when this returns.
        DmePreferences.getDmePreferencesEncrypted().edit().putLong(SEC_LT, currentTimeMillis).commit();
    }

    @Override
    public long getLastPwdLoginTime() {
        // -1 means no login time has been stored.
        return DmePreferences.getDmePreferencesEncrypted().getLong(SEC_LT, -1);
    }

    @Override
    public String getUser() {
        // Empty when no name is stored under the new key; before migration the name lives under
        // the old USER_NAME key, so that is read instead while old-format data exists.
        final String newUser = loadPreferenceString(SEC_UN);
        if (newUser.equals("")) {
            if (isOldEncryptionPresent()) {
                final String oldUser = loadPreferenceString("USER_NAME");
                return oldUser;
            }
        }

        return newUser;
    }

    /**
     * Empty until validate or migration loads it.
     */
    @Override
    public String getSMimePassword() {
        return txtSmime;
    }

    @Override
    public boolean isSwipePossible() {
        // Swipe unlock is not offered until validate has migrated old-format data.
        if (isOldEncryptionPresent())
            return false;

        // Also refreshes the in-memory swipe blob as a side effect.
        swp_edec = loadPreferenceArray(SEC_SWP_EDEC);
        return swp_edec != null && swp_edec.length != 0;
    }

    @Override
    public boolean isFingerprintScanPossible() {

        // A missing fingerprint service ends the check before the FingerprintManager cast below.
        final Object obj = GApp.instance.getApplicationContext().getSystemService(Context.FINGERPRINT_SERVICE);
        if (obj == null) {
            return false;
        }

        // FingerprintManager needs API 23, so older devices always get false. True needs detected
        // hardware and a stored fingerprint blob; enrolled fingerprints are not checked here.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (((FingerprintManager) GApp.instance.getApplicationContext().getSystemService(Context.FINGERPRINT_SERVICE)).isHardwareDetected()) {
                fpr_edec = loadPreferenceArray(SEC_FPR_EDEC);
                return fpr_edec != null && fpr_edec.length != 0;
            }
        }

        return false;
    }

    /* Fetch PWD key from swipe pattern. On failure empty string will be returned */
    @Override
    public String getPwdFromStore(String pattern) {
        // Returns the login password text, not the data key: verifySwipe unwraps what
        // generateSwpData stored under the pattern-derived key and returns it only when the
        // embedded SHA-256 hash matches. A wrong pattern, missing data or any exception gives an
        // empty string.
        try {
            final byte[] array = verifySwipe(pattern);
            if (array != null && array.length > 0) {
                return new String(array, "UTF-8");
            }
        }
        catch (Exception e) {
            // Has logged already
        }

        return "";
    }

    /* Fetch PWD key from fingerprint via creds key. On failure empty string will be returned */
    @Override
    public String getPwdFromStore(SecretKey key) {
        // Like the pattern variant, but unwraps the fingerprint blob with the keystore key; there
        // is no hash comparison, the GCM tag check in runAES rejects a wrong key or altered blob
        // by throwing, which ends in an empty string.
        try {
            final byte[] array = verifyFingerprint(key);
            if (array != null && array.length > 0) {
                return new String(array, "UTF-8");
            }
        }
        catch (Exception e) {
            // Has logged already
        }

        return "";
    }

    /* Save smime to store */
    @Override
    public void setSMimePassword(String text) {

        // The in-memory value is set even when encryption below fails; encrypt needs pwd_dec, so
        // the value is only persisted after a successful validate or migration.
        txtSmime = text;
        if (StringUtil.isNullOrEmpty(txtSmime)) {
            savePreferenceString(SEC_ESMIME, ""); // Remove
        }
        else {
            try {
                // Stored as hex of encrypt(), that is CBC with PKCS5 padding under the data key;
                // loadSMimePassword reverses it.
                savePreferenceString(SEC_ESMIME, StringUtil.toHexString(encrypt(txtSmime.getBytes("UTF-8"))));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /* Save swipe pattern to store */
    @Override
    public void setSwipePattern(String pattern) {

        // An empty pattern wipes both swipe blobs and the swipe salt, so the next swipe setup
        // creates a fresh salt.
        txtSwipe = pattern;
        if (StringUtil.isNullOrEmpty(pattern)) {
            swp_edec = null;
            swp_rs = null;
            eswp = null;
            savePreferenceString(SEC_SWP_RS, "");
            savePreferenceString(SEC_SWP_EDEC, "");
            savePreferenceString(SEC_ESWP, "");
        }
        else {
            // Wraps the current user's password under the pattern and the pattern under the
            // password, then drops fingerprint data so only one quick-unlock method remains.
            // G.instance.getUser() must hold the logged-in user's password.
            generateSwpData(pattern, G.instance.getUser().getPassword());
            savePreferenceString(SEC_FPR_EDEC, ""); // Remove
        }
    }

    /* Save enable fingerprint scan to user */
    @Override
    public void setFingerprint(boolean removeFingerprint) {

        // true only deletes the fingerprint blob; false creates a keystore key under the fixed
        // alias, wraps the current password with it, and deletes all swipe data and its salt.
        if (removeFingerprint) {
            savePreferenceString(SEC_FPR_EDEC, ""); // Remove
        }
        else {
            generateFprData(createFingerprintKey(), G.instance.getUser().getPassword());
            swp_edec = null;
            swp_rs = null;
            eswp = null;
            savePreferenceString(SEC_SWP_RS, "");
            savePreferenceString(SEC_SWP_EDEC, "");
            savePreferenceString(SEC_ESWP, "");
        }
    }


    /* Validate user */
    @Override
    public boolean validate(User user) {

        /* Migrate from old encryption */
        if (isOldEncryptionPresent()) {
            // While old-format data exists every validation goes through migration, which checks
            // the password and rewrites the data in the new layout.
            return doOldEncryptionMigration(user);
        }

        /* Check */
        if (StringUtil.isNullOrEmpty(user.getPassword()) || StringUtil.isNullOrEmpty(user.getName()) || !getUser().equalsIgnoreCase(user.getName())) {
            // Empty fields or a name differing from the stored one, ignoring case, fail without
            // touching key data.
            return false;
        }
        else {
            try {
                // verifyPwd returns the data key only when the hash inside the unwrapped blob
                // matches; a wrong password gives null because unpadded CBC decryption does not
                // fail by itself.
                final byte[] _pwd_dec = verifyPwd(user.getPassword());
                if (_pwd_dec == null || _pwd_dec.length == 0) {
                    return false;
                }
                else {
                    // pwd_dec must be set before the loads below, since loadSMimePassword decrypts
                    // with it. The name is saved in the casing just entered.
                    pwd_dec = _pwd_dec.clone();
                    savePreferenceString(SEC_UN, user.getName());

                    loadSMimePassword();
                    // The password is needed again because the swipe pattern is encrypted under
                    // the password-derived key, not the data key.
                    loadSwipePattern(user.getPassword());
                    return true;
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Password validation on phone failed. " + e.toString());
                return false;
            }
        }
    }

    /* First time - pwd encryption. Used for new user */
    @Override
    public synchronized void initWithNewUser(User user) {
        // clearSecData nulls pwd_dec and both salts in memory and preferences, so generatePwdData
        // creates a new random data key and password salt; anything encrypted under an earlier
        // data key can no longer be decrypted.
        clearSecData();
        generatePwdData(user.getPassword());
        savePreferenceString(SEC_UN, user.getName());
    }

    /* Re-encrypt PWD key */
    @Override
    public void reEncryptKey(User oldUser, User newUser) {
        // validate first unwraps the current data key into pwd_dec and loads txtSwipe. The data
        // key itself is kept, so data already encrypted stays readable and only its wrapping
        // changes.
        if (!validate(oldUser)) {
            throw new DmeSecurityException("Unknown old password");
        }
        else {
            clearCache();

            // Clearing pwd_rs only forces a reload: loadRandomPwdSalt finds the stored salt in
            // preferences, so the same salt is used with the new password.
            pwd_rs = null;
            pwd_edec = null;
            generatePwdData(newUser.getPassword());
            // Swipe data wraps the password text, so it must be rebuilt with the new one;
            // otherwise the fingerprint blob is rebuilt with the keystore key under the same alias
            // createFingerprintKey uses.
            if (!StringUtil.isNullOrEmpty(txtSwipe)) {
                generateSwpData(txtSwipe, newUser.getPassword());
            }
            else if (isFingerprintScanPossible()) {
                try {
                    fpr_edec = null;
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    SecretKey key = (SecretKey) keyStore.getKey("dk.melvania.dmemail", null);
                    generateFprData(key, newUser.getPassword());
                }
                catch (Exception e) {
                    // Ignore - not likely
                }
            }

            savePreferenceString(SEC_UN, newUser.getName());
        }
    }

    /* Clear all keys - including stored passwords in prefs */
    @Override
    public synchronized void clear() {
        clearSecData();
    }

    /* Return key in hex format - unsafe */
    @Override
    public String getDec() {
        // Hex form of the unwrapped data key held in memory.
        return StringUtil.toHexString(pwd_dec);
    }

    /* Encrypt array */
    @Override
    public synchronized byte[] encrypt(byte[] bytes) {
        // Output is CBC with PKCS5 padding over 32 random bytes followed by the input; runAES
        // explains the prefix. Throws DmeSecurityException until pwd_dec has been set.
        return runAES(bytes, pwd_dec, true, true);
    }

    /* Encrypt or decrypt content through a cipher stream */
    @Override
    public synchronized byte[] encryptStreamIntoBytes(byte[] content, boolean encRequest) throws IOException {

        // Produces the same layout as encrypt() and decrypt(), a 32-byte random prefix then the
        // content, but streams it in 5 KB chunks through CipherOutputStream or CipherInputStream.
        if (pwd_dec == null || pwd_dec.length == 0) {
            throw new DmeSecurityException(encRequest ? "Unable to encrypt data" : "Unable to decrypt data");
        }
        final InputStream in = new ByteArrayInputStream(content);
        final OutputStream out = new ByteArrayOutputStream();
        try {

            final Cipher cipher = createCipher(pwd_dec, encRequest, true);
            final byte[] buffer = new byte[5*1024];

            if (encRequest) {
                final CipherOutputStream cOut = new CipherOutputStream(out, cipher);
                try {
                    // The prefix goes in first so the unstored random IV only disturbs bytes that
                    // decryption discards.
                    cOut.write(getRandomBytes(UNIQUE_BYTES_COUNT));
                    cOut.flush();

                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        cOut.write(buffer, 0, read);
                        cOut.flush();
                    }
                }
                finally {
                    // Closing the cipher stream runs doFinal and writes the final padded block, so
                    // the bytes are only complete after this.
                    cOut.close();
                }
            }
            else {
                final CipherInputStream cIn = new CipherInputStream(in, cipher);
                try {
                    {
                        // Reads and discards the random prefix before copying the content.
                        final byte[] randomeBytes = new byte[UNIQUE_BYTES_COUNT];
                        cIn.read(randomeBytes);
                    }

                    int read;
                    while ((read = cIn.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
                finally {
                    cIn.close();
                }
            }

            return ((ByteArrayOutputStream) out).toByteArray();

        }
        finally {
            FileUtil.closeStream(in);
            FileUtil.closeStream(out);
        }
    }

    /* Decrypt array */
    @Override
    public synchronized byte[] decrypt(byte[] bytes) {
        return runAES(bytes, pwd_dec, false, true);
    }

    /**
     * The cipher uses a 16-byte random IV that is never stored, so decryption runs with a
     * different IV; in CBC that corrupts only the first 16-byte plaintext block, which lies inside
     * the 32 random bytes added here and removed again. Example: a 48-byte key-plus-hash input
     * becomes 80 bytes, a multiple of 16, so pad false works; decrypting yields 80 bytes and the
     * last 48 are returned.
     */
    private byte[] runAES(byte[] input, byte[] K, boolean enc, boolean pad) {
        if (K == null || K.length == 0) {
            throw new DmeSecurityException("Unable to encrypt/decrypt data, key is missing");
        }
        else try {

            // May be the cached cipher from an earlier call with the same key, mode and padding.
            final Cipher encrypt = createCipher(K, enc, pad);

            final byte[] bytes;
            final int length = input.length;
            if (enc) {
                bytes = new byte[length + UNIQUE_BYTES_COUNT];
                System.arraycopy(getRandomBytes(UNIQUE_BYTES_COUNT), 0, bytes, 0, UNIQUE_BYTES_COUNT);
                System.arraycopy(input, 0, bytes, UNIQUE_BYTES_COUNT, length);
            }
            else {
                bytes = input;
            }

            final int bytesLength = bytes.length;
            // With pad false the length must be a multiple of 16 or doFinal throws; callers meet
            // this with 48-byte or 128-byte arrays plus the 32-byte prefix.
            final byte[] result = encrypt.doFinal(bytes);

            if (enc) {
                return result;
            }
            else {
                // Drops the first 32 decrypted bytes, the random prefix.
                final byte[] bytesWithPrefix = new byte[result.length - UNIQUE_BYTES_COUNT];
                System.arraycopy(result, UNIQUE_BYTES_COUNT, bytesWithPrefix, 0, bytesWithPrefix.length);
                return bytesWithPrefix;
            }

        }
        catch (BadPaddingException e) {
            // Every failure, running out of memory included, is rethrown as DmeSecurityException,
            // so callers only need to handle that type.
            throw new DmeSecurityException(e.getMessage());
        }
        catch (OutOfMemoryError e) {
            throw new DmeSecurityException(e.getMessage());
        }
        catch (Exception e) {
            throw new DmeSecurityException(e.getMessage());
        }
    }

    /**
     * Blob layout is [IV length][tag length in bytes][IV][ciphertext with tag]. Example: with a
     * 12-byte IV and a 16-byte tag, a 100-byte input gives 2 + 12 + 116 = 130 bytes, header bytes
     * 12 and 16.
     */
    private byte[] runAES(byte[] input, SecretKey secretKey, boolean enc) {

        if (secretKey == null) {
            throw new DmeSecurityException("Unable to encrypt/decrypt data, key is missing");
        }
        else try {

            // Caching the GCM cipher with a null key keeps createCipher for byte keys from ever
            // returning it for CBC use.
            final Cipher encrypt = cacheCipher = createCipher(secretKey, enc);
            cacheCipherMode = enc;
            cacheCipherPadding = false;
            cacheCipherKey = null;

            if (enc) {

                // No IV is passed in, so the keystore chooses it and getIV reads it back for the
                // header.
                encrypt.init(Cipher.ENCRYPT_MODE, secretKey);
                final byte[] _iv = encrypt.getIV();
                final byte[] _enc = encrypt.doFinal(input);

                final byte[] out = new byte[2 + _iv.length + _enc.length];
                if (_iv.length > 127)
                    throw new DmeSecurityException("cannot save iv length: " + _iv.length);
                out[0] = (byte) _iv.length;

                // GCM adds no padding, so the length difference is exactly the tag length; both
                // lengths must fit in one signed byte.
                final int diff = _enc.length - input.length;
                if (diff > 127)
                    throw new DmeSecurityException("cannot save tag length: " + diff);
                out[1] = (byte) diff;

                System.arraycopy(_iv, 0, out, 2, _iv.length);
                System.arraycopy(_enc, 0, out, 2 + _iv.length, _enc.length);

                return out;


            } else {
                final byte iv_length = input[0];
                // The tag length is stored in bytes but GCMParameterSpec wants bits, hence times
                // 8; the IV is read from the blob at offset 2.
                final int authentication_length = (int) input[1]*8;

                encrypt.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(authentication_length, input, 2, iv_length));

                // The ciphertext starts after the header and IV; doFinal verifies the tag and
                // throws on mismatch.
                return encrypt.doFinal(input, 2+iv_length, input.length - (2+iv_length));
            }

        } catch (BadPaddingException e) {
            throw new DmeSecurityException(e.getMessage(), e);
        } catch (Exception e) {
            throw new DmeSecurityException(e.getMessage(), e);
        }
    }

    /**
     * Creates an AES key inside the Android keystore under the fixed alias that reEncryptKey reads
     * back, limited to GCM without padding to match createCipher(SecretKey, boolean). Needs API
     * 23; any failure becomes a RuntimeException.
     */
    @TargetApi(23)
    private SecretKey createFingerprintKey() {
        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            KeyGenParameterSpec.Builder builder =
                    new KeyGenParameterSpec.Builder("dk.melvania.dmemail",
                            KeyProperties.PURPOSE_ENCRYPT |
                                    KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);
            keyGenerator.init(builder.build());

            return keyGenerator.generateKey();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reuse is keyed on a copy of the key bytes plus mode and padding; a reused cipher keeps the
     * IV it was initialised with. Otherwise a new CBC cipher gets a fresh random IV and becomes
     * the cached one.
     */
    private Cipher createCipher(byte[] K, boolean enc, boolean pad) {
        try {
            if (cacheCipher != null && cacheCipherKey != null
                    && enc == cacheCipherMode
                    && Arrays.equals(K, cacheCipherKey)
                    && cacheCipherPadding == pad) {
                return cacheCipher;
            }

            // Create cipher
            final Cipher cipher = Cipher.getInstance(!pad ? "AES/CBC/NoPadding" : "AES/CBC/PKCS5Padding");

            // Create random init vector
            final byte[] iv = getRandomBytes(16);

            // Init
            final SecretKeySpec keySpec = new SecretKeySpec(K, "AES");
            cipher.init(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv, 0, 16));

            cacheCipher = cipher;
            cacheCipherMode = enc;
            // A copy, so the match does not follow later changes to the caller's array.
            cacheCipherKey = K.clone();
            cacheCipherPadding = pad;

            return cipher;
        }
        catch (Exception e) {
            throw new DmeSecurityException("Unable to create cipher " + e.toString());
        }
    }

    /**
     * Returns an uninitialised AES/GCM/NoPadding cipher; K and enc are not used, runAES
     * initialises it with the key.
     */
    private Cipher createCipher(SecretKey K, boolean enc) {
        final Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
        }
        catch (Exception e) {
            throw new DmeSecurityException("Unable to create cipher " + e.toString());
        }

        return cipher;
    }

    /**
     * Wipes every current-layout secret in memory and preferences, the S/MIME password and any
     * old-format data; the last login time stays.
     */
    private void clearSecData() {

        clearCache();

        txtSwipe = "";

        pwd_rs = null;
        swp_rs = null;
        pwd_dec = null;
        pwd_edec = null;
        swp_edec = null;
        fpr_edec = null;
        eswp = null;

        savePreferenceString(SEC_UN, "");
        savePreferenceString(SEC_PWD_RS, "");
        savePreferenceString(SEC_SWP_RS, "");
        savePreferenceString(SEC_PWD_EDEC, "");
        savePreferenceString(SEC_ESWP, "");
        savePreferenceString(SEC_SWP_EDEC, "");
        savePreferenceString(SEC_FPR_EDEC, "");

        txtSmime = "";
        savePreferenceString(SEC_ESMIME, "");

        cleanOldEncryptionData();
    }

    /**
     * Nulling the cipher is enough, since createCipher tests cacheCipher for null before comparing
     * the other fields.
     */
    private void clearCache() {

        cacheCipher = null;

    }

    /**
     * Keeps an existing pwd_dec and only wraps it again; a new random key appears only when none
     * is held. The stored blob is key (16) plus its SHA-256 (32) plus the 32-byte prefix, 80
     * bytes, encrypted without padding under the password-derived key.
     */
    private void generatePwdData(String K) {
        // Calculate K data
        final byte[] _K = getK(K, KEY_TYPE.TYPE_PWD);

        // Require random content
        if (pwd_dec == null || pwd_dec.length == 0) {
            pwd_dec = getRandomBytes(16);
        }

        // Calculate SHA-256 hash of the plain bytes and encrypt it attached to the data - for validation
        final byte[] bytesHash = getHashBytes(pwd_dec, 1);
        pwd_edec = runAES(mergeArrays(pwd_dec, bytesHash), _K, true, false);

        // Save edec
        savePreferenceArray(SEC_PWD_EDEC, pwd_edec);
    }

    /**
     * Writes two blobs: SEC_SWP_EDEC holds the password text plus its hash, padded to 128 bytes
     * and encrypted under the pattern key; SEC_ESWP holds the pattern padded to 128 bytes under
     * the password key. Padding makes both plaintexts fit the unpadded CBC call. The password must
     * be at most 95 UTF-8 bytes so the hash and a pad-length byte still fit.
     */
    private void generateSwpData(String P, String K) {

        /* Generate based on pattern - P */
        final byte[] _K = getK(P, KEY_TYPE.TYPE_SWP);

        byte[] bytes = null;
        try { bytes = K.getBytes("UTF-8"); } catch (Exception e) {}

        // Calculate SHA-256 hash of the plain bytes and encrypt it attached to the data - for validation
        final byte[] bytesHash = getHashBytes(bytes, 1);
        swp_edec = runAES(getPaddedArray(mergeArrays(bytes, bytesHash)), _K, true, false);

        // Save edec
        savePreferenceArray(SEC_SWP_EDEC, swp_edec);

        /* Generate based on password - K */
        final byte[] _KP = getK(K, KEY_TYPE.TYPE_PWD);
        byte[] bytesP = null;
        try { bytesP = P.getBytes("UTF-8"); } catch (Exception e) {}

        eswp = runAES(getPaddedArray(bytesP), _KP, true, false);
        savePreferenceArray(SEC_ESWP, eswp);
    }

    /**
     * Same plaintext as the swipe blob, password plus hash padded to 128 bytes, but encrypted with
     * the keystore GCM key, so verifyFingerprint strips it the same way.
     */
    private void generateFprData(SecretKey fingerprintKey, String K) {

        byte[] bytes = null;
        try { bytes = K.getBytes("UTF-8"); } catch (Exception e) {}

        // Calculate SHA-256 hash of the plain bytes and encrypt it attached to the data - for validation
        final byte[] bytesHash = getHashBytes(bytes, 1);
        fpr_edec = runAES(getPaddedArray(mergeArrays(bytes, bytesHash)), fingerprintKey, true);

        // Save edec
        savePreferenceArray(SEC_FPR_EDEC, fpr_edec);
    }

    private byte[] verifyPwd(String K) {
        try {
            // Reloaded from preferences each time; a missing blob makes runAES throw, which ends
            // in null.
            pwd_edec = loadPreferenceArray(SEC_PWD_EDEC);

            final byte[] _K = getK(K, KEY_TYPE.TYPE_PWD);
            final byte[] decrypt = runAES(pwd_edec, _K, false, false);
            // The unwrapped 48 bytes split into the 16-byte data key and the 32-byte hash after
            // it.
            final byte[] bytes = getPhraseArray(decrypt);
            final byte[] hashBytes = getHashArray(decrypt);

            final String hashCalculatedStr = StringUtil.toHexString(getHashBytes(bytes, 1));
            final String hashInStr = StringUtil.toHexString(hashBytes);
            return hashCalculatedStr.equals(hashInStr) ? bytes : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private byte[] verifySwipe(String P) {
        try {
            swp_edec = loadPreferenceArray(SEC_SWP_EDEC);

            final byte[] _K = getK(P, KEY_TYPE.TYPE_SWP);
            // Padding is removed before splitting, so the phrase is whatever precedes the final 32
            // hash bytes.
            final byte[] decrypt = getOriginalArray(runAES(swp_edec, _K, false, false));
            final byte[] bytes = getPhraseArray(decrypt);
            final byte[] hashBytes = getHashArray(decrypt);

            final String hashCalculatedStr = StringUtil.toHexString(getHashBytes(bytes, 1));
            final String hashInStr = StringUtil.toHexString(hashBytes);
            return hashCalculatedStr.equals(hashInStr) ? bytes : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private byte[] verifyFingerprint(SecretKey fingerprintKey) {
        try {
            fpr_edec = loadPreferenceArray(SEC_FPR_EDEC);

            // Unlike the other verifiers there is no hash comparison; the GCM tag check stands in
            // for it.
            final byte[] decrypt = getOriginalArray(runAES(fpr_edec, fingerprintKey, false));
            final byte[] bytes = getPhraseArray(decrypt);

            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private byte[] getK(String K, KEY_TYPE type) {
        final byte[] _pbkdf2 = getKwithPBKDF2(K, type);
        // The iterated SHA-256 derivation runs only when PBKDF2 returns null. The two give
        // different keys, so a blob can only be unwrapped by the path that wrapped it. Both load
        // the type's random salt, creating and storing it if absent.
        final byte[] _k = _pbkdf2 != null ? _pbkdf2 : getKwithSHA256(K, type); // PBKDF2 is favorite, SHA256 is fallback

        return _k;
    }

    private byte[] getKwithSHA256(String K, KEY_TYPE type) {

        byte[] user_K_bytes = null;
        try { user_K_bytes = K.getBytes("UTF-8"); } catch (Exception e) {} // UTF-8 is mandatory

        // The device terminal id is mixed in, so blobs only unwrap where the same id is reported.
        final byte[] _G_Key = G.instance.getDevice().terminalId.getBytes(); // Device terminal id

        if (type == KEY_TYPE.TYPE_PWD) {
            loadRandomPwdSalt();
        }
        else {
            loadRandomSwpSalt();
        }

        // Hash input order is password, terminal id, static salt, then the random salt.
        byte[] _SB = mergeArrays(mergeArrays(user_K_bytes, _G_Key), SALT_BYTES);

        if (type == KEY_TYPE.TYPE_PWD)
            return getHashBytes(mergeArrays(_SB, pwd_rs), HASH_ITERATIONS); // 5k iterations
        else
            return getHashBytes(mergeArrays(_SB, swp_rs), HASH_ITERATIONS); // 5k iterations
    }

    private byte[] getKwithPBKDF2(String K, KEY_TYPE type) {
        try {
            final byte[] _G_Key = G.instance.getDevice().terminalId.getBytes(); // Device terminal id

            if (type == KEY_TYPE.TYPE_PWD) {
                loadRandomPwdSalt();
            }
            else {
                loadRandomSwpSalt();
            }

            // Salt is terminal id, static salt and the type's random salt; 3000 rounds of
            // HMAC-SHA1 with a 256-bit output give a 32-byte AES-256 key.
            byte[] _SB = mergeArrays(_G_Key, SALT_BYTES);

            if (type == KEY_TYPE.TYPE_PWD)
                _SB = mergeArrays(_SB, pwd_rs);
            else
                _SB = mergeArrays(_SB, swp_rs);

            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            KeySpec spec = new PBEKeySpec(K.toCharArray(), _SB, KDF_ITERATIONS, 256);
            SecretKey pbkeyK = factory.generateSecret(spec);
            byte[] k = pbkeyK.getEncoded();

            return k;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void loadRandomPwdSalt() {
        // Memory first, then preferences; only when both are empty is a new 16-byte salt generated
        // and saved, where it stays until clearSecData.
        if (pwd_rs == null || pwd_rs.length == 0) {
            pwd_rs = loadPreferenceArray(SEC_PWD_RS);
            if (pwd_rs == null || pwd_rs.length == 0) {
                pwd_rs = getRandomBytes(16);
                savePreferenceArray(SEC_PWD_RS, pwd_rs);
            }
        }
    }

    /**
     * Same as the password salt, but also wiped when swipe is turned off or fingerprint is turned
     * on.
     */
    private void loadRandomSwpSalt() {
        if (swp_rs == null || swp_rs.length == 0) {
            swp_rs = loadPreferenceArray(SEC_SWP_RS);
            if (swp_rs == null || swp_rs.length == 0) {
                swp_rs = getRandomBytes(16);
                savePreferenceArray(SEC_SWP_RS, swp_rs);
            }
        }
    }

    /**
     * Needs pwd_dec already set, as decrypt uses it. Any failure deletes the stored value instead
     * of keeping data that cannot be read.
     */
    private void loadSMimePassword() {
        txtSmime = "";

        try {
            final String content = loadPreferenceString(SEC_ESMIME);
            if (!StringUtil.isNullOrEmpty(content)) {
                final byte[] _enc = StringUtil.hexStringToBytes(content);
                final byte[] _clear = decrypt(_enc);
                txtSmime = new String(_clear);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to load smime password. Data will be deleted. " + e.toString());
            savePreferenceString(SEC_ESMIME, "");
        }
    }

    /**
     * K is the password: eswp is decrypted under the password-derived key and stripped of its
     * padding. Failure deletes SEC_ESWP so later logins do not retry it.
     */
    private void loadSwipePattern(String K) {
        txtSwipe = "";

        try {
            eswp = loadPreferenceArray(SEC_ESWP);
            if (eswp != null && eswp.length > 0) {

                final byte[] _K = getK(K, KEY_TYPE.TYPE_PWD);
                final byte[] decrypt = getOriginalArray(runAES(eswp, _K, false, false));
                txtSwipe = new String(decrypt, "UTF-8");
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to load swipe pattern. Data will be deleted. " + e.toString());
            savePreferenceString(SEC_ESWP, "");
        }
    }

    /* Get hash array */
    private byte[] getHashBytes(byte[] bytes, int hashIterations) {
        // Wrapped-key checks pass 1 iteration; the SHA-256 key fallback passes HASH_ITERATIONS.
        return ObjectUtil.getSHA256(bytes, hashIterations);
    }

    /* Merge arrays */
    private byte[] mergeArrays(byte[] L1, byte[] L2) {
        final byte[] cK = new byte[L1.length + L2.length];
        System.arraycopy(L1, 0, cK, 0, L1.length);
        System.arraycopy(L2, 0, cK, L1.length, L2.length);
        return cK;
    }

    /* Save to shared prefs */
    private void savePreferenceString(String id, String val) {
        DmePreferences.getDmePreferencesEncrypted().edit()
                .putString(id, val)
                .commit();
    }

    /* Load from shared prefs */
    private String loadPreferenceString(String id) {
        return DmePreferences.getDmePreferencesEncrypted().getString(id, "");
    }

    /* Save to shared prefs */
    private void savePreferenceArray(String id, byte[] val) {
        savePreferenceString(id, StringUtil.toHexString(val));
    }

    /* Load from shared prefs */
    private byte[] loadPreferenceArray(String id) {
        // Missing entries load as the empty string; an empty decode result becomes null, so
        // callers check for null or zero length.
        return emptyToNull(StringUtil.hexStringToBytes(loadPreferenceString(id)));
    }

    /* Make sure empty bytes are stored as NULL */
    private byte[] emptyToNull(byte[] b) {
        return b != null && b.length == 0 ? null : b;
    }

    /* Pads with random content */
    private byte[] getPaddedArray(byte[] bytes) {

        // Output is always 128 bytes: the input, padsLength - 1 random bytes, then padsLength as
        // the last byte. Example: 40 bytes in gives padsLength 88, 87 random bytes and a final
        // byte 88. Input must be 1 to 127 bytes, as the signed length byte holds at most 127.
        final int padsLength = PADDING_SUFFIX_MAX_LENGTH - bytes.length;
        byte[] pads = getRandomBytes(padsLength-1);

        final byte[] padsLength_b = { (byte) padsLength };
        return mergeArrays(mergeArrays(bytes, pads), padsLength_b);
    }

    /* Remove pads */
    private byte[] getOriginalArray(byte[] K) {
        // Calculate bytes length
        byte padsLength = K[K.length - 1];
        // The final byte is the pad count; with 128 bytes ending in 88, the first 40 bytes are
        // kept.
        final int bytesLength = K.length - padsLength;

        // Copy result array
        byte[] part = new byte[bytesLength];
        System.arraycopy(K, 0, part, 0, part.length);

        return part;
    }

    /* Extract phrase from decrypted array */
    private byte[] getPhraseArray(byte[] K) {
        // Everything except the trailing 32-byte hash.
        final byte[] part = new byte[K.length - UNIQUE_BYTES_COUNT];
        System.arraycopy(K, 0, part, 0, part.length);
        return part;
    }

    /* Extract SHA-256 hash bytes (32 length) from decrypted array */
    private byte[] getHashArray(byte[] K) {
        final byte[] part = new byte[UNIQUE_BYTES_COUNT];
        System.arraycopy(K, K.length - UNIQUE_BYTES_COUNT, part, 0, UNIQUE_BYTES_COUNT);
        return part;
    }


    /* Create specific random bytes */
    private byte[] getRandomBytes(int length) {
        // First try SecureRandom with AES algorithm
        final byte[] aesBytes = getRandomBytesAES(length);
        // The AES key generator only accepts 128, 192 or 256-bit sizes, so 16 and 32-byte requests
        // come from it; other lengths, such as padding fillers, fail there and come from SHA1PRNG.
        if (aesBytes == null) {
            // Fallback to secure random with pseudo random number generator using the built in Java implementation
            return getRandomBytesSHA1PRNG(length);
        }
        else {
            return aesBytes;
        }
    }

    /* Create random bytes with SHA1PRNG */
    private byte[] getRandomBytesSHA1PRNG(int length) {
        try {
            if (secureRandom == null) {
                secureRandom = SecureRandom.getInstance("SHA1PRNG");
            }
            byte[] bytes = new byte[length];
            secureRandom.nextBytes(bytes);
            return bytes;
        }
        catch (NoSuchAlgorithmException e) {
            throw new DmeSecurityException("Unable to create random data: " + e.getMessage());
        }
    }

    /* Create random bytes by generating an AES key of the requested size */
    private byte[] getRandomBytesAES(int length) {

        // Bits
        length = length * 8;

        try {
            final SecureRandom secureRandom = new SecureRandom();
            final KeyGenerator kg = KeyGenerator.getInstance("AES");
            // The size is in bits, hence the multiplication by 8 above.
            kg.init(length, secureRandom);
            final SecretKey secretKey = kg.generateKey();
            // The encoded key bytes are used directly as the random output.
            return secretKey.getEncoded();
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /* Helper to check if old encryption is present */
    private boolean isOldEncryptionPresent() {
        // Old-format data is recognised solely by a non-empty PWD_EDEC entry.
        return loadPreferenceArray("PWD_EDEC") != null;
    }

    /* Clear old encryption data */
    private void cleanOldEncryptionData() {

        // Removes all old-format keys in one commit, only while PWD_EDEC still marks them as
        // present.
        if (isOldEncryptionPresent()) {
            DmePreferences.getDmePreferencesEncrypted().edit()
                    .remove("PWD_ERS")
                    .remove("PWD_EDEC")
                    .remove("SWIPE_ERS")
                    .remove("SWIPE_EDEC")
                    .remove("FINGERPRINT_ERS")
                    .remove("FINGERPRINT_EDEC")
                    .remove("ENCRYPTION_SMIME")
                    .remove("ENCRYPTION_SWIPE_PATTERN")
                    .remove("ENCRYPTION_FINGERPRINT_PATTERN")
                    .remove("ENCRYPTION_PWD_ENCRYPTED_WITH_SWIPE")
                    .remove("ENCRYPTION_PWD_ENCRYPTED_WITH_FINGERPRINT")
                    .remove("USER_NAME")
                    .remove("LAST_PWD_LOGIN_TIME")
                    .commit();
        }

    }

    /* Do old encryption migration */
    private boolean doOldEncryptionMigration(User user) {

        // Same name and password checks as validate, with getUser reading the old USER_NAME entry.
        // DmeEncryptionOld unwraps the old data key, swipe pattern and S/MIME password; they are
        // rewrapped in the current layout, and old entries are removed only after everything is
        // written.
        if (!StringUtil.isNullOrEmpty(user.getPassword()) && !StringUtil.isNullOrEmpty(user.getName()) && getUser().equalsIgnoreCase(user.getName())) {
            final DmeEncryptionOld _oldEncrypt = new DmeEncryptionOld();
            if (!_oldEncrypt.migrateLoadKeys(user)) {
                return false;
            }
            else {
                pwd_dec = _oldEncrypt.migrationGetDec();
                // An empty old data key wipes all stored data, new and old, and fails the login.
                if (pwd_dec != null && pwd_dec.length != 0) {

                    txtSwipe = _oldEncrypt.migrationGetSwipe();
                    txtSmime = _oldEncrypt.migrationGetSMime();

                    // The old data key stays as pwd_dec, so data encrypted before migration
                    // remains readable; generatePwdData only wraps it.
                    generatePwdData(user.getPassword());
                    savePreferenceString(SEC_UN, user.getName());

                    if (StringUtil.isNullOrEmpty(txtSwipe)) {
                        swp_edec = null;
                        eswp = null;
                        savePreferenceString(SEC_SWP_EDEC, "");
                        savePreferenceString(SEC_ESWP, "");
                    }
                    else {
                        generateSwpData(txtSwipe, user.getPassword());
                    }
                    // Re-encrypts the S/MIME password under the data key, or deletes it when
                    // empty; this relies on pwd_dec being set above.
                    setSMimePassword(txtSmime);

                    cleanOldEncryptionData();
                    return true;
                }
                else {
                    clear();
                    return false;
                }
            }
        }
        else {
            return  false;
        }
    }

}
