/*
 * Turns a launch URI, from an Intent or a string, into a host plus auth code pair, and carries
 * that pair through JSON and Parcel. The static from* methods return null rather than throwing
 * whenever the input is null, unparseable or missing either value. Parceling goes through the JSON
 * form: writeToParcel calls writeJsonToParcel, and the private Parcel constructor reads it back
 * with fillJsonFromParcel, so the two must stay in step.
 */
package com.brivono.fs.ekey.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import org.json.JSONObject;

import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.core.UUString;
import uu.toolbox.logging.UULog;

@SuppressWarnings("unused")
public class EKLaunchArgs implements UUJsonConvertible, Parcelable {

    public static final Creator<EKLaunchArgs> CREATOR = new Creator<EKLaunchArgs>() {
        @Override
        public EKLaunchArgs createFromParcel(Parcel in) {
            return new EKLaunchArgs(in);
        }

        @Override
        public EKLaunchArgs[] newArray(int size) {
            return new EKLaunchArgs[size];
        }
    };

    @Nullable
    public static EKLaunchArgs fromIntent(Intent intent) {
        UULog.logIntent(EKLaunchArgs.class, "fromIntent", "", intent);
        if (intent != null) {
            // Only the data URI is read; extras are ignored.
            return fromUri(intent.getData());
        }
        return null;
    }

    @Nullable
    public static EKLaunchArgs fromString(String string) {
        if (string != null) {
            try {
                return fromUri(Uri.parse(string));
            } catch (Exception e) {
                // Parse errors are logged at debug level only and turn into a null result.
                UULog.debug(EKLaunchArgs.class, "fromString", e);
            }
        }
        return null;
    }

    @Nullable
    public static EKLaunchArgs fromUri(@Nullable Uri uri) {
        if (uri != null) {
            try {
                String authCode = uri.getQueryParameter("code");
                String host = uri.getHost();
                if (UUString.isNotEmpty(host) && UUString.isNotEmpty(authCode)) {
                    EKLaunchArgs launchArgs = new EKLaunchArgs();
                    launchArgs.host = host;
                    launchArgs.authCode = authCode;
                    return launchArgs;
                }
            } catch (Exception e) {
                UULog.debug(EKLaunchArgs.class, "fromUri", e);
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void fillFromJson(@NonNull JSONObject json){
        // Overwrites both fields with whatever the JSON holds, including missing values.
        host = UUJson.safeGetString(json, JsonKey.host);
        authCode = UUJson.safeGetString(json, JsonKey.authCode);
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getHost() {
        return host;
    }

    @Override
    @NonNull
    public JSONObject toJsonObject(){
        JSONObject ret = new JSONObject();
        UUJson.safePut(ret, JsonKey.host, host);
        UUJson.safePut(ret, JsonKey.authCode, authCode);
        return ret;
    }

    @NonNull
    @Override
    public String toString() {
        try {
            return String.format(Locale.US, "Host: %s, AuthCode: %s", UUString.safeString(host), UUString.safeString(authCode));
        } catch (Exception ex) {
            return super.toString();
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Flags are passed through unchanged; the content is the JSON object from toJsonObject.
        writeJsonToParcel(parcel, i);
    }

    private EKLaunchArgs() {
        // Prevent construction outside of static from*** methods
    }

    private EKLaunchArgs(Parcel in) {
        fillJsonFromParcel(in);
    }

    /**
     * The constant names serve as keys for both reading and writing, so renaming one breaks
     * previously stored or parceled data.
     */
    private enum JsonKey {
        host
        ,authCode
    }

    private String host;

    private String authCode;
}
