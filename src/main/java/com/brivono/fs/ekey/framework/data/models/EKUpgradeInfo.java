/*
 * Holds the fees, card details, billing day, dates and PDF bytes for an upgrade; it is filled from
 * JSON and passed between components as a Parcelable. fillFromJson and toJsonObject use the same
 * key enum, the same date pattern and the device's default time zone, so dates read and written in
 * one place stay consistent. The parcel form is the JSON state followed by the exhibit file uri
 * string, and the private Parcel constructor reads them back in that order. saveExhibitAPdfData
 * writes the held PDF bytes to a fixed file in the external cache and keeps a FileProvider uri to
 * it, while deleteTempFiles removes that same file.
 */
package com.brivono.fs.ekey.framework.data.models;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.TimeZone;

import org.json.JSONObject;

import uu.toolbox.core.UUDate;
import uu.toolbox.core.UUFile;
import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.logging.UULog;

public class EKUpgradeInfo implements UUJsonConvertible, Parcelable
{
    //==================================================================================================================
    // region Inherited Members

    @Override
    public void fillFromJson(@NonNull JSONObject json)
    {
        basicMonthlyFee = UUJson.safeGetFloat(json, UpgradeJsonKey.BasicServiceMonthlyFee);
        proMonthlyFee = UUJson.safeGetFloat(json, UpgradeJsonKey.ProServiceMonthlyFee);
        lastFourCC = UUJson.safeGetString(json, UpgradeJsonKey.Last4CCNumbers);
        // Parsed against this single pattern in the default time zone and kept as a long, and
        // toJsonObject writes it back with the same pattern and zone.
        ccExpiration = UUJson.safeGetDate( json, UpgradeJsonKey.CCExpirationDate, new String[]{ "yyyy-MM-dd'T'HH:mm:ss" }, TimeZone.getDefault() );
        billingDayOfMonth = UUJson.safeGetString( json, UpgradeJsonKey.BillingDayOfMonth );
        // The PDF arrives as a base64 string and is kept decoded as raw bytes; saveExhibitAPdfData
        // later writes these exact bytes to disk.
        exhibitAPdfData = UUJson.safeGetDataFromBase64String( json, UpgradeJsonKey.ExhibitAPDFData );
        promoEndDate = UUJson.safeGetDate( json, UpgradeJsonKey.PromotionEndDate, new String[]{ "yyyy-MM-dd'T'HH:mm:ss" }, TimeZone.getDefault() );
    }

    @NonNull
    @Override
    public JSONObject toJsonObject()
    {
        JSONObject json = new JSONObject();

        UUJson.safePut(json, UpgradeJsonKey.BasicServiceMonthlyFee, basicMonthlyFee );
        UUJson.safePut(json, UpgradeJsonKey.ProServiceMonthlyFee, proMonthlyFee );
        UUJson.safePut(json, UpgradeJsonKey.Last4CCNumbers, lastFourCC );
        // The pattern has no millisecond field, so after a JSON round trip a value with a
        // sub-second part comes back cut to the whole second.
        UUJson.safePut(json, UpgradeJsonKey.CCExpirationDate, UUDate.formatDate( ccExpiration, "yyyy-MM-dd'T'HH:mm:ss", TimeZone.getDefault() ) );
        UUJson.safePut(json, UpgradeJsonKey.BillingDayOfMonth, billingDayOfMonth );
        UUJson.safePut(json, UpgradeJsonKey.PromotionEndDate, UUDate.formatDate( promoEndDate, "yyyy-MM-dd'T'HH:mm:ss", TimeZone.getDefault() ) );

        return json;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags)
    {
        // The JSON state goes first because the Parcel constructor calls fillJsonFromParcel before
        // it reads the uri string; swapping the two writes would make the reader take the wrong
        // data.
        writeJsonToParcel( dest, flags );

        // The file uri follows the json data; always written so the reader stays in step
        try
        {
            dest.writeString( exhibitAFileUri != null ? exhibitAFileUri.toString() : null );
        }
        catch ( Exception e )
        {
            UULog.debug(this.getClass(), "writeToParcel", e);
        }
    }

    // endregion

    //==================================================================================================================
    // region Public Members

    public static void deleteTempFiles( @NonNull Context context )
    {
        // Builds the same external-cache path and filename as saveExhibitAPdfData, so it removes
        // whatever file that method last wrote, and it needs no instance.
        File exhibitAFile = new File( context.getExternalCacheDir(), EXHIBIT_A_FILENAME );
        UUFile.deleteFile( exhibitAFile );
    }

    public float getBasicMonthlyFee()
    {
        return basicMonthlyFee;
    }

    public String getBillingDayOfMonth()
    {
        return billingDayOfMonth;
    }

    public boolean isCCExpired()
    {
        return false;
    }

    public long getCcExpiration()
    {
        return ccExpiration;
    }

    public byte[] getExhibitAData()
    {
        return exhibitAPdfData;
    }

    public Uri getExhibitAFileUri()
    {
        return exhibitAFileUri;
    }

    public String getLastFourCC()
    {
        return lastFourCC;
    }

    public float getProMonthlyFee()
    {
        return proMonthlyFee;
    }

    public long getPromoEndDate()
    {
        return this.promoEndDate;
    }

    public void saveExhibitAPdfData( @NonNull Context context, @NonNull String authority )
    {
        File exhibitAFile = new File( context.getExternalCacheDir(), EXHIBIT_A_FILENAME );
        // The earlier copy is deleted first so the file ends up holding only the current bytes.
        UUFile.deleteFile( exhibitAFile );
        UUFile.writeFile( exhibitAFile, this.exhibitAPdfData );
        // The authority must name a FileProvider whose configured paths cover the external cache;
        // otherwise getUriForFile throws IllegalArgumentException and the previous uri is kept.
        exhibitAFileUri = FileProvider.getUriForFile( context, authority, exhibitAFile );
    }

    public void setBasicMonthlyFee(float basicMonthlyFee)
    {
        this.basicMonthlyFee = basicMonthlyFee;
    }

    public void setBillingDayOfMonth(String billingDayOfMonth)
    {
        this.billingDayOfMonth = billingDayOfMonth;
    }

    public void setCcExpiration(long ccExpiration)
    {
        this.ccExpiration = ccExpiration;
    }

    public void setLastFourCC(String lastFourCC)
    {
        this.lastFourCC = lastFourCC;
    }

    public void setProMonthlyFee(float proMonthlyFee)
    {
        this.proMonthlyFee = proMonthlyFee;
    }

    // endregion

    //==================================================================================================================
    // region Private Members

    private float basicMonthlyFee = -1;
    /**
     * The fees start at -1, the card and billing strings start empty, and both date longs start at
     * 0. They keep these values until fillFromJson or a setter replaces them.
     */
    private float proMonthlyFee = -1;
    private String lastFourCC = "";
    private long ccExpiration = 0;
    private String billingDayOfMonth = "";
    private long promoEndDate = 0;
    /**
     * Both start as null: the bytes are set only by fillFromJson, and the uri is set by
     * saveExhibitAPdfData or read back from a parcel.
     */
    private @Nullable byte[] exhibitAPdfData;
    private @Nullable Uri exhibitAFileUri;

    // endregion

    //==================================================================================================================
    // region Constants

    private static final String EXHIBIT_A_FILENAME = "exhibit_a.pdf";

    /**
     * One set of keys is shared by fillFromJson and toJsonObject, so reading and writing refer to
     * the same entries.
     */
    private enum UpgradeJsonKey
    {
        BasicServiceMonthlyFee,
        ProServiceMonthlyFee,
        Last4CCNumbers,
        CCExpirationDate,
        BillingDayOfMonth,
        ExhibitAPDFData,
        PromotionEndDate,
        ek_exhibitAPdfUri
    }

    //endregion

    //==================================================================================================================
    // region Parcelable Implementation

    public static final Creator<EKUpgradeInfo> CREATOR = new Creator<EKUpgradeInfo>()
    {
        public EKUpgradeInfo createFromParcel( Parcel source )
        {
            return new EKUpgradeInfo( source );
        }

        public EKUpgradeInfo[] newArray(int size)
        {
            return new EKUpgradeInfo[size];
        }

    };

    /**
     * Public no-argument constructor, used to build an instance before fillFromJson or the setters
     * run.
     */
    public EKUpgradeInfo()
    {
    }

    /**
     * Mirrors writeToParcel, reading the JSON state first and then the uri string.
     */
    private EKUpgradeInfo( Parcel parcel )
    {
        fillJsonFromParcel( parcel );

        try
        {
            // If reading or parsing the uri throws, the error is only logged and exhibitAFileUri
            // keeps its null default.
            exhibitAFileUri = Uri.parse( parcel.readString() );
        }
        catch ( Exception e )
        {
            UULog.debug(this.getClass(), "ctor", e);
        }
    }

    public int describeContents()
    {
        return 0;
    }

    // endregion
}
