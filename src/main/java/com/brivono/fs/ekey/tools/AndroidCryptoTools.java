package com.brivono.fs.ekey.tools;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * @see ICryptoTools
 */
public final class AndroidCryptoTools implements ICryptoTools {

    private static final Logger logger = LogManager.getLogger (AndroidCryptoTools.class.getName());

    /**
     * Encrypt a 16 byte block of plain text with a 128-bit key.
     * 
     * @param key
     *            16 byte key
     * @param plain
     *            16 byte block of plain text
     * @return 16 byte block of encrypted data
     */
    public byte[] aesBlockEncrypt(byte[] key, byte[] plain) {
        byte[] encrypted;
        try {
            // Any failure, such as a key length AES does not accept, is logged and makes the
            // method return null.
            SecretKeySpec sks = new SecretKeySpec(key, 0, key.length, "AES");
            // With the default padding, one 16 byte block encrypts to two blocks. The first block
            // on its own is the plain AES encryption of the input block.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, sks);
            byte[] buffer = cipher.doFinal(plain);
            // Cipher emits a 32 byte block, we only want the first 16 bytes.
            encrypted = new byte[plain.length];
            System.arraycopy(buffer, 0, encrypted, 0, encrypted.length);
        }
        catch (Exception ex) {
            logger.error("aesBlockEncrypt", "", ex);
            encrypted = null;
        }

        return encrypted;
    }

    /**
     * Encrypt the specified data with CFB128 mode Advanced Encryption Standard
     * (AES).
     * 
     * @param key
     *            the 16 byte (128 bit) AES key
     * @param iv
     *            an initialization vector
     * @param plain
     *            the plain text to be encrypted
     * @return the same number of bytes as the plain parameter representing the
     *         encrypted data
     */
    public byte[] aesEncryptCfb128(byte[] key, byte[] iv, byte[] plain) {

        byte[] encrypted;
        try {
            SecretKeySpec sks = new SecretKeySpec(key, 0, key.length, "AES");
            // CFB with NoPadding works as a stream mode, so the output is exactly as long as the
            // input for any length. The IV must be one AES block (16 bytes), or init throws and
            // null is returned.
            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
            IvParameterSpec ivSpec = new IvParameterSpec(iv, 0, iv.length);
            cipher.init(Cipher.ENCRYPT_MODE, sks, ivSpec);
            encrypted = new byte[plain.length];
            cipher.doFinal(plain, 0, plain.length, encrypted, 0);
        }
        catch (Exception ex) {
            logger.error("aesEncryptCfb128", "", ex);
            encrypted = null;
        }

        return encrypted;
    }

    /**
     * Decrypt the specified data with CFB128 mode Advanced Encryption Standard
     * (AES).
     * 
     * @param key
     *            the 16 byte (128 bit) AES key
     * @param iv
     *            an initialization vector
     * @param encrypted
     *            the encrypted text to be decrypted
     * @return the same number of bytes as the encrypted parameter representing
     *         the plain data
     */
    public byte[] aesDecryptCfb128(byte[] key, byte[] iv, byte[] encrypted) {

        byte[] plain;
        try {
            SecretKeySpec sks = new SecretKeySpec(key, 0, key.length, "AES");
            // Mirrors aesEncryptCfb128. The key and IV must match the ones used to encrypt, or the
            // output is wrong bytes rather than an error.
            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
            IvParameterSpec ivSpec = new IvParameterSpec(iv, 0, iv.length);
            cipher.init(Cipher.DECRYPT_MODE, sks, ivSpec);
            plain = new byte[encrypted.length];
            cipher.doFinal(encrypted, 0, encrypted.length, plain, 0);
        }
        catch (Exception ex) {
            logger.error("aesDecryptCfb128", "", ex);
            plain = null;
        }

        return plain;
    }

}
