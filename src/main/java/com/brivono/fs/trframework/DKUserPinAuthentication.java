/*
 * Represents a PIN-based authentication that crosses Android Parcels as a JSON string built by
 * toJsonObject and read back by fillFromJson, methods this class calls but does not define. A
 * record comes from a PIN string, from a JSONObject through fromJsonObject, or from a Parcel.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * The Class DKUserPinAuthentication.
 */
public class DKUserPinAuthentication extends PinAuthenticationBase {
   /**
    * Rebuilds instances through the private Parcel constructor, which parses the single string
    * that writeToParcel wrote.
    */
   public static final Parcelable.Creator<DKUserPinAuthentication> CREATOR
         = new Parcelable.Creator<DKUserPinAuthentication>() {
      public DKUserPinAuthentication createFromParcel(Parcel in) {
         return new DKUserPinAuthentication(in);
      }

      public DKUserPinAuthentication[] newArray(int size) {
         return new DKUserPinAuthentication[size];
      }
   };

   @Nullable
   static DKUserPinAuthentication fromJsonObject(JSONObject json) {
      // Null input gives null, not an empty authentication.
      if (json != null) {
         DKUserPinAuthentication authentication = new DKUserPinAuthentication();
         authentication.fillFromJson(json);
         return authentication;
      }

      return null;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // Writes one string, so the Parcel format is whatever toJsonObject produces.
      dest.writeString(this.toJsonObject().toString());
   }

   /**
    * Instantiates a new PIN authentication.
    */
   protected DKUserPinAuthentication() {
      super();
   }

   /**
    * Instantiates a new PIN authentication.
    *
    * @param pin the PIN
    */
   public DKUserPinAuthentication(@NonNull String pin) {
      super(pin);
   }

   private DKUserPinAuthentication(Parcel in) {
      super();
      // An unparsable string leaves the object as the no-argument super constructor set it.
      JSONObject json = JsonFieldReader.parseJsonObject(in.readString());
      if (json != null) {
         fillFromJson(json);
      }
   }

   @Override
   public int describeContents() {
      return 0;
   }
}
