// Stand-in for the uu.toolbox library: an error with a domain, a code, user info and an optional exception.
package uu.toolbox.core;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

// Parcelable through its JSON form (the exception is not carried).
public class UUError implements UUJsonConvertible, Parcelable
{
    public static final Creator<UUError> CREATOR = new Creator<UUError>()
    {
        @Override
        public UUError createFromParcel(Parcel source)
        {
            UUError error = new UUError();
            error.fillJsonFromParcel(source);
            return error;
        }

        @Override
        public UUError[] newArray(int size)
        {
            return new UUError[size];
        }
    };

    private String domain;
    private int code;
    private JSONObject userInfo;
    private Exception exception;

    public UUError()
    {
    }

    public UUError(String domain, int code)
    {
        this.domain = domain;
        this.code = code;
    }

    public String getDomain()
    {
        return domain;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public int getCode()
    {
        return code;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public JSONObject getUserInfo()
    {
        return userInfo;
    }

    public void addUserInfo(Object key, Object value)
    {
        if (userInfo == null)
        {
            userInfo = new JSONObject();
        }

        UUJson.safePut(userInfo, key, value);
    }

    public Exception getException()
    {
        return exception;
    }

    public void setException(Exception exception)
    {
        this.exception = exception;
    }

    public JSONObject toExceptionJsonObject()
    {
        JSONObject json = toJsonObject();
        if (exception != null)
        {
            UUJson.safePut(json, "exceptionType", exception.getClass().getName());
            UUJson.safePut(json, "exceptionMessage", exception.getMessage());
        }
        return json;
    }

    @Override
    public JSONObject toJsonObject()
    {
        JSONObject json = new JSONObject();
        UUJson.safePut(json, "domain", domain);
        UUJson.safePut(json, "code", code);
        UUJson.safePut(json, "userInfo", userInfo);
        return json;
    }

    @Override
    public void fillFromJson(JSONObject json)
    {
        domain = UUJson.safeGetString(json, "domain");
        code = UUJson.safeGetInt(json, "code");
        userInfo = UUJson.safeGetJsonObject(json, "userInfo");
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        writeJsonToParcel(dest, flags);
    }

    @Override
    public String toString()
    {
        return "UUError: domain=" + domain + ", code=" + code + ", userInfo=" + userInfo + ", exception=" + exception;
    }
}
