/*
 * Parses HTTP responses for API calls, decrypting successful bodies when the endpoint is marked
 * encrypted and handing everything else to the base JSON parser. update must run before
 * parseResponse, because it sets the encryption and compression flags, the key and challenge, and
 * the call summary, and parseResponse uses the summary with no null check. parseResponse times the
 * whole parse on that summary and then branches on success. Exceptions on the success path are
 * logged and produce null instead of propagating.
 */
package supra.framework.api;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import supra.framework.SPCrypto;
import supra.framework.db.SPApiCallSummary;

import uu.toolbox.core.UUJson;
import uu.toolbox.logging.UULog;
import uu.toolbox.network.UUHttpResponse;
import uu.toolbox.network.UUJsonResponseParser;

public class SPApiResponseParser extends UUJsonResponseParser
{
    /**
     * Set from endpoint.needsAuthHeader() in update, so endpoints that need an auth header are the
     * ones whose success bodies are decrypted.
     */
    protected boolean isEncrypted;
    protected boolean compressionEnabled;
    /**
     * Passed with clientChallenge to SPCrypto when decrypting; update accepts null for both.
     */
    protected byte[] authorizationKey;
    protected byte[] clientChallenge;
    /**
     * Supplied by update; parseResponse calls startParse and endParse on it, so it must be set
     * first.
     */
    protected SPApiCallSummary callSummary;

    /**
     * Tries a JSON object first and falls back to a JSON array only when that gives null; if both
     * fail the result is null.
     */
    private Object parseJsonOrArray(String body)
    {
        Object json = UUJson.toJson(body);

        if (json == null)
        {
            json = UUJson.toJsonArray(body);
        }

        return json;
    }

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
                // The compression flag travels with the key and challenge so the one SPCrypto call
                // both decrypts and, when enabled, decompresses the decoded bytes.
                String body = SPCrypto.decryptToAscii(this.authorizationKey, this.clientChallenge, decodedBody, this.compressionEnabled);

                // Only the size is logged so the decrypted content does not end up in the log
                UULog.debug(getClass(), "parseEncryptedResponse", "Body JSON length: " + (body != null ? body.length() : 0));

                // A body that is neither an object nor an array yields null, the same result as an
                // empty or failed body.
                parsed = parseJsonOrArray(body);
            }
        }
        catch (Exception e)
        {
            // Parsing failed
            UULog.debug(getClass(), "parseEncryptedResponse", e);
        }

        return parsed;
    }

    /**
     * Error bodies are never decrypted, even for encrypted endpoints; they go to the base JSON
     * parser as received.
     */
    @Nullable
    protected Object parseErrorResponse(@NonNull UUHttpResponse response)
    {
        return super.parseResponse(response);
    }

    @Override
    @Nullable
    public Object parseResponse(@NonNull UUHttpResponse response)
    {
        this.callSummary.startParse();

        Object parsed = null;

        if (response.isSuccessResponse())
        {
            parsed = parseSuccessResponse(response);
        }
        else
        {
            parsed = parseErrorResponse(response);
        }

        this.callSummary.endParse();

        return parsed;
    }

    @Nullable
    protected Object parseSuccessResponse(@NonNull UUHttpResponse response)
    {
        Object parsed = null;

        try
        {
            // The choice is made per call from the flag last set by update, and overriding
            // subclasses inherit this dispatch.
            parsed = this.isEncrypted ?
                    parseEncryptedResponse(response) :
                    parseUnencryptedResponse(response);
        }
        catch (Exception e)
        {
            UULog.debug(getClass(), "parseResponse", e);
        }

        return parsed;
    }

    protected Object parseUnencryptedResponse(@NonNull UUHttpResponse response)
    {
        Object parsed = null;
        parsed = super.parseResponse(response);

        return parsed;
    }

    public void update(@NonNull SPApi.Endpoint endpoint,
                       @Nullable byte[] aesKey,
                       @Nullable byte[] clientChallenge,
                       @NonNull SPApiCallSummary callSummary)
    {
        this.isEncrypted = endpoint.needsAuthHeader();
        this.compressionEnabled = endpoint.isGzipCompressed();
        this.authorizationKey = aesKey;
        this.clientChallenge = clientChallenge;
        this.callSummary = callSummary;
    }
}
