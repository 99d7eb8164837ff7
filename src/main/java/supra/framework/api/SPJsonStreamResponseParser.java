/*
 * Streams successful response bodies instead of parsing them into JSON objects: each success path
 * returns an android.util.JsonReader that the caller reads token by token. Encrypted bodies are
 * base64-decoded into memory and wrapped in an AES cipher stream, then in a gzip stream when
 * compression is enabled. Unencrypted bodies get only the optional gzip layer. Error responses
 * still use the inherited path, and the reader is returned open, so closing it falls to the
 * caller.
 */
package supra.framework.api;

import android.util.Base64;
import android.util.JsonReader;

import androidx.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import supra.framework.SPCrypto;

import uu.toolbox.logging.UULog;
import uu.toolbox.network.UUHttpResponse;

public class SPJsonStreamResponseParser extends SPApiResponseParser
{
    @Override
    protected Object parseEncryptedResponse(@NonNull UUHttpResponse response)
    {
        Object parsed = null;

        try
        {
            byte[] rawBody = response.getRawResponse();

            if (rawBody != null && rawBody.length > 0)
            {
                // Data has been base 64 and AES encrypted and possibly gzip compressed
                byte[] decodedBody = Base64.decode(rawBody, Base64.DEFAULT);
                ByteArrayInputStream inputStream = new ByteArrayInputStream(decodedBody);
                // The third argument is the inverse of the compression flag, so compressed and
                // uncompressed bodies get differently configured ciphers from SPCrypto.
                Cipher cipher = SPCrypto.buildAesDecryptCipher(authorizationKey, clientChallenge, !this.compressionEnabled);
                CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher);
                InputStreamReader inputReader = null;

                if (this.compressionEnabled)
                {
                    // GZIPInputStream reads the gzip header in its constructor, so decryption or
                    // header errors on the first bytes surface here and are caught, giving null.
                    GZIPInputStream zipper = new GZIPInputStream(new BufferedInputStream(cipherInputStream));
                    inputReader = new InputStreamReader(zipper);
                }
                else
                {
                    // No charset is given, so the platform default is used, which is UTF-8 on
                    // Android.
                    inputReader = new InputStreamReader(cipherInputStream);
                }

                // Nothing past the header has been read yet; decryption and JSON errors in the
                // rest of the body appear later as the caller reads, outside this catch.
                parsed = new JsonReader(inputReader);
            }
        }
        catch (Exception e)
        {
            // Parsing failed
            UULog.debug(getClass(), "parseEncryptedResponse", e);
        }

        return parsed;
    }

    @Override
    protected Object parseUnencryptedResponse(@NonNull UUHttpResponse response)
    {
        Object parsed = null;

        try
        {
            byte[] rawBody = response.getRawResponse();

            // A missing or empty body returns null rather than a reader over an empty stream.
            if (rawBody != null && rawBody.length > 0)
            {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(rawBody);
                InputStreamReader inputReader = null;

                if (this.compressionEnabled)
                {
                    // As in the encrypted path, the constructor reads the gzip header immediately,
                    // so a body that is not gzip fails here and returns null.
                    GZIPInputStream zipper = new GZIPInputStream(new BufferedInputStream(byteArrayInputStream));
                    inputReader = new InputStreamReader(zipper);
                }
                else
                {
                    inputReader = new InputStreamReader(byteArrayInputStream);
                }

                parsed = new JsonReader(inputReader);
            }
        }
        catch (Exception e)
        {
            // Parsing failed
            UULog.debug(getClass(), "parseUnencryptedResponse", e);
        }

        return parsed;
    }
}
