package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;

import javax.crypto.KeyAgreement;

/**
 * Low-level elliptic-curve cryptography utilities for secp256r1 (prime256v1).
 * Handles DER encoding of ECDSA signatures, ECDSA verification and ECDH key agreement.
 */
final class EcUtil {

    // ========================================================================
    // Underlying JCA instances
    // ========================================================================

    private static AlgorithmParameters getEcParameters() throws NoSuchAlgorithmException {
        return AlgorithmParameters.getInstance("EC");
    }

    private static KeyFactory getEcKeyFactory() throws NoSuchAlgorithmException {
        return KeyFactory.getInstance("EC");
    }

    private static Signature getEcdsaSignature() throws NoSuchAlgorithmException {
        return Signature.getInstance("SHA256withECDSA");
    }

    // ========================================================================
    // Signature handling
    // ========================================================================

    /**
     * Normalizes an EC integer component for DER encoding (prepend a zero or strip leading
     * zeros). DER positive integers: magnitude, positive, no two's complement.
     */
    @NonNull
    @VisibleForTesting
    static byte[] toDerInteger(@NonNull byte[] bytes) {
        boolean hasHighBit = isHighBitSet(bytes);

        if (hasHighBit && bytes[0] != 0) {
            byte[] result = new byte[bytes.length + 1];
            result[0] = 0;
            ByteCodec.copyBytes(bytes, 0, result, 1, bytes.length);
            return result;
        } else if (bytes[0] == 0) {
            int offset = 0;
            while (offset < bytes.length && bytes[offset] == 0) {
                offset++;
            }
            // All zero: keep the whole array
            if (offset >= bytes.length) {
                offset = 0;
            } else if (hasHighBit) {
                // Keep a single zero so the value stays positive
                offset--;
            }

            int newLength = bytes.length - offset;
            byte[] normalized = new byte[newLength];
            ByteCodec.copyBytes(bytes, offset, normalized, 0, newLength);
            return normalized;
        }

        return bytes;
    }

    /**
     * Converts a raw (IEEE-P1363) ECDSA signature to DER format.
     */
    static byte[] rawSignatureToDer(@Nullable byte[] rawSig) {
        if (rawSig == null) {
            return null;
        }

        try {
            // Validate exact length
            if (rawSig.length != 64) {
                return null;
            }

            // Step 1: split into R and S (each 32 bytes for secp256r1)
            byte[] R = new byte[32];
            ByteCodec.copyBytes(rawSig, 0, R, 0, 32);

            byte[] S = new byte[32];
            ByteCodec.copyBytes(rawSig, 32, S, 0, 32);

            // Step 2: convert each to DER INTEGER (magnitude, no sign extension)
            R = toDerInteger(R);
            S = toDerInteger(S);

            // Step 3: write DER blob to new array
            byte[] writeScratch = new byte[R.length + S.length + 4 + 2];
            int pos = 0;

            // Outer SEQUENCE
            pos += ByteCodec.writeUInt8(writeScratch, pos, 0x30);
            pos += ByteCodec.writeUInt8(writeScratch, pos, writeScratch.length - 2);

            // INTEGER R
            pos += ByteCodec.writeUInt8(writeScratch, pos, 0x02);
            pos += ByteCodec.writeUInt8(writeScratch, pos, R.length);
            pos += ByteCodec.copyBytes(R, 0, writeScratch, pos, R.length);

            // INTEGER S
            pos += ByteCodec.writeUInt8(writeScratch, pos, 0x02);
            pos += ByteCodec.writeUInt8(writeScratch, pos, S.length);
            ByteCodec.copyBytes(S, 0, writeScratch, pos, S.length);

            return writeScratch;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Verifies an ECDSA signature over the given data against a P-256 public
     * key decoded from X||Y format. The raw 64-byte signature is converted
     * to DER before verification.
     *
     * @param pubKey X||Y big-endian key (64 bytes for P-256)
     * @param rawSig raw R||S signature (64 bytes for P-256)
     * @param data   data to be verified
     * @return true if the signature is valid
     */
    static boolean verifySignature(@Nullable byte[] pubKey, @Nullable byte[] rawSig, @Nullable byte[] data) {
        if (pubKey == null || rawSig == null || data == null) {
            return false;
        }

        try {
            PublicKey openPublicKey = decodePublicKey(pubKey);
            if (openPublicKey == null) {
                return false;
            }

            Signature ecdsa = getEcdsaSignature();
            ecdsa.initVerify(openPublicKey);
            ecdsa.update(data);

            byte[] derSig = rawSignatureToDer(rawSig);
            if (derSig == null) {
                return false;
            }

            return ecdsa.verify(derSig);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Decode an uncompressed EC public key (X||Y, equal halves, big-endian)
     * into a JCA java.security.PublicKey object. The P-256 curve domain parameters
     * are loaded via AlgorithmParameters (named curve secp256r1).
     *
     * @param pubKeyXY X||Y big-endian key (64 bytes for P-256)
     * @return PublicKey for ECDH / ECDSA-verify operations
     */
    @Nullable
    private static PublicKey decodePublicKey(@Nullable byte[] pubKeyXY) {
        if (pubKeyXY == null) return null;
        try {
            KeyFactory kf = getEcKeyFactory();
            if (kf == null) return null;

            // Enforce even length
            int modulus = (pubKeyXY.length % 2 == 0) ? (pubKeyXY.length / 2) : (pubKeyXY.length / 2);
            if (modulus * 2 != pubKeyXY.length) return null; // must be even

            byte[] xBytes = new byte[modulus];
            byte[] yBytes = new byte[modulus];
            ByteCodec.copyBytes(pubKeyXY, 0,      xBytes, 0, modulus);
            ByteCodec.copyBytes(pubKeyXY, modulus, yBytes, 0, modulus);

            ECPoint point = new ECPoint(new BigInteger(1, xBytes), new BigInteger(1, yBytes));

            // Load P-256 curve domain parameters via named curve
            AlgorithmParameters params = getEcParameters();
            params.init(new ECGenParameterSpec("secp256r1"));
            ECParameterSpec ecSpec = params.getParameterSpec(ECParameterSpec.class);

            return kf.generatePublic(new ECPublicKeySpec(point, ecSpec));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks whether the first non-zero byte of the array has its high bit set.
     * Returns false if all bytes are zero.
     */
    @NonNull
    @VisibleForTesting
    static boolean isHighBitSet(@NonNull byte[] bytes) {
        for (int index = 0; index < bytes.length; index++) {
            if (bytes[index] != 0) {
                return ByteCodec.hasBits(bytes[index], 0x80);
            }
        }
        return false;
    }

    /**
     * Decode a big-endian raw EC private scalar into a P-256 java.security.PrivateKey.
     */
    @Nullable
    private static PrivateKey decodePrivateKey(@Nullable byte[] privKeyBytes) {
        if (privKeyBytes == null) return null;
        try {
            KeyFactory kf = getEcKeyFactory();
            if (kf == null) return null;

            AlgorithmParameters params = getEcParameters();
            params.init(new ECGenParameterSpec("secp256r1"));
            ECParameterSpec ecSpec = params.getParameterSpec(ECParameterSpec.class);

            BigInteger d = new BigInteger(1, privKeyBytes);
            return kf.generatePrivate(new ECPrivateKeySpec(d, ecSpec));
        } catch (Exception e) {
            return null;
        }
    }

    // ========================================================================
    // ECDH KEY AGREEMENT
    // ========================================================================

    /**
     * Generates the raw ECDH shared secret from a local P-256 private key
     * and a remote P-256 public key in X||Y big-endian format.
     *
     * @return the raw ECDH shared secret, or null on failure
     */
    @Nullable
    static byte[] deriveSharedSecret(@NonNull byte[] privKey, @NonNull byte[] remotePubKey) {
        try {
            PrivateKey openPrivateKey = decodePrivateKey(privKey);
            if (openPrivateKey == null) return null;

            PublicKey pub = decodePublicKey(remotePubKey);
            if (pub == null) return null;

            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(openPrivateKey);
            ka.doPhase(pub, true);
            return ka.generateSecret();
        } catch (Exception e) {
            return null;
        }
    }
}
