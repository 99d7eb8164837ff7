/*
 * Static byte-level crypto helpers. encryptCode rotates a 16-byte code by an amount taken from the
 * code and key bytes, then XORs it with the key and a pattern built from a serial-number string.
 * The CFB64 pair process data in 8-byte segments. Each segment encrypts a 16-byte shift register
 * with aesEncryptBlock and then rewrites that caller-supplied register in place, so encrypt and
 * decrypt must start from the same register contents. Errors inside aesEncryptBlock are logged
 * only while loggingEnabled is true.
 */
package com.brivono.fs.ekey.framework.core;

import androidx.annotation.NonNull;
import androidx.annotation.Size;

import com.brivono.fs.trframework.BitConverter;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import uu.toolbox.logging.UULog;

public final class EKCryptoTools
{
    /**
     * Nothing shown sets this, so logError is silent unless it is changed.
     */
    private static boolean loggingEnabled = false;

    @NonNull
    public static byte[] encryptCode(@NonNull @Size(16) byte[] key, @NonNull @Size(16) byte[] code123456, @NonNull String ekaeSerialNumber)
    {
        // The rotation count is the sum of the signed code bytes and key bytes.
        int nRotationBits = 0;
        for (byte e : code123456)
        {
            nRotationBits += e;
        }

        for (byte e : key)
        {
            // Java bytes are signed, so the sum can be negative. The mask limits the rotation to
            // 0–127; for example, a sum of -3 gives 125.
            nRotationBits += e;
        }

        // rotate the code
        byte[] rotatedCode = BitConverter.rotateLeft(code123456, (nRotationBits & 0x7f));

        // pack the cipher key pattern
        byte[] cipherkey = new byte[16];
        // The pattern is byte 0 = 0, byte 1 = the serial length, then up to 14 ASCII characters of
        // the serial, with the remaining bytes left zero.
        int nOffset = 0;
        nOffset += BitConverter.putUInt8(cipherkey, nOffset, 0);
        nOffset += BitConverter.putUInt8(cipherkey, nOffset, ekaeSerialNumber.length());
        // only load 14 bytes. not 16. this is not an error.
        BitConverter.putAsciiString(cipherkey, nOffset, ekaeSerialNumber, 14);

        // xor the rotated code inline with the key and the cipher key pattern
        for (int i = 0; i < code123456.length; i++)
        {
            // Indexes key and cipherkey up to code123456.length, so the code must not exceed their
            // 16 bytes.
            rotatedCode[i] ^= key[i];
            rotatedCode[i] ^= cipherkey[i];
        }

        // only the first 16 bytes are returned
        byte[] retValue = new byte[16];
        // Copies exactly 16 bytes, so the rotated code must be at least that long.
        System.arraycopy(rotatedCode, 0, retValue, 0, 16);

        return retValue;
    }

    private static void logError(@NonNull String message, @NonNull Exception e)
    {
        if (EKCryptoTools.loggingEnabled)
        {
            UULog.error(EKCryptoTools.class, message, e);
        }
    }

    /**
     * Encrypts one buffer with the provider's default AES transformation and returns null if the
     * key or cipher setup fails.
     */
    private static byte[] aesEncryptBlock(byte[] keyBytes, byte[] inputBytes)
    {
        byte[] encryptedBytes = null;

        try
        {
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            encryptedBytes = cipher.doFinal(inputBytes);

            // Keeps only inputBytes.length bytes of the output, which drops any padding block
            // appended by the default transformation.
            byte[] tmpBytes = encryptedBytes;
            encryptedBytes = new byte[inputBytes.length];
            System.arraycopy(tmpBytes, 0, encryptedBytes, 0, encryptedBytes.length);
        }
        catch (Exception e)
        {
            EKCryptoTools.logError("aesBlockEncrypt", e);
            encryptedBytes = null;
        }

        return encryptedBytes;
    }

    /**
     * Encrypts the given bytes with AES in 64 bit cipher feedback mode.
     */
    public static byte[] aesEncryptCfb64(byte[] keyBytes, byte[] shiftRegisterBytes, byte[] cipherTextBytes, int numCipherBytes)
    {
        // The output length is numCipherBytes; bytes of cipherTextBytes beyond that are ignored.
        byte[] encryptedBytes = new byte[numCipherBytes];

        // Gives the last segment index. For 16 bytes, 16/8 = 2 and the exact multiple reduces it
        // to 1, so there are two segments. For 10 bytes it is 1, also two segments, the second
        // using two bytes. For 0 it is -1, so no AES call is made.
        int segmentCount = numCipherBytes / 8;
        if ((numCipherBytes % 8) == 0)
        {
            segmentCount--;
        }

        for (int segmentIndex = 0; segmentIndex <= segmentCount; segmentIndex++)
        {
            byte[] aesRoundBytes = new byte[shiftRegisterBytes.length];
            BitConverter.copyBytes(shiftRegisterBytes, 0, aesRoundBytes, 0, aesRoundBytes.length);

            // Reads aes[8..15] below, so the register, and therefore the block, must be at least
            // 16 bytes.
            byte[] aes = aesEncryptBlock(keyBytes, aesRoundBytes);

            for (int byteIndex = 0; byteIndex < 8; byteIndex++)
            {
                int encryptBytePosition = (segmentIndex * 8) + byteIndex;

                // Past the end of the data, the register is still advanced so its state matches
                // that of a decryptor handling the same length.
                if (encryptBytePosition < numCipherBytes)
                {
                    // save cipher byte for feedback register
                    shiftRegisterBytes[byteIndex] = aes[byteIndex + 8];

                    encryptedBytes[encryptBytePosition] = (byte) (aes[byteIndex] ^ cipherTextBytes[encryptBytePosition]);

                    // The feedback half takes the freshly produced output byte.
                    shiftRegisterBytes[byteIndex + 8] = encryptedBytes[encryptBytePosition];
                }
                // zero out the remaining bytes
                else
                {
                    // save cipher byte for feedback register
                    shiftRegisterBytes[byteIndex] = aes[byteIndex + 8];
                    // Unused positions in the final segment are fed back as zeros.
                    shiftRegisterBytes[byteIndex + 8] = 0x00;
                }
            }
        }

        return encryptedBytes;
    }

    /**
     * Decrypts the given bytes with AES in 64 bit cipher feedback mode.
     */
    public static byte[] aesDecryptCfb64(byte[] keyBytes, byte[] shiftRegisterBytes, byte[] cipherTextBytes, int numCipherBytes)
    {
        // Mirrors aesEncryptCfb64 step for step, including the segment count and the in-place
        // register update.
        byte[] plainBytes = new byte[numCipherBytes];

        int segmentCount = numCipherBytes / 8;
        if ((numCipherBytes % 8) == 0)
        {
            segmentCount--;
        }

        for (int segmentIndex = 0; segmentIndex <= segmentCount; segmentIndex++)
        {
            byte[] aesRoundBytes = new byte[shiftRegisterBytes.length];
            BitConverter.copyBytes(shiftRegisterBytes, 0, aesRoundBytes, 0, aesRoundBytes.length);

            byte[] aes = aesEncryptBlock(keyBytes, aesRoundBytes);

            for (int byteIndex = 0; byteIndex < 8; byteIndex++)
            {
                int encryptBytePosition = (segmentIndex * 8) + byteIndex;

                if (encryptBytePosition < numCipherBytes)
                {
                    plainBytes[encryptBytePosition] = (byte) (aes[byteIndex] ^ cipherTextBytes[encryptBytePosition]);

                    // save cipher byte for feedback register
                    shiftRegisterBytes[byteIndex] = aes[byteIndex + 8];

                    // Unlike encryption, this feeds back the incoming byte, which is the same
                    // value the encryptor fed back, so both registers stay in step.
                    shiftRegisterBytes[byteIndex + 8] = cipherTextBytes[encryptBytePosition];
                }
                // zero out the remaining bytes
                else
                {
                    // save cipher byte for feedback register
                    shiftRegisterBytes[byteIndex] = aes[byteIndex + 8];

                    // Zero feedback matches the encryptor's padding for a partial last segment.
                    shiftRegisterBytes[byteIndex + 8] = 0x00;
                }
            }
        }

        return plainBytes;
    }

    /**
     * Only static helpers are provided, so instances are not created.
     */
    private EKCryptoTools()
    {

    }
}
