/*
 * Provides AES helpers in CBC, CFB-4 and CFB-64 forms, SHA-256 hashing, and a routine that turns a
 * base32 authorization code plus a salt into an SPAuthorizationData. The text helpers chain steps
 * in a fixed order: ASCII bytes, optional gzip, AES-CBC with zero-byte padding, then Base64 to
 * encrypt, and the reverse order to decrypt. Failures are caught and turned into null returns, and
 * they are logged only while debugLogging is on. The CFB routines change the caller's IV array in
 * place, so passing the same array again continues the same stream.
 */
package supra.framework;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.BaseNCodec;
import org.apache.commons.lang3.ArrayUtils;

import uu.toolbox.core.UUCompression;
import uu.toolbox.core.UUString;
import uu.toolbox.logging.UULog;

public class SPCrypto
{
	/**
	 * Gates both logError and logDebug. When it is false, errors leave no trace and only the null
	 * return shows that something failed.
	 */
	private static boolean	debugLogging;
	
	/**
	 * Produces one AES keystream block for the CFB routines, using the provider's default mode for
	 * "AES" with no IV. Returns null if the cipher cannot be built or run.
	 */
	private static byte[] aesBlockEncrypt(byte[] aesKey, byte[] input)
	{
		byte[] result = null;
		
		try
		{
			//Do AES encryption:
			SecretKeySpec keySpec = new SecretKeySpec(aesKey, 0, aesKey.length, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			
			byte[] encrypted = cipher.doFinal(input);
			
			// Keeps only the first input.length bytes of the output, so any bytes the cipher adds
			// past that length are dropped. A 16-byte IV therefore yields exactly 16 bytes.
			int count = input.length;
			result = new byte[count];
			
			System.arraycopy(encrypted, 0, result, 0, count);
		}
		catch (Exception exception)
		{
			logError("aesBlockEncrypt", exception);
		}
		
		return result;
	}
	
	/**
	 * Zero-byte padding is for data padded by aesEncrypt. NoPadding needs input that is a whole
	 * number of 16-byte blocks; otherwise doFinal throws, and aesCrypt turns that into null.
	 */
	public static byte[] aesDecrypt(byte[] aesKey, byte[] initializationVector, byte[] input, boolean zeroPadded)
	{
		if (zeroPadded)
		{
			return aesCryptZeroPadded(aesKey, initializationVector, input, Cipher.DECRYPT_MODE);
		}
		else
		{
			return aesCrypt(aesKey, initializationVector, input, Cipher.DECRYPT_MODE, "AES/CBC/NoPadding");
		}
	}
	
	/**
	 * Decrypts one 4-bit value per input byte and runs one AES block encryption per value, so n
	 * bytes cost n encryptions. Only the low nibble of each input byte is used, and it is fed into
	 * the last IV byte as the ciphertext for the next step. The caller's 16-byte IV is overwritten
	 * on every pass.
	 */
	public static byte[] aesDecryptCfb4(byte[] aesKey, byte[] initializationVector, byte[] input, int inputLength)
	{
		byte[] result = new byte[inputLength];
		
		for (int index = 0; index < inputLength; index++)
		{
			byte[] temporaryResult = aesBlockEncrypt(aesKey, initializationVector);

			//temporaryResult[0] is now initialized with AES encryption of initializationVector.
			//Now right shift it so only the upper 4 bits remain.
			temporaryResult[0] = (byte) (temporaryResult[0] >> 4);
			
			//Now do the 4 leftmost bits shift along initialization vector because of CFB4 usage
			for (int shiftIndex = 0; shiftIndex < 15; shiftIndex++)
			{
				// Take 4 lower bits and shift them all to the left, then add the next byte higher 4 bits
				// to complete it:
				short shortValue = (short) (temporaryResult[shiftIndex] & 0xFF);
				short shiftedValue = (short) (shortValue << 4);
				shiftedValue |= (short) (((short) (temporaryResult[shiftIndex + 1] & 0xFF)) >> 4);
				initializationVector[shiftIndex] = (byte) (shiftedValue & 0xFF);
			}
			
			// Shift the 4 lower bits of temporaryResult[15] to the left into the last IV byte
			initializationVector[15] = (byte) (temporaryResult[15] << 4);
			// Now store the 4 lower bits of the current input byte in initializationVector[15]
			initializationVector[15] |= (byte) (input[index] & 0xF);
			
			result[index] = (byte) (input[index] ^ temporaryResult[0]);
			// The shift of byte 0 is signed and can set high bits, but this mask keeps each result
			// byte in the range 0 to 15.
			result[index] &= 0xF;
		}
		
		return result;
	}
	
	/**
	 * Works in 8-byte segments. Each segment encrypts the whole 16-byte IV, XORs the first 8 bytes
	 * of that output with the data, then moves output bytes 8 to 15 into the front half of the IV
	 * and the ciphertext into the back half.
	 */
	public static byte[] aesDecryptCfb64(byte[] aesKey, byte[] initializationVector, byte[] input, int inputLength)
	{
		byte[] result = new byte[inputLength];
		
		//The size of the IV is 16, not 8!
		int effectiveSize = initializationVector.length;
		
		int blockIndex = 0;
		// Number of the last segment. For a length of 20, max is 2, so three segments cover 24
		// positions and the last 4 are skipped. For 16, max is 1, giving two segments. For 0, max
		// is -1 and nothing runs.
		int max = inputLength / 8;
		if (inputLength % 8 == 0)
		{
			max--;
		}
		
		for (; blockIndex <= max; blockIndex++)
		{
			byte[] currentInput = new byte[effectiveSize];
			System.arraycopy(initializationVector, 0, currentInput, 0, effectiveSize);
			
			byte[] temporaryResult = aesBlockEncrypt(aesKey, currentInput);
			
			int shiftIndex = 0;
			for (; shiftIndex < 8; shiftIndex++)
			{
				//Update iv from result:
				initializationVector[shiftIndex] = temporaryResult[shiftIndex + 8];
				
				int loc = (blockIndex * 8) + shiftIndex;
				byte inputVal = 0;
				
				if (loc < inputLength)
				{
					inputVal = input[loc];
					result[loc] = (byte) (inputVal ^ temporaryResult[shiftIndex]);
				}
				
				// Past the end of the data, zero goes into the IV in place of ciphertext. This
				// matches aesEncryptCfb64, so both sides leave the same IV for a following call.
				initializationVector[shiftIndex + 8] = inputVal;
			}
		}
		
		return result;
	}
	
	public static byte[] aesEncrypt(byte[] aesKey, byte[] initializationVector, byte[] input)
	{
		return aesCryptZeroPadded(aesKey, initializationVector, input, Cipher.ENCRYPT_MODE);
	}
	
	/**
	 * Mirrors aesDecryptCfb64, but the bytes fed back into the IV are the ciphertext it has just
	 * produced. With the same key and the same starting IV, the decrypt routine therefore reverses
	 * this one.
	 */
	public static byte[] aesEncryptCfb64(byte[] aesKey, byte[] initializationVector, byte[] input, int inputLength)
	{
		byte[] result = new byte[inputLength];
		
		//The size of the IV is 16, not 8!
		int effectiveSize = initializationVector.length;
		
		int blockIndex = 0;
		int max = inputLength / 8;
		if (inputLength % 8 == 0)
		{
			max--;
		}
		
		for (; blockIndex <= max; blockIndex++)
		{
			byte[] currentInput = new byte[effectiveSize];
			System.arraycopy(initializationVector, 0, currentInput, 0, effectiveSize);
			
			byte[] temporaryResult = aesBlockEncrypt(aesKey, currentInput);
			
			int shiftIndex = 0;
			for (; shiftIndex < 8; shiftIndex++)
			{
				//Update iv from result:
				initializationVector[shiftIndex] = temporaryResult[shiftIndex + 8];
				
				int loc = (blockIndex * 8) + shiftIndex;
				if (loc < inputLength)
				{
					initializationVector[shiftIndex + 8] = (byte) (input[loc] ^ temporaryResult[shiftIndex]);
					result[loc] = initializationVector[shiftIndex + 8];
				}
				else
				{
					initializationVector[shiftIndex + 8] = 0;
				}
			}
		}
		
		return result;
	}
	
	private static byte[] aesCryptZeroPadded(byte[] aesKey, byte[] initializationVector, byte[] input, int mode)
	{
		return aesCrypt(aesKey, initializationVector, input, mode, "AES/CBC/ZeroBytePadding");
	}
	
	@Nullable
	public static Cipher buildAesDecryptCipher(byte[] key, byte[] initializationVector, boolean zeroPadded) {
		// Uses the same padding choice as aesDecrypt, but hands back an initialized cipher so the
		// caller can feed it data itself.
		final String transformation = zeroPadded ? "AES/CBC/ZeroBytePadding" : "AES/CBC/NoPadding";
		return buildCipher(key, initializationVector, Cipher.DECRYPT_MODE, transformation);
	}
	
	/**
	 * Returns null when any step throws, for example a key that is not 16, 24 or 32 bytes, an IV
	 * of the wrong size for CBC, or an unknown transformation.
	 */
	@Nullable
	public static Cipher buildCipher(byte[] aesKey, byte[] initializationVector, int mode, String cipherSettings)
	{
		try
		{
			SecretKeySpec keySpec = new SecretKeySpec(aesKey, 0, aesKey.length, "AES");
			IvParameterSpec inputSpec = new IvParameterSpec(initializationVector, 0, initializationVector.length);
			
			Cipher cipher = Cipher.getInstance(cipherSettings);
			cipher.init(mode, keySpec, inputSpec);
			return cipher;
		}
		catch (Exception exception)
		{
			logError("buildCipher", exception);
			return null;
		}
	}
	
	/**
	 * Returns null if the cipher cannot be built or if doFinal throws, for example on bad padding
	 * or input of the wrong length.
	 */
	@Nullable
	private static byte[] aesCrypt(byte[] aesKey, byte[] initializationVector, byte[] input, int mode, String cipherSettings)
	{
		try
		{
			Cipher cipher = buildCipher(aesKey, initializationVector, mode, cipherSettings);
			if (cipher != null)
			{
				return cipher.doFinal(input);
			}
		}
		catch (Exception exception)
		{
			logError("aesCrypto", exception);
		}
		return null;
	}
	
	private static void logError(@NonNull String method, @NonNull Exception exception)
	{
		if (debugLogging)
		{
			UULog.error(SPCrypto.class, method, exception);
		}
	}
	
	/**
	 * Android's Base64.decode throws IllegalArgumentException on malformed input, and this method
	 * does not catch it.
	 */
	public static String decryptBase64ToAscii(byte[] key, byte[] iv, String base64CryptedString, boolean compressed)
	{
		logDebug("decryptBase64ToAscii", "key: " + UUString.byteToHex(key));
		logDebug("decryptBase64ToAscii", "iv: " + UUString.byteToHex(iv));
		logDebug("decryptBase64ToAscii", "encrypted: " + base64CryptedString);
		
		byte[] base64Bytes = Base64.decode(base64CryptedString, Base64.NO_WRAP);
		logDebug("decryptBase64ToAscii", "base64bytes: " + UUString.byteToHex(base64Bytes));
		
		return decryptToAscii(key, iv, base64Bytes, compressed);
	}
	
	public static String decryptToAscii(byte[] key, byte[] iv, byte[] encrypted, boolean compressed)
	{
		logDebug("decryptToAscii", "key: " + UUString.byteToHex(key));
		logDebug("decryptToAscii", "iv: " + UUString.byteToHex(iv));
		logDebug("decryptToAscii", "encrypted: " + UUString.byteToHex(encrypted));
		
		// Compressed data is decrypted without unpadding, so any zero padding is left behind the
		// gzip bytes. Uncompressed data has its zero-byte padding removed.
		byte[] decryptedBytes = SPCrypto.aesDecrypt(key, iv, encrypted, !compressed);
		if (decryptedBytes == null)
		{
			return null;
		}
		logDebug("decryptToAscii", "decrypted: " + UUString.byteToHex(decryptedBytes));
		
		if (compressed)
		{
			decryptedBytes = UUCompression.gunzip(decryptedBytes);
			logDebug("decryptToAscii", "decompressed: " + UUString.byteToHex(decryptedBytes));
		}
		
		// trim removes characters at or below U+0020, which includes any zero bytes still left at
		// either end of the text.
		return UUString.byteToAsciiString(decryptedBytes).trim();
	}
	
	/**
	 * Formats the message only when logging is on, so the hex strings built by callers are still
	 * built when it is off.
	 */
	private static void logDebug(@NonNull String method, @NonNull String message, Object... params)
	{
		if (debugLogging)
		{
			if (params != null)
			{
				message = String.format(Locale.US, message, params);
			}
			UULog.debug(SPCrypto.class, method, message);
		}
	}
	
	/**
	 * Compresses before encrypting, which is the reverse of decryptToAscii's decrypt-then-gunzip
	 * order. Encryption always uses zero-byte padding, whether or not the data is compressed.
	 */
	public static String encryptAsciiToBase64(byte[] key, byte[] iv, String data, boolean compressed)
	{
		logDebug("encryptAsciiToBase64", "key: " + UUString.byteToHex(key));
		logDebug("encryptAsciiToBase64", "iv: " + UUString.byteToHex(iv));
		logDebug("encryptAsciiToBase64", "plain: " + data);
		
		byte[] plainBytes = UUString.stringToAsciiBytes(data);
		logDebug("encryptAsciiToBase64", "plainBytes: " + UUString.byteToHex(plainBytes));
		
		if (compressed)
		{
			plainBytes = UUCompression.gzip(plainBytes);
			logDebug("encryptAsciiToBase64", "compressedBytes: " + UUString.byteToHex(plainBytes));
		}
		return SPCrypto.encryptToBase64(key, iv, plainBytes);
	}
	
	static String encryptToBase64(byte[] key, byte[] iv, byte[] plainBytes)
	{
		byte[] encryptedBytes = SPCrypto.aesEncrypt(key, iv, plainBytes);
		return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
	}
	
	@Nullable
	public static SPAuthorizationData generateAuthorization(@NonNull String incomingAuthorizationCode, @NonNull String saltString)
	{
		/**
		 Authorization key = sha256(base32-decoded auth code + sha256(salt as UTF-16LE bytes)).
		 Authorization ID = sha256(authorization key); the sync code is taken from the reversed ID.
		 */
		
		//Validate data:
		byte[] saltBytes = SPCrypto.unicodeSha256(saltString);
		if (saltBytes == null)
		{
			return null;
		}
		
		//Base any key/ID authorization on a base 32 encoded authCode:
		if (!SPCrypto.isValidBase32(incomingAuthorizationCode))
		{
			return null;
		}
		
		Base32 base32Decoder = new Base32();
		
		byte[] authCodeBytes = base32Decoder.decode(incomingAuthorizationCode);
		
		// The key input is the decoded code bytes followed by the 32-byte salt hash. For example,
		// a 10-byte code gives 42 bytes to hash.
		byte[] authKeyBytes = new byte[authCodeBytes.length + saltBytes.length];
		
		System.arraycopy(authCodeBytes, 0, authKeyBytes, 0, authCodeBytes.length);
		System.arraycopy(saltBytes, 0, authKeyBytes, authCodeBytes.length, saltBytes.length);
		
		logDebug("generateAuthorization", "authCode: " + incomingAuthorizationCode);
		logDebug("generateAuthorization", "authCodeBytes: " + UUString.byteToHex(authCodeBytes));
		logDebug("generateAuthorization", "saltString: " + saltString);
		logDebug("generateAuthorization", "saltBytes: " + UUString.byteToHex(saltBytes));
		logDebug("generateAuthorization", "authKeyInput: " + UUString.byteToHex(authKeyBytes));
		
		byte[] authKeyFullBytes = SPCrypto.sha256(authKeyBytes);
		if (authKeyFullBytes == null)
		{
			return null;
		}
		
		if (authKeyFullBytes.length != 32)
		{
			return null;
		}
		
		logDebug("generateAuthorization", "Full authKey: " + UUString.byteToHex(authKeyFullBytes));
		
		byte[] authIdFullBytes = SPCrypto.sha256(authKeyFullBytes);
		if (authIdFullBytes == null)
		{
			return null;
		}
		
		if (authIdFullBytes.length != 32)
		{
			return null;
		}
		
		logDebug("generateAuthorization", "Full authId: " + UUString.byteToHex(authIdFullBytes));
		
		SPAuthorizationData authorizationData = new SPAuthorizationData();
		// Both key and ID keep only the first 16 of their 32 hash bytes.
		System.arraycopy(authKeyFullBytes, 0, authorizationData.authorizationKey, 0, authorizationData.authorizationKey.length);
		System.arraycopy(authIdFullBytes, 0, authorizationData.authorizationId, 0, authorizationData.authorizationId.length);
		
		// The reversal must come after the ID copy above, or the ID would be stored reversed too.
		// After it, the sync code holds ID hash bytes 31 down to 16.
		ArrayUtils.reverse(authIdFullBytes);
		System.arraycopy(authIdFullBytes, 0, authorizationData.syncCode, 0, authorizationData.syncCode.length);
		
		return authorizationData;
	}
	
	/**
	 * Rejects null, any character outside the base32 alphabet, and input that decodes to zero
	 * bytes, so generateAuthorization always has at least one code byte.
	 */
	public static boolean isValidBase32(@Nullable String base32String)
	{
		if (base32String == null)
		{
			return false;
		}
		
		BaseNCodec base32Decoder = new Base32();
		if (!base32Decoder.isInAlphabet(base32String))
		{
			return false;
		}
		
		byte[] decodedBase32 = base32Decoder.decode(base32String);
		if ((decodedBase32 == null) || (decodedBase32.length <= 0))
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns a 32-byte digest, or null for null input or when no SHA-256 provider can be found.
	 */
	@Nullable
	public static byte[] sha256(@Nullable byte[] bytes)
	{
		if (bytes != null)
		{
			try
			{
				MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
				
				if (mDigest != null)
				{
					return mDigest.digest(bytes);
				}
			}
			catch (Exception exception)
			{
				logError("sha256", exception);
			}
		}
		
		return null;
	}
	
	@Nullable
	public static byte[] unicodeBytesWithoutBom(@Nullable String string)
	{
		if (string != null)
		{
			try
			{
				// Two bytes per UTF-16 unit with the low byte first, so "ab" becomes 61 00 62 00.
				byte[] bytes = string.getBytes("UTF-16LE");
				
				// UTF-16LE encoding adds no BOM, so the bytes are copied as they are
				int size = bytes.length;
				byte[] resultBytes = new byte[size];
				
				System.arraycopy(bytes, 0, resultBytes, 0, size);
				
				return resultBytes;
			}
			catch (Exception exception)
			{
				logError("unicodeBytesWithoutBom", exception);
			}
		}
		
		return null;
	}
	
	@Nullable
	public static byte[] unicodeSha256(@Nullable String string)
	{
		// A null string makes unicodeBytesWithoutBom return null, and sha256 then returns null
		// too, so generateAuthorization returns null.
		try
		{
			byte[] unicodeBytesWithoutBom = SPCrypto.unicodeBytesWithoutBom(string);
			return SPCrypto.sha256(unicodeBytesWithoutBom);
		}
		catch (Exception exception)
		{
			logError("unicodeSha256", exception);
			return null;
		}
	}
}
