/*
 * Defines what the app needs from its encryption store: user and S/MIME password storage,
 * password, swipe and fingerprint unlock checks, key setup and re-wrapping, and AES encryption of
 * byte arrays and buffered data.
 */
package dk.melvania.dme.security;

import dk.melvania.dme.data.User;

import java.io.IOException;

import javax.crypto.SecretKey;

public interface Encryption {

    void setLastPwdLoginTime(long time);

    long getLastPwdLoginTime();

    void setFingerprint(boolean registered);

    String getUser();

    String getSMimePassword();

    boolean isSwipePossible();

    boolean isFingerprintScanPossible();

    String getPwdFromStore(String scrambledPwd);

    String getPwdFromStore(SecretKey key);

    void setSMimePassword(String password);

    void setSwipePattern(String pattern);

    boolean validate(User user);

    void initWithNewUser(User user);

    void reEncryptKey(User oldUser, User newUser);

    void clear();

    String getDec();

    byte[] encrypt(byte[] content);

    /**
     * The boolean picks encryption or decryption of the whole buffer.
     */
    byte[] encryptStreamIntoBytes(byte[] inputBuffer, boolean encrypt) throws IOException;

    byte[] decrypt(byte[] content);
}
