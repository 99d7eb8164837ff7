package com.brivono.fs.ekey.tools;

/**
 * AES encryption tools backed by a platform-specific provider.
 * 
 */
public final class CryptoTools
{
	/**
	 * Shared by all callers. It is set by init, cleared by destroy, and checked before each
	 * operation.
	 */
	private static ICryptoTools	provider	= null;

	/**
	 * No instantiation.
	 */
	private CryptoTools()
	{

	}

	/**
	 * Initialize the CryptoTools interface with an ICryptoTools provider.
	 * 
	 * @param cryptoToolsProvider
	 *            The platform-specific provider of the CryptoTools interface.
	 */
	public static final void init(ICryptoTools cryptoToolsProvider)
	{
		provider = cryptoToolsProvider;
	}

	/**
	 * Release the ICryptoTools provider.
	 */
	public static final void destroy()
	{
		provider = null;
	}

	private static final void checkProvider()
	{
		// Fails before any output array is allocated or the IV is touched.
		if (null == provider)
		{
			throw new UnsupportedOperationException("CryptoTools has not been initialized!");
		}
	}

	/**
	 * AES Encrypt arbitrary-length data using the AES128 Cypher Feedback mode
	 * with 4-bit feedback.
	 * 
	 * @param key
	 *            The 16 bytes of AES key.
	 * @param iv
	 *            The 16 bytes of AES initialization vector. This will be
	 *            modified internally by this function.
	 * @param plain
	 *            The data that will be encrypted, one nibble per byte.
	 * @param encryptedLength
	 *            The encrypted data size.
	 * @return The encrypted data.
	 * @throws UnsupportedOperationException
	 *             if CryptoTools has not been initialized.
	 * @throws ArrayIndexOutOfBoundsException
	 * @throws NullPointerException
	 */
	public static final byte[] aesEncryptCfb4(byte[] key, byte[] iv, byte[] plain, int encryptedLength)
	{
		// iv is overwritten with the running register state, so decrypting the result needs a copy
		// of the original IV taken before this call.
		checkProvider();

		byte[] encrypted = new byte[encryptedLength];
		byte[] encryptDataBlock = null;
		int byteIndex;
		int i;

		// Each output nibble costs one block encryption, so the provider is called encryptedLength
		// times. plain needs at least encryptedLength entries, each carrying its nibble in the low
		// 4 bits.
		for (byteIndex = 0; byteIndex < encryptedLength; byteIndex++)
		{
			// Encrypt the IV.
			encryptDataBlock = provider.aesBlockEncrypt(key, iv);
			// The >> on a signed byte sign-extends, so upper bits may be set. The keystream nibble
			// sits in the low 4 bits, and the & 0xF below discards the rest.
			encryptDataBlock[0] = (byte) (encryptDataBlock[0] >> 4);

			// Shift the IV to get the next 4 bits.
			for (i = 0; i < 15; i++)
			{
				iv[i] = (byte) ((((encryptDataBlock[i] & 0xFF) << 4) | ((encryptDataBlock[i + 1] & 0xFF) >> 4)) & 0xFF);
			}
			// The byte shift leaves the low nibble of iv[15] zero, ready for the ciphertext
			// nibble.
			iv[15] = (byte) (encryptDataBlock[15] << 4);

			// Masking keeps each output byte within 0-15 and drops the plaintext's high nibble.
			encrypted[byteIndex] = (byte) ((plain[byteIndex] ^ encryptDataBlock[0]) & 0xF);
			// The ciphertext nibble is fed back only after it is computed. aesDecryptCfb4 must
			// feed back the same nibble in the same position, or the two will not round-trip.
			iv[15] |= encrypted[byteIndex];
		}

		return encrypted;
	}

	/**
	 * AES Decrypt arbitrary-length data using the AES128 Cypher Feedback mode
	 * with 4-bit feedback.
	 * 
	 * @param key
	 *            The 16 bytes of AES key.
	 * @param iv
	 *            The 16 bytes of AES initialization vector. This will be
	 *            modified internally by this function.
	 * @param encrypted
	 *            The data that will be decrypted, one nibble per byte.
	 * @param plainLength
	 *            The plain data size.
	 * @return The plain data.
	 * @throws UnsupportedOperationException
	 *             if CryptoTools has not been initialized.
	 * @throws ArrayIndexOutOfBoundsException
	 * @throws NullPointerException
	 */
	public static final byte[] aesDecryptCfb4(byte[] key, byte[] iv, byte[] encrypted, int plainLength)
	{
		// As in aesEncryptCfb4, iv is changed in place, so it must start from the same contents
		// used for encryption.
		checkProvider();

		byte[] plain = new byte[plainLength];
		byte[] encryptDataBlock = null;
		int byteIndex;
		int j;

		// Decryption also calls the block encrypt, as CFB does. Every step here must mirror
		// aesEncryptCfb4 exactly.
		for (byteIndex = 0; byteIndex < plainLength; byteIndex++)
		{
			// Encrypt the IV.
			encryptDataBlock = provider.aesBlockEncrypt(key, iv);
			encryptDataBlock[0] = (byte) (encryptDataBlock[0] >> 4);

			// Shift the IV to get the next 4 bits.
			for (j = 0; j < 15; j++)
			{
				iv[j] = (byte) ((((encryptDataBlock[j] & 0xFF) << 4) | ((encryptDataBlock[j + 1] & 0xFF) >> 4)) & 0xFF);
			}
			iv[15] = (byte) (encryptDataBlock[15] << 4);
			// Add the next 4 bits of cipher text to the low nibble of the IV.
			iv[15] |= (byte) (encrypted[byteIndex] & 0xF);

			// The feedback above uses the ciphertext input, so it does not depend on this line.
			// The result is again masked to 0-15.
			plain[byteIndex] = (byte) ((encrypted[byteIndex] ^ encryptDataBlock[0]) & 0xF);
		}

		return plain;
	}

	/**
	 * AES Encrypt arbitrary-length data using the AES128 Cypher Feedback mode
	 * with 128-bit feedback.
	 * 
	 * @param key
	 *            The AES key.
	 * @param iv
	 *            The AES initialization vector.
	 * @param plain
	 *            The data that will be encrypted.
	 * @return The encrypted data, as returned by the provider.
	 * @throws UnsupportedOperationException
	 *             if CryptoTools has not been initialized.
	 */
	public static final byte[] aesEncryptCfb128(byte[] key, byte[] iv, byte[] plain)
	{
		// Unlike the 4-bit variants, the whole operation is left to the provider.
		checkProvider();
		return provider.aesEncryptCfb128(key, iv, plain);
	}

	/**
	 * AES Decrypt arbitrary-length data using the AES128 Cypher Feedback mode
	 * with 128-bit feedback.
	 * 
	 * @param key
	 *            The AES key.
	 * @param iv
	 *            The AES initialization vector.
	 * @param encrypted
	 *            The data that will be decrypted.
	 * @return The plain data, as returned by the provider.
	 * @throws UnsupportedOperationException
	 *             if CryptoTools has not been initialized.
	 */
	public static final byte[] aesDecryptCfb128(byte[] key, byte[] iv, byte[] encrypted)
	{
		checkProvider();
		return provider.aesDecryptCfb128(key, iv, encrypted);
	}

}
