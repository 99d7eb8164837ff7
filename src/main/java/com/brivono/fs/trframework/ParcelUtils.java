/*
 * Converts a Parcelable to a byte array and back through a Parcel taken from the pool. On null
 * input or any Exception, it returns null and logs the failure. The Parcel is recycled on every
 * path.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

class ParcelUtils {
    @Nullable
    public static byte[] serializeParcel(@Nullable Parcelable parcelable) {
        byte[] bytes = null;
        Parcel parcel = null;
        try {
            if (parcelable != null) {
                parcel = Parcel.obtain();
                parcelable.writeToParcel(parcel, 0);
                // The bytes are taken before the finally block recycles the Parcel, so they stay
                // usable afterward.
                bytes = parcel.marshall();
            }
        } catch (Exception ex) {
            TRLog.logError(ParcelUtils.class, "serializeParcel", ex);
        } finally {
            // Runs on success and failure alike. The parcel stays null when the input was null,
            // which safeRecycle ignores.
            safeRecycle(parcel);
        }
        return bytes;
    }

    @Nullable
    public static <T extends Parcelable> T deserializeParcelable(Parcelable.Creator<T> creator, @Nullable byte[] parcelableBytes) {
        Parcel parcel = null;
        T result = null;
        try {
            if (parcelableBytes != null) {
                parcel = Parcel.obtain();
                parcel.unmarshall(parcelableBytes, 0, parcelableBytes.length);
                // Unmarshalling leaves the read position at the end of the data, so it must be
                // reset to 0 or the creator would read nothing.
                parcel.setDataPosition(0);
                result = creator.createFromParcel(parcel);
            }
        } catch (Exception ex) {
            TRLog.logError(ParcelUtils.class, "deserializeParcelable", ex);
        } finally {
            safeRecycle(parcel);
        }
        return result;
    }

    /**
     * Exceptions from recycle are logged here, so the callers' finally blocks cannot throw.
     */
    public static void safeRecycle(@Nullable Parcel parcel) {
        try {
            if (parcel != null) {
                parcel.recycle();
            }
        } catch (Exception ex) {
            TRLog.logError(ParcelUtils.class, "safeRecycle", ex);
        }
    }
}
