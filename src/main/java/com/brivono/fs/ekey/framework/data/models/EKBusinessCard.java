/*
 * Holds the eight text fields of a business card and carries them across a Parcel. The length caps
 * and allowed-character strings are public constants for other code; nothing in this class checks
 * values against them, so the setters store any string given, including null. Parceling writes the
 * fields in a fixed order that the private Parcel constructor reads back in the same order.
 */
package com.brivono.fs.ekey.framework.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import uu.toolbox.core.UUString;

@SuppressWarnings("unused")
public class EKBusinessCard implements Parcelable {
    public static final int NAME_LENGTH = 20;
    public static final int OFFICE_LENGTH = 20;
    public static final int ADDRESS_LENGTH = 40;
    public static final int CITY_LENGTH = 15;
    public static final int STATE_LENGTH = 2;
    public static final int PHONE_LENGTH = 15;
    public static final int FAX_LENGTH = 15;
    public static final int EMAIL_LENGTH = 50;

    /**
     * All sets except VALID_PHONE_CHARS are the same string: letters, digits, space and a fixed
     * group of punctuation. Characters such as quotes, ampersand, slash, caret, underscore and
     * brackets appear in none of them.
     */
    public static final String VALID_NAME_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? ";
    public static final String VALID_OFFICE_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? ";
    public static final String VALID_ADDRESS_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? ";
    public static final String VALID_CITY_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? ";
    public static final String VALID_STATE_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? ";
    /**
     * Narrower than the other sets: keeps letters, digits, space and ( ) - + # * ? . but leaves
     * out symbols such as ~ ! @ $ % = ; : and comma.
     */
    public static final String VALID_PHONE_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789()-+ #*?.x";
    public static final String VALID_EMAIL_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? ";

    /**
     * Each starts null with the default constructor, and a field can also come back null from a
     * Parcel, since Parcel.writeString accepts null and readString returns it.
     */
    private String name;
    private String company;
    private String address;
    private String city;
    private String state;
    private String phone;
    private String fax;
    private String email;

    public EKBusinessCard() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding or reordering a
     * field means changing both together.
     */
    private EKBusinessCard(Parcel in) {
        this.name = in.readString();
        this.company = in.readString();
        this.address = in.readString();
        this.city = in.readString();
        this.state = in.readString();
        this.phone = in.readString();
        this.fax = in.readString();
        this.email = in.readString();
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getCompany() {
        return company;
    }

    public String getEmail() {
        return email;
    }

    public String getFax() {
        return fax;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getState() {
        return state;
    }

    /**
     * True as soon as any one field is non-empty; a card whose fields are all null or empty
     * returns false.
     */
    public boolean isNotEmpty() {
        if (UUString.isNotEmpty(name) ||
            UUString.isNotEmpty(company) ||
            UUString.isNotEmpty(address) ||
            UUString.isNotEmpty(city) ||
            UUString.isNotEmpty(state) ||
            UUString.isNotEmpty(phone) ||
            UUString.isNotEmpty(fax) ||
            UUString.isNotEmpty(email)) {

            return true;
        }

        return false;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setState(String state) {
        this.state = state;
    }

    //region parcelable methods

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order is name, company, address, city, state, phone, fax, email. The Parcel holds no field
     * names, so the reader relies on this sequence alone.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(company);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(phone);
        dest.writeString(fax);
        dest.writeString(email);
    }

    /**
     * Required by Parcelable; createFromParcel goes through the private Parcel constructor.
     */
    public static final Creator<EKBusinessCard> CREATOR = new Creator<EKBusinessCard>() {
        @Override
        public EKBusinessCard createFromParcel(Parcel in) {
            return new EKBusinessCard(in);
        }

        @Override
        public EKBusinessCard[] newArray(int size) {
            return new EKBusinessCard[size];
        }
    };

    //endregion
}
