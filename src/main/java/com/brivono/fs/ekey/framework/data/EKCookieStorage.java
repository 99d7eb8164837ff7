package com.brivono.fs.ekey.framework.data;

import android.util.JsonReader;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.framework.core.EKCookieType;
import com.brivono.fs.ekey.framework.data.models.EKCookie;

import java.util.ArrayList;

/**
 * Each method is abstract, so every implementation supplies its own cookie store.
 */
public interface EKCookieStorage {

    /**
     * Add a cookie for the server to be used in future requests.
     *
     * @param cookie  Cookie to add
     */
    void addCookie(@NonNull EKCookie cookie);

    /**
     * Wipe the EKCookie table
     */
    void deleteAllCookies();


    /**
     * Get the first cookie of specified type, if one is present.
     *
     * @param type  Type of cookie to get
     * @return first cookie of type found
     */
    EKCookie getFirstCookieOfType(@NonNull EKCookieType type);


    /**
     * List authorization cookies within a given date range.
     *
     * @param startTime unix timestamp of earliest cookie to return
     * @param endTime  unix timestamp of latest cookie to return
     * @return  array list of cookies
     */
    ArrayList<EKCookie> listAuthorizationCookies(long startTime, long endTime, int offset, int limit);

    /**
     * The declaration fixes only that the reader is non-null. Reader position and closing are left
     * to the implementation.
     */
    void replaceCookies(@NonNull JsonReader reader);


}
