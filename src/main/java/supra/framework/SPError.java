/*
 * Turns failed HTTP responses and internal conditions into UUError values tagged with this class's
 * domain, and lets callers test those errors later. fromHttpResponse is the core path. It records
 * the status, method and URL, then classifies any transport exception. Otherwise it reads a JSON
 * error body and maps the server's code to a framework code through mapApiCodeToErrorCode. The
 * make and from helpers mostly call fromHttpResponse first and then overwrite the code or add user
 * info. The is predicates read the stored domain, code or raw server code back, so they rely on
 * the keys and domain set here.
 */
package supra.framework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import uu.toolbox.core.UUError;
import uu.toolbox.core.UUException;
import uu.toolbox.core.UUJson;
import uu.toolbox.network.UUHttpResponse;

public class SPError
{
    /**
     * Every factory stamps errors with this domain, and isSpError and getServerUnderlyingError
     * ignore any UUError whose domain differs, so changing the value changes what those checks
     * recognize.
     */
    public static final String DOMAIN = "SPErrorDomain";

    //
    // Error codes used in this framework
    // All error codes should be greater than 40,000
    //

    public static final int UnexpectedResponse = 40961;
    public static final int MissingHeaderField = 40962;             // the missing field is given w/ key = MissingHeaderField in the error's user map
    public static final int MissingBodyField = 40963;               // the missing field is given w/ key = MissingBodyField in the error's user map
    public static final int DecryptFailed = 40964;
    public static final int AppError = 40967;
    public static final int Timeout = 40968;
    public static final int NetworkFailure = 40969;
    public static final int JwtExpired = 40970;                     // JWT expired or invalid
    public static final int AuthorizationInvalidated = 40971;       // the user credentials are no longer valid with the server
    public static final int ServerUnavailable = 40972;              // some internal server error
    public static final int KeyDisabled = 40973;                    // the key or keyholder is disabled or not in good standing
    public static final int OldPinIncorrect = 40974;                // PIN incorrect
    public static final int CannotFindHost = 40975;                 // cannot find host
    public static final int InputValidationError = 40976;           // input validation error
    public static final int VersionNotSupported = 40977;            // version not supported
    public static final int KeyLocked = 40978;                      // key is locked out
    public static final int DuesUnpaid = 40979;                     // JWT not permitted by the server

    // Used between 41000 and 42000
    public static final int ServiceLevelNotSupported = 41214;       // this ServiceLevel is not supported by this API
    /**
     * Set by both fromUnhandledException overloads together with the caught exception and a
     * developer message.
     */
    public static final int UnhandledException = 41215;             // an unexpected exception occurred

    /**
     * Keys under which fromHttpResponse and the helpers store details in a UUError's user info;
     * getServerUnderlyingError reads ServerErrorCode back by the same key.
     */
    public enum UserInfoKeys
    {
        ErrorCode,
        HttpMethod,
        HttpStatusCode,
        HttpStatusMessage,
        Url,
        ServerErrorCode,
        ServerErrorMessage,
        ServerErrorSource,
        DeveloperMessage,
        MissingHeaderField,
        MissingBodyField,
    }

    /**
     * Field names read from a server's JSON error body: ErrorCode as an int, Message and Source as
     * strings.
     */
    private enum ServerErrorFields
    {
        ErrorCode,
        Message,
        Source,
    }

    /**
     * Finds the error body: the response parsed as an object when that works, otherwise the first
     * element of a non-empty array if that element is an object; later elements are never
     * examined, and an empty array or any other shape gives null.
     */
    @Nullable
    private static JSONObject extractJsonObject(@NonNull UUHttpResponse response)
    {
        JSONObject object;
        JSONArray array;

        object = response.getResponseAsJson();
        if (object != null)
        {
            return object;
        }

        array = response.getResponseAsJsonArray();
        if (array != null && array.length() > 0)
        {
            Object objectInArray = UUJson.safeGetJsonObject(array, 0);
            if (objectInArray instanceof JSONObject)
            {
                return (JSONObject)objectInArray;
            }
        }

        return null;
    }

    /**
     * Converts a server API code to a framework code via SPApiErrorCode; returns null when fromInt
     * does not recognize the number or the recognized code has no case below, and fromHttpResponse
     * then falls back to ServerUnavailable. Example: a number that fromInt resolves to
     * AuthApiUnauthorizedLockout becomes KeyLocked.
     */
    @Nullable
    private static Integer mapApiCodeToErrorCode(int apiCode)
    {
        SPApiErrorCode errorCode = SPApiErrorCode.fromInt(apiCode);
        if (errorCode == null)
        {
            return null;
        }

        switch (errorCode)
        {
            case AuthenticationJwtNotPermitted:
                return SPError.DuesUnpaid;

            case AuthenticationJwtExpired:
            case AuthenticationJwtInvalid:
            case AuthApiUnauthorizedInvalidJwt:
                return SPError.JwtExpired;

            case AuthApiUnauthorizedLegacyID:
            case AuthApiUnauthorizedHardware:
            case AuthApiUnauthorizedSyncCode:
            case AuthApiUnauthorizedNotFound:
            case AuthApiUnauthorizedAuthData:
            case AuthApiUnauthorizedIDHeader:
            case AuthApiUnauthorizedKMigrated:
                return SPError.AuthorizationInvalidated;

            case AuthApiUnauthorizedKNotGood:
            case AuthApiUnauthorizedLNotGood:
            case AuthApiKeyholderDisabled:
                return SPError.KeyDisabled;

            case AuthApiUnauthorizedLockout:
                return SPError.KeyLocked;

            case AuthApiPINIncorrect:
                return SPError.OldPinIncorrect;

            case AuthApiUnhandledError:
            case KeyApiUnhandledError:
            case HomeTourApiUnhandledError:
            case ListingApiUnhandledError:
            case AuthenticationJwtSystemError:
                return SPError.ServerUnavailable;

            case ApiCallerNotPermitted:
                return SPError.ServiceLevelNotSupported;

            case ApiInputValidationError:
            case ContractValidationError:
                return SPError.InputValidationError;

            case ApiCallNotAvailable:
                return SPError.VersionNotSupported;

            case KeyAuthCodeNoData:
            case KeyAuthCodeMultipleRecords:
            case KeyAuthCodeLockOut:
            case KeyAuthCodeInvalidPin:
            case KeyAuthCodeInCollections:
            case KeyAuthCodeKeyHolderInActive:
            case KeyAuthCodeGenerationLimitReached:
                // Pass through KeyHolder Auth Code error code as is
                return apiCode;

            // add other mappings as and when needed
        }

        return null;
    }

    /**
     * Bare error in this domain; it adds no user info, so getServerUnderlyingError finds no server
     * code in it.
     */
    @NonNull
    public static UUError errorWithCode(int code)
    {
        return new UUError(DOMAIN, code);
    }

    /**
     * The returned error's code always comes from the steps below, and user info is added as each
     * step runs.
     */
    @NonNull
    public static UUError fromHttpResponse(@NonNull UUHttpResponse response)
    {
        Exception exception;
        int httpResponseCode;
        JSONObject jsonObject;
        int serverErrorCode;

        UUError error = new UUError();
        error.setDomain(SPError.DOMAIN);

        try
        {
            // Extract HTTP info
            httpResponseCode = response.getHttpResponseCode();
            error.addUserInfo(SPError.UserInfoKeys.HttpStatusCode, httpResponseCode);
            error.addUserInfo(SPError.UserInfoKeys.HttpStatusMessage, response.getHttpResponseMessage());
            error.addUserInfo(SPError.UserInfoKeys.HttpMethod, response.getRequest().getHttpMethod());
            error.addUserInfo(SPError.UserInfoKeys.Url, response.getRequest().getURL());

            // A transport exception takes precedence over any body. Checks run timeout, then
            // unknown host, then network failure, so an exception that matches several gets the
            // first matching code.
            exception = response.getException();
            if (exception != null)
            {
                error.setException(exception);

                if (UUException.isNetworkTimeoutException(exception))
                {
                    error.setCode(SPError.Timeout);
                }
                else if (UUException.isUnknownHostError(exception))
                {
                    error.setCode(SPError.CannotFindHost);
                }
                else if (UUException.isNetworkFailureException(exception))
                {
                    error.setCode(SPError.NetworkFailure);
                }
                else
                {
                    error.setCode(SPError.UnexpectedResponse);
                    error.addUserInfo(SPError.UserInfoKeys.DeveloperMessage, "Unexpected exception from HTTP Response");
                }

                return error;
            }

            // No exception from HTTP error

            jsonObject = extractJsonObject(response);
            serverErrorCode = -1;
            if (jsonObject != null)
            {
                // Extract server error fields
                error.addUserInfo(UserInfoKeys.ServerErrorMessage, UUJson.safeGetString(jsonObject, ServerErrorFields.Message));
                error.addUserInfo(UserInfoKeys.ServerErrorSource, UUJson.safeGetString(jsonObject, ServerErrorFields.Source));
                serverErrorCode = UUJson.safeGetInt(jsonObject, ServerErrorFields.ErrorCode, -1);
                if (serverErrorCode != -1)
                {
                    error.addUserInfo(UserInfoKeys.ServerErrorCode, serverErrorCode);

                    Integer errorCode = mapApiCodeToErrorCode(serverErrorCode);
                    if (errorCode != null)
                    {
                        error.setCode(errorCode);
                        return error;
                    }
                }
            }

            // Reached when there was no usable code or the code had no mapping. A body whose
            // ErrorCode maps to nothing gives ServerUnavailable; a body without ErrorCode, or no
            // JSON object at all, gives UnexpectedResponse. The HTTP status is recorded but never
            // selects the code.
            if (serverErrorCode != -1)
            {
                error.setCode(SPError.ServerUnavailable);
            }
            else
            {
                error.setCode(SPError.UnexpectedResponse);
            }
        }
        catch (Exception e)
        {
            // Anything thrown while reading the response lands here, and user info added before
            // the throw stays on the error.
            error.setCode(SPError.UnexpectedResponse);
            error.addUserInfo(SPError.UserInfoKeys.DeveloperMessage, "Unexpected exception caught");
        }

        return error;
    }

    /**
     * Carries only the reason, with no HTTP or server details, unlike the overload that takes a
     * response.
     */
    @NonNull
    public static UUError fromUnexpectedCondition(@NonNull String reason)
    {
        UUError error = new UUError(SPError.DOMAIN, SPError.UnexpectedResponse);
        error.addUserInfo(SPError.UserInfoKeys.DeveloperMessage, reason);
        return error;
    }

    @NonNull
    public static UUError fromUnhandledException(@NonNull Exception e, @NonNull String reason)
    {
        UUError error = new UUError(SPError.DOMAIN, SPError.UnhandledException);
        error.setException(e);
        error.addUserInfo(SPError.UserInfoKeys.DeveloperMessage, reason);
        return error;
    }

    /**
     * Recovers the raw server code stored by fromHttpResponse even after a helper has overwritten
     * the visible code. It returns null for a null error or a foreign domain. An absent key is
     * read as -1 and handed to fromInt.
     */
    @Nullable
    public static SPApiErrorCode getServerUnderlyingError(@Nullable UUError error)
    {
        JSONObject userInfo;
        if (error != null && DOMAIN.equals(error.getDomain()))
        {
            userInfo = error.getUserInfo();
            if (userInfo != null)
            {
                return SPApiErrorCode.fromInt(UUJson.safeGetInt(userInfo, UserInfoKeys.ServerErrorCode, -1));
            }
        }

        return null;
    }

    /**
     * These predicates test the framework code, so they match both mapped server errors and errors
     * built directly, such as makeKeyLockoutError for KeyLocked.
     */
    public static boolean isAuthorizationInvalidatedError(@Nullable UUError error)
    {
        return isSpError(error, SPError.AuthorizationInvalidated);
    }

    public static boolean isJwtExpiredError(@Nullable UUError error)
    {
        return isSpError(error, SPError.JwtExpired);
    }

    public static boolean isKeyDisabledError(@Nullable UUError error)
    {
        return isSpError(error, SPError.KeyDisabled);
    }

    public static boolean isKeyLockedError(@Nullable UUError error)
    {
        return isSpError(error, SPError.KeyLocked);
    }

    /**
     * Tests a specific server code regardless of the framework code chosen for it, e.g. a
     * passed-through KeyAuthCode value.
     */
    public static boolean isServerUnderlyingError(@Nullable UUError error, @NonNull SPApiErrorCode errorCode)
    {
        SPApiErrorCode underlyingError = getServerUnderlyingError(error);
        return (underlyingError != null && errorCode == underlyingError);
    }

    /**
     * Domain and code must both match, so an error from another domain with the same number is
     * rejected; null gives false.
     */
    public static boolean isSpError(@Nullable UUError error, int errorCode)
    {
        return (error != null && DOMAIN.equals(error.getDomain()) && error.getCode() == errorCode);
    }

    /**
     * Keeps every HTTP and server detail gathered by fromHttpResponse but replaces whatever code
     * it chose.
     */
    @NonNull
    public static UUError makeError(int code, @NonNull UUHttpResponse response)
    {
        UUError error = SPError.fromHttpResponse(response);
        error.setCode(code);
        return error;
    }

    @NonNull
    public static UUError makeKeyLockoutError()
    {
        return new UUError(SPError.DOMAIN, SPError.KeyLocked);
    }

    /**
     * The code is set after fromHttpResponse so it overrides the classified one, and the field
     * name goes under the MissingBodyField key.
     */
    @NonNull
    public static UUError makeMissingBodyFieldError(@NonNull String fieldName, @NonNull UUHttpResponse response)
    {
        UUError error = SPError.fromHttpResponse(response);
        error.addUserInfo(UserInfoKeys.MissingBodyField, fieldName);
        error.setCode(SPError.MissingBodyField);
        return error;
    }

    @NonNull
    public static UUError makeMissingHeaderFieldError(@NonNull String fieldName, @NonNull UUHttpResponse response)
    {
        // Same order as the body-field variant: the classified code is replaced and the header
        // name is stored under MissingHeaderField.
        UUError error = SPError.fromHttpResponse(response);
        error.addUserInfo(UserInfoKeys.MissingHeaderField, fieldName);
        error.setCode(SPError.MissingHeaderField);
        return error;
    }

    @NonNull
    public static UUError makeServiceLevelNotSupportedError()
    {
        return new UUError(SPError.DOMAIN, SPError.ServiceLevelNotSupported);
    }

    /**
     * Like the one-argument form but with the response's HTTP and server details, and with the
     * code forced to UnexpectedResponse afterwards.
     */
    @NonNull
    public static UUError fromUnexpectedCondition(@NonNull String reason, @NonNull UUHttpResponse response)
    {
        UUError error;
        error = SPError.fromHttpResponse(response);
        error.setCode(SPError.UnexpectedResponse);
        error.addUserInfo(SPError.UserInfoKeys.DeveloperMessage, reason);
        return error;
    }

    /**
     * The given exception is set after fromHttpResponse, which may already have attached a
     * transport exception from the response.
     */
    @NonNull
    public static UUError fromUnhandledException(@NonNull Exception e, @NonNull String reason, @NonNull UUHttpResponse response)
    {
        UUError error;
        error = SPError.fromHttpResponse(response);
        error.setCode(SPError.UnhandledException);
        error.setException(e);
        error.addUserInfo(SPError.UserInfoKeys.DeveloperMessage, reason);
        return error;
    }
}
