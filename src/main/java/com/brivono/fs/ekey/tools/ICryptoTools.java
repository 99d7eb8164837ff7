package com.brivono.fs.ekey.tools;

/**
 * Per the AES standard, keys are 16, 24 or 32 bytes and the CFB128 initialization vector is one
 * 16-byte block.
 */
public interface ICryptoTools
{
    /**
     * Performs a single block AES encryption
     * 
     * @param key Key to use for encryption
     * @param plainText Data to encrypt
     */
    byte[] aesBlockEncrypt(byte[] key, byte[] plainText);
    
    /**
     * Performs a Aes Cfb128 encryption
     * 
     * @param key Key to use for encryption
     * @param iv Initialization vector to use with the key
     * @param plainText Data to encrypt
     * @return encrypted data
     */
    byte[] aesEncryptCfb128(byte[] key, byte[] iv, byte[] plainText);
    
    /**
     * Performs a Aes Cfb128 decryption
     * 
     * @param key Key to use for decryption
     * @param iv Initialization vector to use with the key
     * @param cipherText Data to decrypt
     */
    byte[] aesDecryptCfb128(byte[] key, byte[] iv, byte[] cipherText);
}
