// Stand-in for the uu.toolbox library: Parcelable to bytes and back.
package uu.toolbox.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class UUParcel
{
    public static byte[] serializeParcel(Parcelable object)
    {
        if (object == null)
        {
            return null;
        }

        Parcel parcel = Parcel.obtain();
        try
        {
            object.writeToParcel(parcel, 0);
            return parcel.marshall();
        }
        finally
        {
            parcel.recycle();
        }
    }

    public static <T> T deserializeParcelable(Parcelable.Creator<T> creator, byte[] data)
    {
        if (creator == null || data == null)
        {
            return null;
        }

        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        }
        catch (Exception ex)
        {
            return null;
        }
        finally
        {
            parcel.recycle();
        }
    }
}
