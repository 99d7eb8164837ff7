/*
 * Declares the app's SQL database for the UU toolbox. The @UUSqlDatabase annotation gives the
 * database name, its schema version and the model classes it is built from. The class body is
 * empty; it only marks the type as a UUDatabaseDefinition so the annotation can be attached to it.
 */
package com.brivono.fs.ekey.framework.data;

import com.brivono.fs.ekey.framework.data.models.EKAgent;
import com.brivono.fs.ekey.framework.data.models.EKBuyer;
import com.brivono.fs.ekey.framework.data.models.EKBuyerFeedback;
import com.brivono.fs.ekey.framework.data.models.EKCbsCode;
import com.brivono.fs.ekey.framework.data.models.EKCommandLog;
import com.brivono.fs.ekey.framework.data.models.EKCookie;
import com.brivono.fs.ekey.framework.data.models.EKDeviceActivity;
import com.brivono.fs.ekey.framework.data.models.EKDeviceSnapshot;
import com.brivono.fs.ekey.framework.data.models.EKEndShowingTracking;
import com.brivono.fs.ekey.framework.data.models.EKListingAggregateCategoryRating;
import com.brivono.fs.ekey.framework.data.models.EKListingAggregateFeedback;
import com.brivono.fs.ekey.framework.data.models.EKListingCategoryRating;
import com.brivono.fs.ekey.framework.data.models.EKListingSearch;
import com.brivono.fs.ekey.framework.data.models.EKListingSearchInput;
import com.brivono.fs.ekey.framework.data.models.EKMessage;
import com.brivono.fs.ekey.framework.data.models.EKMissingListing;
import com.brivono.fs.ekey.framework.data.models.EKMissingRoster;
import com.brivono.fs.ekey.framework.data.models.EKShowing;
import com.brivono.fs.ekey.framework.data.models.EKShowingFeedback;
import com.brivono.fs.ekey.framework.data.models.EKSyncSummary;
import com.brivono.fs.ekey.framework.data.models.EKTracking;
import com.brivono.fs.ekey.framework.device.EKDeviceSessionSummary;

import supra.framework.SPMetric;
import supra.framework.db.SPApiCallSummary;
import supra.framework.db.SPListingFieldHeader;

import uu.toolbox.data.UUDatabaseDefinition;
import uu.toolbox.data.UUSqlDatabase;

/**
 * The models list mixes classes from the EK data models package with two from supra.framework.db,
 * one from supra.framework and one from the device package. Together they make up this one
 * database, named ek_database. The version number identifies this schema, so adding, removing or
 * changing a listed model goes together with raising the version.
 */
@UUSqlDatabase(
    name = "ek_database", version = 4, models = {
    EKCookie.class,
    EKTracking.class,
    EKBuyer.class,
    EKMessage.class,
    EKDeviceSnapshot.class,
    EKDeviceActivity.class,
    EKBuyerFeedback.class,
    EKListingCategoryRating.class,
    EKListingAggregateFeedback.class,
    EKListingAggregateCategoryRating.class,
    EKAgent.class,
    SPListingFieldHeader.class,
    EKShowing.class,
    EKShowingFeedback.class,
    EKCbsCode.class,
    EKListingSearch.class,
    EKListingSearchInput.class,
    EKEndShowingTracking.class,
    SPMetric.class,
    EKDeviceSessionSummary.class,
    EKCommandLog.class,
    SPApiCallSummary.class,
    EKSyncSummary.class,
    EKMissingListing.class,
    EKMissingRoster.class

})
public class EKDatabaseSchema implements UUDatabaseDefinition {}
