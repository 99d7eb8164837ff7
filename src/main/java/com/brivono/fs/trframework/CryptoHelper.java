package com.brivono.fs.trframework;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static AES helpers: CBC, CFB and ECB primitives, an 8-byte feedback cipher,
 * hashing and key derivation.
 */
final class CryptoHelper {

    // ========================================================================
    // STRING / BASE64 ENCRYPT AND DECRYPT
    // ========================================================================

    // -----------------------------------------------------------------------
    // String
    // -----------------------------------------------------------------------

    /**
     * Encrypts a string with AES/CBC/ZeroBytePadding. Returns base64 ciphertext.
     *
     * @param key    16-byte AES key
     * @param iv     16-byte IV
     * @param input  plaintext string
     * @param padded true = pad the plaintext before encryption
     * @return base64 ciphertext
     */
    static String encryptStringToBase64(byte[] key, byte[] iv, String input, boolean padded) {
        byte[] plaintext = StringTools.utf8Bytes(input);
        return encryptToBase64(key, iv, padded ? pad(plaintext) : plaintext);
    }

    // -----------------------------------------------------------------------
    // Base64
    // -----------------------------------------------------------------------

    /**
     * Decodes a base64 string and decrypts it.
     *
     * @param key          16-byte AES key
     * @param iv           16-byte IV
     * @param base64Cipher base64-encoded ciphertext
     * @param padded       true = the plaintext was padded before encryption
     * @return decrypted string, or null
     */
    static String decryptBase64ToString(byte[] key, byte[] iv, String base64Cipher, boolean padded) {
        return decryptDynamic(key, iv, Base64.decode(base64Cipher, Base64.NO_WRAP), padded);
    }

    /**
     * Decrypts with AES/CBC. Padded data is decrypted without padding and then
     * unpadded; otherwise ZeroBytePadding is used.
     *
     * @param key    16-byte AES key
     * @param iv     16-byte IV
     * @param data   ciphertext bytes
     * @param padded true = the plaintext was padded before encryption
     * @return decrypted string, or null on failure
     */
    static String decryptDynamic(byte[] key, byte[] iv, byte[] data, boolean padded) {
        byte[] decrypted = aesCbcDecrypt(key, iv, data, !padded);
        if (padded) {
            decrypted = unpad(decrypted);
        }
        if (decrypted == null) {
            return null;
        }
        return StringTools.utf8String(decrypted, 0, decrypted.length);
    }

    /**
     * 8-byte feedback encryption. The IV is used as the 16-byte shift register
     * and is updated in place: its first half takes the upper half of the key
     * stream block, its second half the produced ciphertext bytes.
     */
    static byte[] cfbEncrypt(byte[] key, byte[] iv, byte[] data, int dataLength) {
        byte[] ciphertext = new byte[dataLength];
        int blockLength = iv.length;

        // Process 8-byte chunks
        int chunks = dataLength / 8;
        if (dataLength % 8 == 0) {
            chunks--;
        }

        for (int chunk = 0; chunk <= chunks; chunk++) {
            byte[] block = new byte[blockLength];
            ByteCodec.copyBytes(iv, 0, block, 0, blockLength);
            byte[] keyStream = aesEncryptBlock(key, block);

            for (int i = 0; i < 8; i++) {
                int tail = i + 8;
                iv[i] = keyStream[tail];

                int dataIndex = chunk * 8 + i;
                if (dataIndex < dataLength) {
                    iv[tail] = (byte) (data[dataIndex] ^ keyStream[i]);
                    ciphertext[dataIndex] = iv[tail];
                } else {
                    iv[tail] = 0;
                }
            }
        }

        return ciphertext;
    }

    /**
     * Inverse of {@link #cfbEncrypt}. The IV is updated in place in the same way,
     * feeding back the ciphertext bytes.
     */
    static byte[] cfbDecrypt(byte[] key, byte[] iv, byte[] data, int dataLength) {
        byte[] plaintext = new byte[dataLength];
        int blockLength = iv.length;

        // Process 8-byte chunks
        int chunks = dataLength / 8;
        if (dataLength % 8 == 0) {
            chunks--;
        }

        for (int chunk = 0; chunk <= chunks; chunk++) {
            byte[] block = new byte[blockLength];
            ByteCodec.copyBytes(iv, 0, block, 0, blockLength);
            byte[] keyStream = aesEncryptBlock(key, block);

            for (int i = 0; i < 8; i++) {
                int dataIndex = chunk * 8 + i;
                byte cipherByte;
                if (dataIndex < dataLength) {
                    cipherByte = data[dataIndex];
                    plaintext[dataIndex] = (byte) (keyStream[i] ^ cipherByte);
                } else {
                    cipherByte = 0;
                }
                // Slide the feedback window for the next chunk
                int tail = i + 8;
                iv[i] = keyStream[tail];
                iv[tail] = cipherByte;
            }
        }

        return plaintext;
    }

    // ========================================================================
    // HASHING & DIGESTS
    // ========================================================================

    /**
     * SHA-256 digest of a byte array. Returns null if input is null.
     */
    static byte[] sha256(byte[] data) {
        if (data == null) return null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return digest.digest(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * SHA-256 of a UTF-16LE string: digest(utf16le(input))
     */
    static byte[] sha256Utf16Le(String input) {
        try {
            return sha256(toUtf16LeBytes(input));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Convert a string to UTF-16LE byte array, or null on error.
     */
    static byte[] toUtf16LeBytes(String input) {
        try {
            byte[] raw = input.getBytes("UTF-16LE");
            byte[] copy = new byte[raw.length];
            ByteCodec.copyBytes(raw, 0, copy, 0, raw.length);
            return copy;
        } catch (Exception e) {
            return null;
        }
    }

    // ========================================================================
    // KEY DERIVATION & NONCE
    // ========================================================================

    /**
     * Derives a 16-byte key: iv is bit-shifted by the byte sum of both arrays,
     * then XORed with baseKey and with a block holding the id's length and digits.
     */
    @NonNull
    static byte[] deriveBlock(@NonNull @Size(16) byte[] baseKey, @NonNull @Size(16) byte[] iv,
                              @NonNull String deviceId) {
        int keySum = 0;
        for (byte b : iv) keySum += b;
        for (byte b : baseKey) keySum += b;
        keySum &= 0x7F;

        byte[] rotatedKey = ByteCodec.shiftBits(iv, keySum);

        // Build mask: byte[0] = 0x00, byte[1] = length, then the packed digits
        byte[] packInput = new byte[16];
        int idx = 0;
        idx += ByteCodec.writeUInt8(packInput, idx, 0x00);
        idx += ByteCodec.writeUInt8(packInput, idx, deviceId.length());
        ByteCodec.writeDigits(packInput, idx, deviceId, 14);

        for (int i = 0; i < iv.length; i++) {
            rotatedKey[i] ^= baseKey[i];
            rotatedKey[i] ^= packInput[i];
        }

        byte[] transientKey = new byte[16];
        System.arraycopy(rotatedKey, 0, transientKey, 0, 16);

        return transientKey;
    }

    /**
     * Produces a 16-byte nonce value: the seed at [0..3], the token digits
     * from [4], then AES-decrypt-block with the given key.
     */
    @Nullable
    static byte[] makeNonceBlock(@NonNull @Size(16) byte[] key, long seed, @NonNull String token) {
        byte[] nonceBlock = new byte[16];
        ByteCodec.zeroBytes(nonceBlock, 0, 16);
        ByteCodec.writeUInt32(1, nonceBlock, 0, seed);
        ByteCodec.writeDigits(nonceBlock, 4, token, 12);
        return aesDecryptBlock(key, nonceBlock);
    }

    // ========================================================================
    // KEY SECRETS & INITIALIZATION
    // ========================================================================

    private static String primaryUuid() {
        return "00000000-0000-0000-0000-000000000000";
    }

    private static String secondaryUuid() {
        return "00000000-0000-0000-0000-000000000001";
    }

    /**
     * Reads (or creates) a persisted UUID guid stored in shared preferences.
     * Used as the per-installation identifier. If absent, generates a random
     * UUID and persists it.
     */
    private static String readOrCreateInstallationGuid(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("TRFrameworkInternalPrefs", Context.MODE_PRIVATE);
            String guid = null;

            if (prefs.contains("TRFrameworkInstallationGuid")) {
                guid = prefs.getString("TRFrameworkInstallationGuid", null);
            }

            if (guid == null) {
                guid = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("TRFrameworkInstallationGuid", guid);
                editor.commit();
            }

            return guid;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a 16-byte key from the primary GUID, the installation GUID,
     * the given phrase and the device's Android id.
     */
    static byte[] encryptWithDeviceSecret(Context context, String trustPhrase) {
        byte[] rawProvisionKey = hexPrefix(primaryUuid(), 16);
        if (rawProvisionKey == null) return null;

        byte[] rawDeviceId = hexPrefix(readOrCreateInstallationGuid(context), 16);
        if (rawDeviceId == null) return null;

        // Append the android id to the phrase, then hex-decode the result.
        byte[] trustAndAndroid = StringTools.hexToBytes(
                trustPhrase + DeviceInfo.getAndroidId(context));
        if (trustAndAndroid == null) return null;

        // Pad to the key's block size and take the last CBC block
        byte[] blockAligned = ByteCodec.padToBlockSize(trustAndAndroid, rawProvisionKey);

        return cbcLastBlock(blockAligned, rawProvisionKey, rawDeviceId);
    }

    /**
     * Variant of encryptWithDeviceSecret that uses the secondary GUID as phrase.
     */
    static byte[] encryptWithDefaultSecret(Context context) {
        return encryptWithDeviceSecret(context, secondaryUuid());
    }

    // ========================================================================
    // INTERNAL PRIMITIVES
    // ========================================================================

    /**
     * AES encrypts one 16-byte block with AES/ECB/NoPadding to E(K, block)
     */
    @Nullable
    static byte[] aesEcbEncrypt(@NonNull byte[] key, @NonNull byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec secretKey = new SecretKeySpec(key, 0, key.length, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return cipher.doFinal(block);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Encrypts with the default "AES" transformation and returns as many bytes
     * as the input block has.
     */
    private static byte[] aesEncryptBlock(byte[] key, byte[] block) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, 0, key.length, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] encrypted = cipher.doFinal(block);
            int length = block.length;
            byte[] result = new byte[length];
            System.arraycopy(encrypted, 0, result, 0, length);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * AES-CBC-encrypt a plaintext with ZeroBytePadding.
     * Returns base64-encoded ciphertext without line wraps.
     */
    static String encryptToBase64(byte[] key, byte[] iv, byte[] plaintext) {
        byte[] ciphertext = aesCbcEncryptPadded(key, iv, plaintext);
        return Base64.encodeToString(ciphertext, Base64.NO_WRAP);
    }

    /**
     * CBC-encrypts data with ZeroBytePadding and returns the last key-sized
     * block of the ciphertext. Returns null if the data length is not a
     * multiple of the key length or key and iv differ in length.
     */
    static byte[] cbcLastBlock(byte[] data, byte[] key, byte[] iv) {
        if (key == null || iv == null || data == null) {
            return null;
        }

        int blockSize = key.length;
        if (blockSize > 0 && data.length > 0 && data.length % blockSize != 0) {
            return null;
        }
        if (key.length != iv.length) {
            return null;
        }

        byte[] encrypted = aesCbcEncryptPadded(key, iv, data);
        byte[] lastBlock = new byte[blockSize];
        ByteCodec.copyBytes(encrypted, encrypted.length - blockSize, lastBlock, 0, blockSize);
        return lastBlock;
    }

    @Nullable
    private static byte[] aesDecryptBlock(byte[] key, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec secretKey = new SecretKeySpec(key, 0, key.length, "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return cipher.doFinal(block);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hex-decodes a string and returns its first maxBytes bytes, or null if
     * the decoded data is shorter than maxBytes.
     */
    private static byte[] hexPrefix(String uuid, int maxBytes) {
        byte[] raw = StringTools.hexToBytes(uuid);
        if (raw == null || raw.length < maxBytes) return null;
        byte[] result = new byte[maxBytes];
        ByteCodec.copyBytes(raw, 0, result, 0, maxBytes);
        return result;
    }

    /**
     * Random bytes from SecureRandom.
     */
    static byte[] randomBytes(int length) {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    // ========================================================================
    // AES/CBC AND AES/CFB PRIMITIVES
    // ========================================================================

    /**
     * AES/CBC encryption with ZeroBytePadding.
     * @param key         16-byte key
     * @param iv          16-byte IV
     * @param plaintext   raw bytes
     * @return ciphertext bytes, or null on error
     */
    static byte[] aesCbcEncryptPadded(byte[] key, byte[] iv, byte[] plaintext) {
        return aesCbcZeroPadCrypt(key, iv, plaintext, Cipher.ENCRYPT_MODE);
    }

    /**
     * AES/CBC decryption with ZeroBytePadding or without padding.
     */
    static byte[] aesCbcDecrypt(byte[] key, byte[] iv, byte[] ciphertext, boolean zeroPadding) {
        if (zeroPadding) {
            return aesCbcZeroPadCrypt(key, iv, ciphertext, Cipher.DECRYPT_MODE);
        }
        return aesCrypt(key, iv, ciphertext, Cipher.DECRYPT_MODE, "AES/CBC/NoPadding");
    }

    static byte[] aesCfbEncrypt(byte[] key, byte[] iv, byte[] plaintext) {
        return aesCrypt(key, iv, plaintext, Cipher.ENCRYPT_MODE, "AES/CFB/NoPadding");
    }

    static byte[] aesCfbDecrypt(byte[] key, byte[] iv, byte[] ciphertext) {
        return aesCrypt(key, iv, ciphertext, Cipher.DECRYPT_MODE, "AES/CFB/NoPadding");
    }

    private static byte[] aesCbcZeroPadCrypt(byte[] key, byte[] iv, byte[] plaintext, int cipherMode) {
        // Zero padding by hand: the JVM's providers have no "ZeroBytePadding".
        if (cipherMode == Cipher.ENCRYPT_MODE) {
            return aesCrypt(key, iv, ByteCodec.padToBlockSize(plaintext, new byte[16]), cipherMode, "AES/CBC/NoPadding");
        }
        byte[] decrypted = aesCrypt(key, iv, plaintext, cipherMode, "AES/CBC/NoPadding");
        if (decrypted == null) {
            return null;
        }
        int length = decrypted.length;
        while (length > 0 && decrypted[length - 1] == 0) {
            length--;
        }
        return ByteArrayUtils.copyOfRange(decrypted, 0, length);
    }

    /**
     * AES/CBC decryption of data stored by aesCbcEncryptPadded (zeroPadding true) or of whole
     * unpadded blocks.
     */
    static byte[] aesCbcCrypt(byte[] key, byte[] iv, byte[] data, boolean zeroPadding) {
        return aesCbcDecrypt(key, iv, data, zeroPadding);
    }

    /**
     * SHA-256 applied twice to the UTF-8 bytes of the text.
     */
    static byte[] doubleSha256(String text) {
        return sha256(sha256(StringTools.utf8Bytes(text)));
    }

    /**
     * PKCS#7 padding to the 16-byte AES block: n bytes of value n, 1 to 16 of them.
     */
    static byte[] pad(byte[] data) {
        if (data == null) return null;
        int padLength = 16 - (data.length % 16);
        byte[] padded = new byte[data.length + padLength];
        System.arraycopy(data, 0, padded, 0, data.length);
        for (int i = data.length; i < padded.length; i++) {
            padded[i] = (byte) padLength;
        }
        return padded;
    }

    /**
     * Removes PKCS#7 padding; data whose last byte is no valid pad length gives null.
     */
    static byte[] unpad(byte[] data) {
        if (data == null || data.length == 0) return null;
        int padLength = data[data.length - 1] & 0xff;
        if (padLength < 1 || padLength > 16 || padLength > data.length) return null;
        return ByteArrayUtils.copyOfRange(data, 0, data.length - padLength);
    }

    /**
     * AES/CBC encryption with ZeroBytePadding (JCA provider extension).
     */
    @Nullable
    static byte[] aesCbcEncrypt(@NonNull byte[] key,
                                @NonNull byte[] iv,
                                @NonNull byte[] plaintext) {
        return aesCbcZeroPadCrypt(key, iv, plaintext, Cipher.ENCRYPT_MODE);
    }

    /**
     * Encrypts with AES/CBC/ZeroBytePadding and reads an integer at the start
     * of the last 16-byte block. Returns 0 on missing input or cipher error.
     */
    static int readTrailingInt(@Nullable byte[] key,
                               @Nullable byte[] iv,
                               @Nullable byte[] cipherTail) {
        if (key == null || iv == null || cipherTail == null) {
            return 0;
        }
        byte[] transformed = aesCbcEncrypt(key, iv, cipherTail);
        if (transformed == null) {
            return 0;
        }
        final int BLOCK = 16;
        return ByteCodec.readUInt16(1, transformed, transformed.length - BLOCK);
    }

    /**
     * Computes an 8-byte tag:
     * encrypts {@code block} with AES/ECB/NoPadding, then XORs the first 8 bytes
     * of {@code selector} against the first 8 bytes of the ECB output.
     *
     * @param key      16-byte AES key
     * @param block    16-byte plaintext block
     * @param selector  selector bytes (at least 8 bytes)
     * @return 8-byte tag
     */
    @Nullable
    static byte[] computeMac8(@NonNull byte[] key,
                              @NonNull byte[] block,
                              @NonNull byte[] selector) {
        byte[] eb = aesEcbEncrypt(key, block);
        byte[] result = new byte[8];
        for (int i = 0; i < 8; i++) {
            result[i] = (byte) (selector[i] ^ eb[i]);
        }
        return result;
    }

    // ========================================================================
    // AES HELPER
    // ========================================================================

    static byte[] aesCrypt(byte[] key, byte[] iv, byte[] data,
                           int mode, String cipherTransform) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, 0, key.length, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv, 0, iv.length);
            Cipher cipher = Cipher.getInstance(cipherTransform);
            cipher.init(mode, secretKey, ivSpec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
