package com.brivono.fs.ekey.core;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKError;
import com.brivono.fs.ekey.framework.EKErrorCode;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.core.EKDeviceAction;
import com.brivono.fs.ekey.framework.core.EKDeviceType;
import com.brivono.fs.ekey.framework.data.models.EKBuyer;
import com.brivono.fs.ekey.framework.data.models.EKBuyerFeedback;
import com.brivono.fs.ekey.framework.data.models.EKDeviceSnapshotSummary;
import com.brivono.fs.ekey.framework.data.models.EKListing;
import com.brivono.fs.ekey.framework.data.models.EKListingSearch;
import com.brivono.fs.ekey.framework.data.models.EKListingSearchInput;
import com.brivono.fs.ekey.framework.data.models.EKListingSortOption;
import com.brivono.fs.ekey.framework.data.models.EKUpgradeInfo;
import com.brivono.fs.ekey.framework.data.models.derived.EKBuyerSummary;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingRatingSummary;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingSummary;
import com.brivono.fs.ekey.framework.device.EKDeviceCommChannel;
import com.brivono.fs.ekey.framework.device.EKDeviceCommChannelTransportType;
import com.brivono.fs.ekey.framework.device.EKDeviceCommChannelType;
import com.brivono.fs.ekey.framework.device.EKDeviceSessionSummary;
import com.brivono.fs.ekey.framework.device.EKFobDeviceType;
import com.brivono.fs.ekey.framework.device.EKTimeAccess;
import com.brivono.fs.ekey.notifications.EKPushAction;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import supra.framework.SPApiErrorCode;
import supra.framework.SPError;
import supra.framework.SPServiceLevel;
import supra.framework.db.SPListing;
import supra.framework.db.SPListingFieldHeader;
import supra.framework.db.SPListingHotsheetType;

import uu.toolbox.core.UUDate;
import uu.toolbox.core.UUError;
import uu.toolbox.core.UUString;
import uu.toolbox.logging.UULog;

/**
 * The {@link EKStrings} class provides a namespace for centralized data formatting logic and string
 * resource management.
 */
public final class EKStrings
{


    /**
     * Construct a US currency formatter.
     * @return  The formatter.
     */
    private static NumberFormat usCurrencyFormat()
    {
        // A new formatter is built on each call because NumberFormat is mutable and not
        // thread-safe. The callers also change its fraction digits, which would leak into other
        // callers if one instance were shared.
        return NumberFormat.getCurrencyInstance(Locale.US);
    }


    /**
     * Convert the given beds/baths to formatted text.
     * @param bedrooms      The beds value.
     * @param bathrooms     The baths value.
     * @return              The formatted text.
     */
    @NonNull
    private static String bedsAndBathsText(final int bedrooms, final float bathrooms)
    {
        // Bedrooms use the int overload of formatCount and bathrooms use the float overload, so
        // only the baths text carries a decimal part.
        final String bedsFormatted = formatCount(bedrooms, R.string.beds_format_plural, R.string.beds_format_singular);
        final String bathsFormatted = formatCount(bathrooms, R.string.baths_format_plural, R.string.baths_format_singular);
        return String.format(Locale.getDefault(), "%s | %s", bedsFormatted, bathsFormatted);
    }


    /**
     * Build a complete city,state zip string for a given city, state, and zip.
     * @param city      The city.
     * @param state     The state.
     * @param zip       The zip.
     * @return          The city,state zip string.
     */
    @NonNull
    private static String cityStateZipText(@Nullable final String city, @Nullable final String state, @Nullable final String zip)
    {
        final StringBuilder text = new StringBuilder();

        // Empty parts are skipped, and separators are added only after earlier text. For example,
        // ("Springfield", "IL", "62701") gives "Springfield, IL 62701". A missing state gives
        // "Springfield 62701", and only a zip gives "62701".
        if (UUString.isNotEmpty(city))
        {
            text.append(city);
        }
        if (UUString.isNotEmpty(state))
        {
            if (text.length() > 0)
            {
                text.append(", ");
            }
            text.append(state);
        }
        if (UUString.isNotEmpty(zip))
        {
            if (text.length() > 0)
            {
                text.append(" ");
            }
            text.append(zip);
        }

        return text.toString();
    }


    /**
     * Build a last, first string for the given first/last name.
     * @param firstName     The first name, may be nil.
     * @param lastName      The last name, may be nil.
     * @return              The last, first string.
     */
    @NonNull
    private static String joinLastFirst(@Nullable final String firstName, @Nullable final String lastName)
    {
        final String first = (firstName != null) ? firstName : "";
        String last = (lastName != null) ? lastName : "";
        // The comma is added only when both names are present. ("Ann", "Lee") gives "Lee, Ann",
        // and a single name is returned alone.
        if (UUString.isEmpty(last) == false && UUString.isEmpty(first) == false)
        {
            last = last + ", ";
        }
        return last + first;
    }


    /**
     * Build a last, first string for the given first/last name.
     * @param firstName     The first name, may be nil.
     * @param lastName      The last name, may be nil.
     * @param email         The email, may be nil.
     * @return              The last, first string. If the first and last were empty, returns the email.
     */
    @NonNull
    private static String lastFirstOrEmail(@Nullable final String firstName, @Nullable final String lastName, @Nullable final String email)
    {
        // The email is used only when both names are empty. A single name is enough to use the
        // name form.
        if (UUString.isEmpty(firstName) && UUString.isEmpty(lastName))
        {
            return (email != null) ? email : "";
        }
        else
        {
            return joinLastFirst(firstName, lastName);
        }
    }


    /**
     * Join two lines with a newline, skipping empty lines.
     * @param firstLine     The first line, may be nil.
     * @param secondLine    The second line, may be nil.
     * @return              The joined text.
     */
    @NonNull
    private static String joinLinesNonEmpty(@Nullable final String firstLine, @Nullable final String secondLine)
    {
        final StringBuilder text = new StringBuilder();

        // A null or empty line is skipped, so the newline appears only between two non-empty
        // lines.
        if (UUString.isNotEmpty(firstLine))
        {
            text.append(firstLine);
        }
        if (UUString.isNotEmpty(secondLine))
        {
            if (text.length() > 0)
            {
                text.append(newline);
            }
            text.append(secondLine);
        }

        return text.toString();
    }


    /**
     * Get the ordinal suffix for a day of month.
     * @param dayOfMonth    The day of month.
     * @return              The suffix, e.g. "st" or "th".
     */
    @NonNull
    private static String ordinalSuffix(final int dayOfMonth)
    {
        // Days 11, 12 and 13 fall to the default and get "th", as do all days not listed. The
        // switch does not check the range, so 0 or 40 also get "th".
        switch (dayOfMonth)
        {
            case 1:
            case 21:
            case 31:
                return "st";

            case 2:
            case 22:
                return "nd";

            case 3:
            case 23:
                return "rd";

            default:
                return "th";
        }
    }


    /**
     * Get the selected icon for a rating value.
     * @param rating    The rating value.
     * @return          The drawable resource id.
     */
    private static int ratingIconSelected(final float rating)
    {
        // The cast truncates toward zero, so 4.9 selects the "like" icon. 3, 0 and any value
        // outside 1 to 5 other than 4 and 5 get the undecided icon.
        switch ((int)rating)
        {
            case 1      : return R.drawable.emoji_small_dislike_selected;
            case 2      : return R.drawable.emoji_small_meh_selected;
            case 4      : return R.drawable.emoji_small_like_selected;
            case 5      : return R.drawable.emoji_small_love_selected;
            default     : return R.drawable.emoji_small_undecided_selected;
        }
    }


    /**
     * Get the not selected icon for a rating value.
     * @param rating    The rating value.
     * @return          The drawable resource id.
     */
    private static int ratingIconUnselected(final float rating)
    {
        // The same truncation and fallback as the selected variant. Keep both switches in step so
        // that selected and unselected icons match.
        switch ((int)rating)
        {
            case 1      : return R.drawable.emoji_small_dislike_not_selected;
            case 2      : return R.drawable.emoji_small_meh_not_selected;
            case 4      : return R.drawable.emoji_small_like_not_selected;
            case 5      : return R.drawable.emoji_small_love_not_selected;
            default     : return R.drawable.emoji_small_undecided_not_selected;
        }
    }


    /**
     * Build the success details text for the action of a session summary.
     * @param sessionSummary    The session summary.
     * @return                  The details text, empty if there is no known action.
     */
    private static String operationSuccessDetails(@NonNull final EKDeviceSessionSummary sessionSummary)
    {
        // The action is read from the summary field and may be null. The switch has no default
        // case, so unlisted actions fall through to the empty string.
        final EKDeviceAction action = sessionSummary.action;
        if (action != null)
        {
            switch (action)
            {
                case ObtainKey          : return context.getString(R.string.obtain_key_success_message);
                case ReleaseShackle     : return context.getString(R.string.release_shackle_success_message);
                case AddToInventory     : return context.getString(R.string.add_to_inventory_success_message, String.valueOf(sessionSummary.getDeviceSerialNumber()));
                case ProgramKeybox      : return context.getString(R.string.program_keybox_success_message, String.valueOf(sessionSummary.getDeviceSerialNumber()));
                // The first argument is the number of activity records read. The second is the
                // device serial number. The resource format must expect them in that order.
                case ReadActivity       : return context.getString(R.string.read_activity_success_message, String.valueOf(sessionSummary.activity.size()), String.valueOf(sessionSummary.getDeviceSerialNumber()));
            }
        }

        return "";
    }





    // ------------------------------------------------------------------------
    // Public Static Methods
    // ------------------------------------------------------------------------

    /**
     * Perform initialization of strings with needed environment parameters.
     * @param appContext    The global app context.
     */
    public static synchronized void init(final Context appContext)
    {
        // Every method that reads context or resources depends on this having run first. Before
        // init, those calls throw a NullPointerException.
        context = appContext;
        resources = appContext.getResources();
    }


    /**
     * Get the fields to skip when parsing user defined listing fields from a complete listing field objects array.
     * @return  The fields to skip.
     */
    @NonNull
    public static ArrayList<String> fieldHeadersToSkip()
    {
        // A new list is built on every call, so callers may change it without affecting others.
        final ArrayList<String> fieldNames = new ArrayList<>();
        fieldNames.add(SPListing.JsonKeys.ListID.name());
        fieldNames.add(SPListing.JsonKeys.Status.name());
        fieldNames.add(SPListing.JsonKeys.LPrice.name());
        fieldNames.add(SPListing.JsonKeys.Bdrs.name());
        fieldNames.add(SPListing.JsonKeys.Bths.name());
        fieldNames.add(SPListing.JsonKeys.Addr.name());
        fieldNames.add(SPListing.JsonKeys.City.name());
        fieldNames.add(SPListing.JsonKeys.State.name());
        fieldNames.add(SPListing.JsonKeys.Zip.name());
        fieldNames.add(SPListing.JsonKeys.PicURL.name());
        fieldNames.add(SPListing.JsonKeys.LstOfc.name());
        return fieldNames;
    }


    /**
     * Format an access time summary string.
     * @param accessTime        The access time.
     * @return                  The text summary.
     */
    @NonNull
    public static String formatAccessTimeSummary(@NonNull final EKTimeAccess accessTime)
    {
        // A disabled access time shows the no-access text instead of any hours.
        if (accessTime.isEnabled())
        {
            final Date startTime = UUDate.fromHourAndMinute(accessTime.getStartHour(), accessTime.getStartMinute(), TimeZone.getDefault());
            final Date endTime = UUDate.fromHourAndMinute(accessTime.getEndHour(), accessTime.getEndMinute(), TimeZone.getDefault());
            // The pattern follows the device's 24-hour setting. For example, the same range may
            // read "9:00 AM - 5:00 PM" or "09:00 - 17:00".
            final String timeFormatString = DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
            final String startTimeText = UUDate.formatDate(startTime, timeFormatString, TimeZone.getDefault());
            final String endTimeText = UUDate.formatDate(endTime, timeFormatString, TimeZone.getDefault());
            return String.format("%s - %s", startTimeText, endTimeText);
        }
        else
        {
            return resources.getString(R.string.no_access);
        }
    }


    /**
     * Create the message string for a count of activity events.
     * @param count     The count to format.
     * @return          The formatted count of activity events.
     */
    @NonNull
    public static String formatActivityReadCount(final int count)
    {
        return formatCount(count, R.string.keybox_activity_subtitle_plural, R.string.keybox_activity_subtitle_singular);
    }


    /**
     * Format an activity date string.
     * @param timestamp     The unix UTC timestamp for the date.
     * @return              The formatted string.
     */
    @NonNull
    public static String formatActivityReadDate(final long timestamp)
    {
        return UUDate.formatDate(timestamp, "MM/dd/yyyy h:mm a", TimeZone.getDefault());
    }


    /**
     * Format an activity date string for display as a title string.
     * @param timestamp     The unix UTC timestamp for the date.
     * @return              The formatted string.
     */
    @NonNull
    public static String formatActivityReadDateTitle(final long timestamp)
    {
        return formatMessageTimestamp(timestamp);
    }


    /**
     * Format the address + city/state/zip of a listing summary for feeding to the Google Maps GeoCoder.
     * @param listingSummary    The listing summary.
     * @return                  The formatted address.
     */
    @NonNull
    public static String formatAddressForGeocoding(@NonNull final EKListingSummary listingSummary)
    {
        final String addressFormatted = listingSummary.getAddress();
        final String cityStateZip = formatCityStateZip(listingSummary);
        // The address and the city, state and zip line are joined with a single space to form one
        // geocoder query.
        return UUString.componentsJoinedByString(new String[] {addressFormatted, cityStateZip}, " ");
    }


    /**
     * Format an authorization error message.
     * @param error     The error.
     * @return          The error message.
     */
    @NonNull
    public static String formatAuthorizationError(@NonNull final UUError error)
    {
        // The invalidated-key case always produces three lines: title, message and hex code. Every
        // other error uses the general formatter.
        if (SPError.isAuthorizationInvalidatedError(error))
        {
            return resources.getString(R.string.error_title_key_invalidated) + newline + resources.getString(R.string.error_message_invalid_authorization) + newline + resources.getString(R.string.error_code_format, formatErrorCode(error.getCode()));
        }
        else
        {
            return formatError(error);
        }
    }


    /**
     * Format the bathrooms value of a listing.
     * @param listing   The listing.
     * @return          The bathrooms value as a plain string.
     */
    @NonNull
    public static String formatBaths(@NonNull final EKListing listing)
    {
        return formatCount(listing.getBathrooms(), R.string.baths_format_plural, R.string.baths_format_singular);
    }


    /**
     * Format the bedrooms value of a listing.
     * @param listing   The listing.
     * @return          The bedrooms value as a plain string.
     */
    @NonNull
    public static String formatBeds(@NonNull final EKListing listing)
    {
        return formatCount(listing.getBedrooms(), R.string.beds_format_plural, R.string.beds_format_singular);
    }


    /**
     * Format the beds and baths string.
     * @param listing   The listing.
     * @return          The formatted text.
     */
    @NonNull
    public static String formatBedsAndBaths(@NonNull final EKListing listing)
    {
        return bedsAndBathsText(listing.getBedrooms(), listing.getBathrooms());
    }


    /**
     * Format the beds and baths string.
     * @param listingSummary   The listing.
     * @return          The formatted text.
     */
    @NonNull
    public static String formatBedsAndBaths(@NonNull final EKListingSummary listingSummary)
    {
        return bedsAndBathsText(listingSummary.getBedrooms(), listingSummary.getBathrooms());
    }


    /**
     * Format the detail title for a buyer feedback entry.
     * @param buyerFeedback     The buyer feedback entry.
     * @return                  The formatted title.
     */
    @NonNull
    public static String formatBuyerFeedbackDetailTitle(@NonNull final EKBuyerFeedback buyerFeedback)
    {
        return resources.getString(R.string.buyer_feedback_detail_title_format, formatFullName(buyerFeedback.getBuyer()));
    }


    /**
     * Format a city, state zip string for a listing.
     * @param listing   The listing.
     * @return          The encoded city, state zip string.
     */
    @NonNull
    public static String formatCityStateZip(@NonNull final EKListing listing)
    {
        return cityStateZipText(listing.getCity(), listing.getState(), listing.getZip());
    }


    /**
     * Format a city, state zip string for a listing summary.
     * @param listingSummary    The listing summary.
     * @return                  The encoded city, state zip string.
     */
    @NonNull
    public static String formatCityStateZip(@NonNull final EKListingSummary listingSummary)
    {
        return cityStateZipText(listingSummary.getCity(), listingSummary.getState(), listingSummary.getZip());
    }


    /**
     * Format the comm channel description for a device session summary.
     * @param sessionSummary    The session summary.
     */
    @NonNull
    public static String formatCommChannel(@NonNull final EKDeviceSessionSummary sessionSummary)
    {
        final EKDeviceCommChannelType channelType = sessionSummary.getCommChannelType();
        final EKDeviceCommChannelTransportType channelTransportType = sessionSummary.getCommChannelTransportType();
        // Enum names are used as they are, not localized, so the text is the same in every locale.
        return String.format(Locale.US, "%s %s", channelType.name(), channelTransportType.name());
    }


    /**
     * Format the plural string for a count value.
     * @param count             The count value.
     * @param pluralStringId    The plural string id.
     * @param singularStringId  The singular string id.
     * @return                  The formatted string.
     */
    @NonNull
    public static String formatCount(final float count, final int pluralStringId, final int singularStringId)
    {
        // Only an exact value of 1.0f selects the singular resource. String.valueOf on a float
        // always keeps a decimal part, so 2 is passed to the format as "2.0" and 1.5 as "1.5".
        if (count == 1.0f)
        {
            return resources.getString(singularStringId, String.valueOf(count));
        }
        else
        {
            return resources.getString(pluralStringId, String.valueOf(count));
        }
    }


    /**
     * Format the plural string for an integer count value.
     * @param count             The count value.
     * @param pluralStringId    The plural string id.
     * @param singularStringId  The singular string id.
     * @return                  The formatted string.
     */
    @NonNull
    public static String formatCount(final int count, final int pluralStringId, final int singularStringId)
    {
        // Only exactly 1 is singular. Zero and negative counts use the plural resource.
        if (count == 1)
        {
            return resources.getString(singularStringId, String.valueOf(count));
        }
        else
        {
            return resources.getString(pluralStringId, String.valueOf(count));
        }
    }


    /**
     * Format a currency string.
     * @param amount    The amount.
     * @return          The formatted string.
     */
    @NonNull
    public static String formatCurrency(final int amount)
    {
        final NumberFormat nf = usCurrencyFormat();
        // With no fraction digits, 1234567 becomes "$1,234,567". Amounts are always formatted as
        // US dollars, whatever the device locale.
        nf.setMaximumFractionDigits(0);
        return nf.format(amount);
    }


    /**
     * Format a currency string, optionally abbreviated to thousands or millions.
     * @param amount        The amount.
     * @param abbreviate    If the amount should be abbreviated.
     * @return              The formatted string.
     */
    @NonNull
    public static String formatCurrency(final int amount, final boolean abbreviate)
    {
        // Amounts of one million or more are scaled to millions. Everything else is scaled to
        // thousands, including amounts under 1000.
        if (abbreviate)
        {
            if (amount >= 1000000)
            {
                return formatCurrency(amount, 1000000, "M");
            }
            else
            {
                return formatCurrency(amount, 1000, "K");
            }
        }
        else
        {
            return formatCurrency(amount);
        }
    }


    /**
     * Format a currency string for an amount divided by a divisor, followed by a suffix.
     * @param amount    The amount.
     * @param divisor   The divisor.
     * @param suffix    The suffix.
     * @return          The formatted string.
     */
    @NonNull
    public static String formatCurrency(final int amount, final int divisor, @NonNull final String suffix)
    {
        final NumberFormat nf = usCurrencyFormat();
        nf.setMaximumFractionDigits(0);
        // The division happens in double, and the formatter rounds to whole units using half-even
        // rounding. For example, 350000 with divisor 1000 gives "$350K". 1250000 gives 1.25, which
        // is shown as "$1M". 1500000 gives 1.5, which is shown as "$2M".
        return String.format(Locale.US, "%s%s", nf.format((double)amount / divisor), suffix);
    }


    /**
     * Format the error message for a data at the door load failure.
     * @param error     The error that occurred.
     * @return          The locally visible error message.
     */
    @NonNull
    public static String formatDataAtTheDoorLoadError(@NonNull final UUError error)
    {
        return resources.getString(R.string.data_at_the_door_load_failed) + newline + resources.getString(R.string.error_code_format, formatErrorCode(error.getCode()));
    }


    /**
     * Format a date only string.
     * @param utcTimestamp  The utc timestamp.
     * @return              The formatted string.
     */
    @NonNull
    public static String formatDateOnly(final long utcTimestamp)
    {
        return UUDate.formatDate(utcTimestamp, "MM/dd/yyyy", TimeZone.getDefault());
    }


    /**
     * Format a relative date.
     * @param utcTimestamp      The utc timestamp.
     * @return                  The formatted string.
     */
    @NonNull
    public static String formatDateRelative(final long utcTimestamp)
    {
        return UUDate.formatDate(utcTimestamp, "MM/dd/yyyy", TimeZone.getDefault());
    }


    /**
     * Format a day of month string.
     * @param day   The day of month as string.
     * @return      The formatted string.
     */
    @NonNull
    public static String formatDayOfMonth(final String day)
    {
        if (day == null)
        {
            // no date
            return "";
        }

        try
        {
            // The day is parsed only to choose the suffix. The returned text keeps the day string
            // exactly as passed in.
            final int dayOfMonth = Integer.parseInt(day);
            return day + ordinalSuffix(dayOfMonth);
        }
        catch (Exception e)
        {
            // Text that is not a number gives an empty string instead of an exception.
            UULog.debug(EKStrings.class, "formatDayOfMonth", e);
            return "";
        }
    }


    /**
     * Format a name for the given device action.
     * @param deviceActionRefVal    The device action ref val.
     * @return                      The action name.
     */
    @NonNull
    public static String formatDeviceAction(final int deviceActionRefVal)
    {
        // every device action is shown as obtain key
        return resources.getString(R.string.keybox_action_title_obtain_key);
    }


    /**
     * Format a timestamp for use within a diagnostic report.
     * @param utcTimestamp      The utc timestamp.
     * @return                  The formatted string.
     */
    @NonNull
    public static String formatDiagnosticReportTimestamp(final long utcTimestamp)
    {
        return UUDate.formatDate(utcTimestamp, "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault());
    }


    /**
     * Format a timestamp in UTC for use within a diagnostic report.
     * @param utcTimestamp      The utc timestamp.
     * @return                  The formatted string.
     */
    @NonNull
    public static String formatDiagnosticReportTimestampUtc(final long utcTimestamp)
    {
        return UUDate.formatDate(utcTimestamp, "yyyy-MM-dd HH:mm:ss", UUDate.utcTimeZone());
    }


    /**
     * Format the display name for a listing search.
     * This method should be used for any display of the user defined title for a listing search.
     * For buyer presented searches, it shows the name of the buyer.
     * For agent searches, it shows the search title.
     * @param listingSearch     The listing search.
     * @return                  The formatted name.
     */
    @NonNull
    public static String formatDisplayName(@NonNull final EKListingSearch listingSearch)
    {
        // A buyer attached to the search always takes priority over the stored name.
        if (listingSearch.getBuyer() != null)
        {
            return formatFullName(listingSearch.getBuyer());
        }
        else
        {
            return listingSearch.getLegacyName();
        }
    }


    /**
     * Format a currency string for the given number of dollars.
     * @param dollars   The dollar amount.
     * @return          The formatted string.
     */
    @NonNull
    public static String formatDollarsCurrency(final double dollars)
    {
        final NumberFormat nf = usCurrencyFormat();
        // A US currency instance also has a minimum of two fraction digits. So 5 becomes "$5.00"
        // and 9.999 rounds to "$10.00".
        nf.setMaximumFractionDigits(2);
        return nf.format(dollars);
    }


    /**
     * Format a duration in milliseconds.
     * @param durationMilliseconds  The duration to format.
     */
    public static String formatDuration(final long durationMilliseconds)
    {
        // milliseconds to seconds
        final double seconds = durationMilliseconds / 1000.0;

        // seconds to minutes
        final long duration_minutes = (long)(seconds / 60.0);

        // remaining seconds
        final double duration_seconds = seconds % 60.0;

        final StringBuilder builder = new StringBuilder();
        if (duration_minutes > 0)
        {
            builder.append(duration_minutes);
            builder.append("m ");
        }
        builder.append(String.format(Locale.US, "%.3f", duration_seconds));
        builder.append("s");

        return builder.toString();
    }


    /**
     * Format a listing search input's enum choices text.
     * @param listingSearchInput    The listing search input.
     * @return                      The formatted enum choices text.
     */
    @NonNull
    public static String formatEnumChoices(@NonNull final EKListingSearchInput listingSearchInput)
    {
        final ArrayList<String> choices = listingSearchInput.getSelectedEnumChoices();
        // An empty selection shows the none-selected text instead of an empty string.
        if (choices.size() == 0)
        {
            return resources.getString(R.string.enum_search_none_selected);
        }

        return UUString.componentsJoinedByString(choices.toArray(new String[] {}), ", ");
    }


    /**
     * Format the display message for an error.
     * @param error     The error.
     * @return          The display message.
     */
    @NonNull
    public static String formatError(@NonNull final UUError error)
    {
        final int errorCode = error.getCode();

        // default message and title
        final int messageStringId = messageForError(errorCode);
        final int titleStringId = titleForError(errorCode);
        final StringBuilder messageText = new StringBuilder();
        // Resource ids are positive, so the > 0 test separates a real id from the -1 returned by
        // messageForError. Lines are joined in the order title, message, code. Each line is
        // preceded by a newline only if text already exists, so the result never starts with a
        // newline.
        if (titleStringId > 0)
        {
            messageText.append(context.getString(titleStringId));
        }
        if (messageStringId > 0)
        {
            if (messageText.length() > 0)
            {
                messageText.append(newline);
            }

            messageText.append(context.getString(messageStringId));
        }
        else
        {
            // special message for lockout errors
            if (SPError.isKeyLockedError(error))
            {
                if (messageText.length() > 0)
                {
                    messageText.append(newline);
                }

                // The minutes come from the framework at the time of the call, so the same error
                // formatted later shows a smaller number.
                messageText.append(context.getString(R.string.error_description_key_locked, String.valueOf(EKFramework.sharedInstance().minutesLeftInLockout())));
            }
        }


        // error line
        final String hexCode = formatErrorCode(errorCode);
        // The hex code line is always last and always present, even when both title and message
        // are missing.
        final String codeText = context.getString(R.string.error_code_format, hexCode);
        if (messageText.length() > 0)
        {
            messageText.append(newline);
        }
        messageText.append(codeText);
        return messageText.toString();
    }


    /**
     * Format an error code.
     * @param error     The error code to format.
     * @return          The formatted string.
     */
    @NonNull
    public static String formatErrorCode(final int error)
    {
        // The code is shown in uppercase hex with no prefix and no padding. For example, 40961
        // becomes "A001" and 36902 becomes "9026". A negative int is shown as its 32-bit two's
        // complement, so -1 becomes "FFFFFFFF".
        return String.format(Locale.US, "%X", error);
    }


    /**
     * Get the string for the given fob type.
     * @param fobType   The fob type.
     * @return          The formatted string.
     */
    @NonNull
    public static String formatFobType(@Nullable final EKFobDeviceType fobType)
    {
        if (fobType != null)
        {
            switch (fobType)
            {
                case RovingFob      : return context.getString(R.string.fob_type_fob1);
                case SupraFob2      : return context.getString(R.string.fob_type_fob2);
                case SupraFob3      : return context.getString(R.string.fob_type_fob3);
                case SupraFob4      : return context.getString(R.string.fob_type_fob4);
            }
        }

        // unknown fob type
        return context.getString(R.string.fob_type_unknown);
    }


    /**
     * Format the full name of a buyer.
     * @param buyer     The buyer to format.
     * @return          The formatted string.
     */
    @NonNull
    public static String formatFullName(@NonNull final EKBuyer buyer)
    {
        final StringBuilder name = new StringBuilder();
        // A space follows the first name only when a last name follows it.
        if (UUString.isNotEmpty(buyer.getFirstName()))
        {
            name.append(buyer.getFirstName());

            // add separator if there is more to come
            if (UUString.isNotEmpty(buyer.getLastName()))
            {
                name.append(" ");
            }
        }
        if (UUString.isNotEmpty(buyer.getLastName()))
        {
            name.append(buyer.getLastName());
        }
        return name.toString();
    }


    /**
     * Format the error message for an error generating an authcode.
     * @param error         The error.
     * @param isLocalEKMA   If true, the local message is used, otherwise the email variant.
     * @return              The resource id for the authcode error message.
     */
    @NonNull
    public static int formatGetAuthorizationError(@NonNull final UUError error, final boolean isLocalEKMA)
    {
        // This returns a string resource id, not text. Codes not listed map to the generic
        // process-failed message. Only the no-data and invalid-PIN cases depend on isLocalEKMA.
        final int errorCode = error.getCode();
        if (errorCode == SPApiErrorCode.KeyAuthCodeNoData.getRawErrorCode())
        {
            if (isLocalEKMA)
            {
                return R.string.error_generate_authcode_nodata;
            }
            else
            {
                return R.string.error_generate_authcode_nodata_email;
            }
        }
        else if (errorCode == SPApiErrorCode.KeyAuthCodeMultipleRecords.getRawErrorCode())
        {
            return R.string.error_generate_authcode_multiplerecords;
        }
        else if (errorCode == SPApiErrorCode.KeyAuthCodeLockOut.getRawErrorCode())
        {
            return R.string.error_generate_authcode_lockout;
        }
        else if (errorCode == SPApiErrorCode.KeyAuthCodeInvalidPin.getRawErrorCode())
        {
            if (isLocalEKMA)
            {
                return R.string.error_generate_authcode_invalidpin;
            }
            else
            {
                return R.string.error_generate_authcode_invalidpin_email;
            }
        }
        else if (errorCode == SPApiErrorCode.KeyAuthCodeInCollections.getRawErrorCode())
        {
            return R.string.error_generate_authcode_incollections;
        }
        else if (errorCode == SPApiErrorCode.KeyAuthCodeKeyHolderInActive.getRawErrorCode())
        {
            return R.string.error_generate_authcode_keyholder_inactive;
        }
        else if (errorCode == SPApiErrorCode.KeyAuthCodeGenerationLimitReached.getRawErrorCode())
        {
            return R.string.error_generate_authcode_limit_reached;
        }
        else
        {
            return R.string.error_generate_authcode_process_failed;
        }
    }


    /**
     * Get the google maps url to show a location.
     * @param listing   The listing.
     * @return          The URL.
     */
    @NonNull
    public static String formatGoogleMapsUrl(@NonNull final EKListing listing)
    {
        String locationUrl;

        // coordinates
        locationUrl = String.format(Locale.ENGLISH,"geo:%f,%f", listing.getLatitude(), listing.getLongitude());
        // A location of exactly (0, 0) is treated as having no coordinates, so the address query
        // is used instead. If either value is nonzero, the coordinate URI is returned.
        if ((listing.getLatitude() != 0) || (listing.getLongitude() != 0))
        {
            // we have coordinates
            return locationUrl;
        }
        else
        {
            // city and state search
            try
            {
                final String place = String.format(Locale.ENGLISH,"%s %s", listing.getAddress(), formatCityStateZip(listing));
                // URLEncoder uses form encoding, so spaces in the place text become '+' in the
                // query.
                final String encodedPlace = URLEncoder.encode(place, "UTF-8");
                locationUrl = String.format(Locale.ENGLISH, "geo:0,0?q=%s", encodedPlace );
                return locationUrl;
            }
            catch (UnsupportedEncodingException e)
            {
                UULog.debug(EKStrings.class, "formatGoogleMapsUrl", "caught exception encoding url");
                // If encoding fails, the coordinate URI built above is returned, which here holds
                // zeros for both values.
                return locationUrl;
            }
        }
    }


    /**
     * Format a hotsheet date.
     * @param timestamp     The unix timestamp.
     * @return              The formatted string.
     */
    @NonNull
    public static String formatHotsheetDate(final long timestamp)
    {
        return UUDate.formatDate(timestamp, "MM/dd/yyyy", TimeZone.getDefault());
    }


    /**
     * Get the hotsheet header title resource id for the given hotsheet type.
     * @param hotsheetType      The hotsheet type.
     * @return                  The resource id.
     */
    public static int formatHotsheetHeaderTitle(@Nullable final SPListingHotsheetType hotsheetType)
    {
        // -1 is returned when there is no title, and callers must check for it before using it as
        // a resource id.
        if (hotsheetType == null)
        {
            return -1;
        }

        switch (hotsheetType)
        {
            case NewListing     : return R.string.hotsheet_header_title_new;
            case PriceChange    : return R.string.hotsheet_header_title_price_change;
            case StatusChange   : return R.string.hotsheet_header_title_status_change;
            default             : return -1;
        }
    }


    /**
     * Format a hotsheet type.
     * @param hotsheetType      The hotsheet type.
     * @return                  The formatted string.
     */
    @NonNull
    public static String formatHotsheetType(@Nullable final SPListingHotsheetType hotsheetType)
    {
        if (hotsheetType == null)
        {
            return "";
        }

        switch (hotsheetType)
        {
            case NewListing     : return resources.getString(R.string.hotsheet_type_new);
            case PriceChange    : return resources.getString(R.string.hotsheet_type_price_change);
            case StatusChange   : return resources.getString(R.string.hotsheet_type_status_change);
            default             : return "";
        }
    }


    /**
     * Format the key serial file name.
     * @return  The file name.
     */
    @NonNull
    public static String formatKeySerialFileName()
    {
        final String keySerial = EKFramework.sharedInstance().getKeySerialNumber();
        // Underscores keep the timestamp free of characters that are not allowed in file names.
        // The time comes from the clock at the moment of the call.
        final String timestamp = UUDate.formatDate(System.currentTimeMillis(), "yyyy_MM_dd_HH_mm_ss", TimeZone.getDefault());
        return String.format(Locale.US, "%s.%s.json", keySerial, timestamp);
    }


    /**
     * Format the keybox type and serial number label.
     * @param sessionSummary    The session summary to get information from.
     * @return                  The formatted label.
     */
    @NonNull
    public static String formatKeyboxSummaryInfoLabel(@NonNull final EKDeviceSessionSummary sessionSummary)
    {
        return String.format(Locale.US, "%s %d", formatKeyboxType(sessionSummary.getKeyboxType()), sessionSummary.getDeviceSerialNumber());
    }


    /**
     * Format the name of a keybox type.
     * @param keyboxType    The keybox type.
     * @return              The formatted string.
     */
    @NonNull
    public static String formatKeyboxType(@Nullable final EKDeviceType keyboxType)
    {
        if (keyboxType != null)
        {
            switch (keyboxType)
            {
                case iBox           : return context.getString(R.string.keybox_type_ibox);
                case iBoxBT         : return context.getString(R.string.keybox_type_ibox_bt);
                case iBoxBTLE       : return context.getString(R.string.keybox_type_ibox_btle);
            }
        }

        // unknown keybox type
        return context.getString(R.string.keybox_type_unknown);
    }

    /**
     * Format the name of a buyer as lastName, firstName. If the first and last names are
     * empty, show the email.
     * This corresponds to the companion method formatFullName.
     * @param buyer    The buyer to format.
     * @return         The name or email of buyer.
     */
    @NonNull
    public static String formatLastFirst(@NonNull final EKBuyer buyer)
    {
        return lastFirstOrEmail(buyer.getFirstName(), buyer.getLastName(), buyer.getEmail());
    }


    /**
     * Format the name of a buyer summary as lastName, firstName.
     * @param buyerSummary  The buyer summary to format.
     * @return              The name of the buyer.
     */
    @NonNull
    public static String formatLastFirst(@NonNull final EKBuyerSummary buyerSummary)
    {
        return joinLastFirst(buyerSummary.getFirstName(), buyerSummary.getLastName());
    }


    /**
     * Format the name for a listing field header.
     * @param listingFieldHeader        The listing field header.
     * @return                          The formatted name.
     */
    @NonNull
    public static String formatListingFieldHeaderName(@NonNull final SPListingFieldHeader listingFieldHeader)
    {
        return listingFieldHeader.getFieldName();
    }


    /**
     * Format the value of a listing field.
     * @param listingFieldHeader        The listing field header to look up the type of the field.
     * @param value                     The value for the field.
     * @return                          The formatted value.
     */
    @NonNull
    public static String formatListingFieldValue(@NonNull final SPListingFieldHeader listingFieldHeader, @Nullable final Object value)
    {
        if (value == null)
        {
            return "";
        }

        // The phone check runs before the type dispatch so that a Phone1 string is reformatted
        // instead of being returned as is. The field name comparison ignores case.
        if (SPListing.JsonKeys.Phone1.name().equalsIgnoreCase(listingFieldHeader.getFieldName()) && (value instanceof String))
        {
            final String phoneNumber = (String)value;
            return formatPhoneNumber(phoneNumber);
        }

        // get the value for the field
        if (value instanceof Boolean)
        {
           final boolean boolVal = (Boolean)value;
           // Booleans are shown as the localized yes or no text. Any type other than String falls
           // back to toString.
           return context.getResources().getString(boolVal ? R.string.yes : R.string.no);
        }
        else if (value instanceof String)
        {
            return (String)value;
        }
        else
        {
            return value.toString();
        }
    }


    /**
     * Encode the properties of a listing search as text representation.
     * @param listingSearch     The listing search.
     * @return                  The encoded text.
     */
    @NonNull
    public static String formatListingSearchSummary(@NonNull final EKListingSearch listingSearch)
    {
        final ArrayList<Object> parts = new ArrayList<>();

        // search text
        if (UUString.isNotEmpty(listingSearch.getSearchText()))
        {
            parts.add(listingSearch.getSearchText());
        }

        // map bounds
        if (listingSearch.useMapBounds())
        {
            parts.add(context.getString(R.string.use_map_bounds));
        }

        // search options
        for (final EKListingSearchInput searchInput : listingSearch.getSearchInputs())
        {
            // Inputs whose buildWhereArgs returns null add nothing to the summary.
            if (searchInput.buildWhereArgs() == null)
            {
                continue;
            }
            // The list price input is shown with abbreviated currency bounds rather than the plain
            // integer range used for other numeric fields.
            if (searchInput.getFieldName().equalsIgnoreCase(SPListing.JsonKeys.LPrice.name()))
            {
                parts.add(formatMinMaxPrice(searchInput.getMinIntInput(), searchInput.getMaxIntInput()));
            }
            else
            {
                final StringBuilder condition = new StringBuilder();
                condition.append(searchInput.getFieldName());
                condition.append(" ");

                // append value info
                switch (searchInput.getFieldType())
                {
                    case Decimal:
                    case Integer:
                    {
                        condition.append(formatMinMaxInteger(searchInput.getMinIntInput(), searchInput.getMaxIntInput()));
                        break;
                    }
                    case String:
                    {
                        condition.append("\"");
                        condition.append(searchInput.getStringInput());
                        condition.append("\"");
                        break;
                    }
                    case Bool:
                    {
                        // A null boolean input is shown as "no".
                        final boolean boolVal = (searchInput.getBoolInput() != null) && searchInput.getBoolInput();
                        condition.append(boolVal ? resources.getString(R.string.yes) : resources.getString(R.string.no));
                        break;
                    }
                    case Enum:
                    {
                        condition.append(" IN ");
                        condition.append(formatEnumChoices(searchInput));
                        break;
                    }
                }
                parts.add(condition.toString());
            }
        }

        // Parts are joined with " | ". A search with no text, no map bounds and no usable inputs
        // gives an empty string.
        return UUString.componentsJoinedByString(parts, " | ");
    }


    /**
     * Format the snippet for a listing map pin.
     * @param listing   The listing.
     * @return          The formatted snippet.
     */
    @NonNull
    public static String formatMapPinSnippet(@NonNull final EKListingSummary listing)
    {
        return formatCurrency(listing.getPrice());
    }


    /**
     * Format the title for a listing map pin.
     * @param listing   The listing.
     * @return          The formatted title.
     */
    @NonNull
    public static String formatMapPinTitle(@NonNull final EKListingSummary listing)
    {
        return listing.getAddress();
    }


    /**
     * Get the formatted string for the message list title.
     * @param unreadMessageCount    The number of unread messages.
     * @return                      The formatted string.
     */
    @NonNull
    public static String formatMessageListTitle(final int unreadMessageCount)
    {
        return resources.getString(R.string.messages_title_format, String.valueOf(unreadMessageCount));
    }


    /**
     * Format a message timestamp.
     * @param timestamp     The unix timestamp.
     * @return              The formatted string.
     */
    @NonNull
    public static String formatMessageTimestamp(final long timestamp)
    {
        // This pattern formats in UTC, not in the device time zone used by most other date
        // formatters here: message and activity timestamps are compact dates, whose UTC fields
        // hold the local wall-clock time (see SPDate.convertToCompactLocal).
        return UUDate.formatDate(timestamp, "MM/dd h:mm a", UUDate.utcTimeZone());
    }


    /**
     * Format the min/max integer input settings.
     * @param minValue      The min value. If nil, there is no min.
     * @param maxValue      The max value. If nil, there is no max.
     * @return              The formatted input text.
     */
    @NonNull
    public static String formatMinMaxInteger(@Nullable final Integer minValue, @Nullable final Integer maxValue)
    {
        // A null bound is passed on as null text, which selects the open-ended or "any" form
        // below.
        final String minValueText = (minValue != null) ? String.valueOf(minValue) : null;
        final String maxValueText = (maxValue != null) ? String.valueOf(maxValue) : null;
        return formatMinMaxInteger(minValueText, maxValueText);
    }


    /**
     * Format the min/max input settings from already formatted values.
     * @param minValueText  The min value text. If nil, there is no min.
     * @param maxValueText  The max value text. If nil, there is no max.
     * @return              The formatted input text.
     */
    @NonNull
    public static String formatMinMaxInteger(@Nullable final String minValueText, @Nullable final String maxValueText)
    {
        // There are four cases. With both bounds the text is a range. With only a min it is a
        // greater-than form. With only a max it is a less-than form. With neither it is the "any"
        // text.
        if (minValueText != null && maxValueText != null)
        {
            return resources.getString(R.string.integer_search_range, minValueText, maxValueText);
        }
        else if (minValueText != null)
        {
            return resources.getString(R.string.integer_search_greater_than, minValueText);
        }
        else if (maxValueText != null)
        {
            return resources.getString(R.string.integer_search_less_than, maxValueText);
        }
        else
        {
            return resources.getString(R.string.integer_search_any);
        }
    }


    /**
     * Format the min/max integer input settings.
     * @param minValue      The min value. If nil, there is no min.
     * @param maxValue      The max value. If nil, there is no max.
     * @return              The formatted input text.
     */
    @NonNull
    public static String formatMinMaxPrice(@Nullable final Integer minValue, @Nullable final Integer maxValue)
    {
        // Price bounds are abbreviated, so a minimum of 250000 is shown as "$250K" inside the
        // range text.
        final String minValueText = (minValue != null) ? formatCurrency(minValue, true) : null;
        final String maxValueText = (maxValue != null) ? formatCurrency(maxValue, true) : null;
        return formatMinMaxInteger(minValueText, maxValueText);
    }


    /**
     * Format the MLS number string for display.
     * @param mlsNumber     The MLS number. If empty, will return empty string.
     * @return              The formatted string.
     */
    @NonNull
    public static String formatMlsNumber(@Nullable final String mlsNumber)
    {
        if (!TextUtils.isEmpty(mlsNumber))
        {
            return resources.getString(R.string.mls_number_format, mlsNumber);
        }

        return "";
    }


    /**
     * Format a month and day of month string.
     * @param timestamp     The utc timestamp.
     * @return              The formatted string.
     */
    @NonNull
    public static String formatMonthDayOfMonth(final long timestamp)
    {
        // Each part is formatted separately in the device time zone and joined as month, day and
        // year, separated by spaces.
        final String dayOfMonth = UUDate.formatDate(timestamp, "d", TimeZone.getDefault());
        final String dayText = formatDayOfMonth(dayOfMonth);
        final String month = UUDate.formatDate(timestamp, "MMMM", TimeZone.getDefault());
        final String year = UUDate.formatDate(timestamp, "yyyy", TimeZone.getDefault());
        return month + " " + dayText + " " + year;
    }


    /**
     * Format a two line string with the address line 1 in the first line and city, state, and zip in the second line.
     * @param listing   The listing.
     * @return          The formatted string.
     */
    @NonNull
    public static String formatMultilineAddress(@NonNull final EKListing listing)
    {
        return joinLinesNonEmpty(listing.getAddress(), formatCityStateZip(listing));
    }


    /**
     * Format a two line string with the address line 1 in the first line and city, state, and zip in the second line.
     * @param listingSummary    The listing summary.
     * @return                  The formatted string.
     */
    @NonNull
    public static String formatMultilineAddress(@NonNull final EKListingSummary listingSummary)
    {
        return joinLinesNonEmpty(listingSummary.getAddress(), formatCityStateZip(listingSummary));
    }


    /**
     * Format a two line string with the listing address in the first line and city, state, and zip in the second line.
     * @param snapshotSummary   The device snapshot summary.
     * @return                  The formatted string.
     */
    @NonNull
    public static String formatMultilineAddress(@NonNull final EKDeviceSnapshotSummary snapshotSummary)
    {
        return joinLinesNonEmpty(snapshotSummary.getListingAddress(), cityStateZipText(snapshotSummary.getCity(), snapshotSummary.getState(), snapshotSummary.getZip()));
    }


    /**
     * Encode the properties of an operation complete header.
     * @param sessionSummary    The session summary to get information from.
     * @return                  The encoded text.
     */
    public static String formatOperationCompleteHeader(@NonNull EKDeviceSessionSummary sessionSummary)
    {
        final int exitCode = sessionSummary.getExitCode();
        // This mirrors formatError but leaves out the key-locked branch. A failed session with no
        // table message shows only the title and the code line.
        if (exitCode == 0)
        {
            // success title and action details
            final StringBuilder builder = new StringBuilder();
            builder.append(context.getString(R.string.success));
            // The details text is empty for a null action or an action not listed, and in that
            // case nothing is appended after the success title.
            final String details = operationSuccessDetails(sessionSummary);
            if (details.length() > 0)
            {
                if (builder.length() > 0)
                {
                    builder.append(newline);
                }
                builder.append(details);
            }

            return builder.toString();
        }
        else
        {
            // default message and title
            final int messageStringId = messageForError(exitCode);
            final int titleStringId = titleForError(exitCode);

            final StringBuilder messageText = new StringBuilder();
            if (titleStringId > 0)
            {
                messageText.append(context.getString(titleStringId));
            }
            if (messageStringId > 0)
            {
                if (messageText.length() > 0)
                {
                    messageText.append(newline);
                }

                messageText.append(context.getString(messageStringId));
            }

            // error line
            final String hexCode = formatErrorCode(exitCode);
            final String codeText = context.getString(R.string.error_code_format, hexCode);
            if (messageText.length() > 0)
            {
                messageText.append(newline);
            }
            messageText.append(codeText);

            return messageText.toString();
        }
    }


    /**
     * Format the overall rating value.
     * @param overallRating     The overall rating value.
     * @return                  The formatted string.
     */
    @NonNull
    public static String formatOverallRating(final float overallRating)
    {
        return String.format(Locale.getDefault(), "%.1f", overallRating);
    }


    /**
     * Format a pages results summary text.
     * @param resultCount   The result count.
     * @param totalCount    The total count.
     * @return              The formatted string.
     */
    @NonNull
    public static String formatPagesResultsSummary(final int resultCount, final int totalCount)
    {
        // A total of zero or less gives an empty string. Otherwise the range always starts at 1.
        // For example, 25 of 100 becomes "1 - 25 of 100".
        if (totalCount <= 0)
        {
            return "";
        }

        final String resultCountText = String.valueOf(resultCount);
        final String totalCountText = String.valueOf(totalCount);
        return String.format(Locale.US, "1 - %s of %s", resultCountText, totalCountText);
    }


    /**
     * Format a percent string.
     * @param percent       The percent.
     * @return              The formatted string.
     */
    @NonNull
    public static String formatPercent(final int percent)
    {
        // Zero is treated as having no value and is shown as "N/A", never as "0%".
        if (percent == 0)
        {
            return "N/A";
        }

        return String.format(Locale.getDefault(), "%d%%", percent);
    }


    /**
     * Format a given phone number.
     * @param phoneNumber   The phone number.
     * @return              The formatted string.
     */
    @NonNull
    public static String formatPhoneNumber(@Nullable final String phoneNumber)
    {
        if (phoneNumber == null)
        {
            return "";
        }

        // We only handle numbers with 10 or 7 digits
        switch (phoneNumber.length())
        {
            // Only the length is checked; the characters are not. A 7-character value becomes
            // "555-1234", and a 10-character value becomes "(555) 123-4567". Any other length,
            // including 11 with a leading country digit, is returned unchanged.
            case 7  : return String.format(Locale.US, "%s-%s", phoneNumber.substring(0, 3), phoneNumber.substring(3, 7));

            case 10 : return String.format(Locale.US, "(%s) %s-%s", phoneNumber.substring(0, 3), phoneNumber.substring(3, 6), phoneNumber.substring(6, 10));

            default : return phoneNumber;
        }
    }


    /**
     * Get the formatted string for the price per month.
     * @param pricePerMonth The price per month.
     * @return              The formatted string.
     */
    @NonNull
    public static String formatPricePerMonth(final double pricePerMonth)
    {
         return resources.getString(R.string.upgrade_price_per_month_format, formatDollarsCurrency(pricePerMonth));
    }


    /**
     * Get the formatted string to show for the promo confirmation message.
     * @param upgradeInfo   The upgrade info.
     * @return              The formatted string.
     */
    @NonNull
    public static String formatPromoConfirm(EKUpgradeInfo upgradeInfo)
    {
        final String basicPrice = String.format(Locale.getDefault(), "$%.2f", upgradeInfo.getBasicMonthlyFee());
        final String promoPrice = String.format(Locale.getDefault(), "$%.2f", upgradeInfo.getProMonthlyFee());
        final String billingDay = formatDayOfMonth(upgradeInfo.getBillingDayOfMonth());
        final String promoEndDate = formatMonthDayOfMonth(upgradeInfo.getPromoEndDate());
        // The billing day fills two slots in the resource format, so the format must take six
        // arguments in this order.
        return resources.getString(R.string.promo_confirmation_format, upgradeInfo.getLastFourCC(), basicPrice, billingDay, promoEndDate, promoPrice, billingDay);
    }


    /**
     * Format the end date for a promo pricing offer.
     * @param promoEndDate      The promo end date.
     * @return                  The formatted string.
     */
    @NonNull
    public static String formatPromoEndDate(final long promoEndDate)
    {
        return resources.getString(R.string.promo_price_till_format, formatMonthDayOfMonth(promoEndDate));
    }


    /**
     * Get the formatted string to show the promo information
     * @param promoEnd  The end date.
     * @return          The formatted string
     */
    @NonNull
    public static String formatPromoInfo(final long promoEnd)
    {
        return resources.getString(R.string.promo_information_format, formatMonthDayOfMonth(promoEnd));
    }


    /**
     * Create the formatted text string for a keybox number.
     * @param keyboxNumber  The keybox number to format.
     * @return              The formatted string.
     */
    @NonNull
    public static String formatShowingKeybox(final long keyboxNumber)
    {
        final String formattedKeybox = String.valueOf(keyboxNumber);
        return resources.getString(R.string.keybox_number, formattedKeybox);
    }


    /**
     * Create the string to show for a showing note expiration date.
     * @param expiration    The Unix utc expiration timestamp.
     * @return              The formatted expiration string.
     */
    @NonNull
    public static String formatShowingNoteExpiration(final long expiration)
    {
        // Zero or a negative timestamp means no expiration.
        if (expiration <= 0)
        {
            // no expiration
            return resources.getString(R.string.showing_note_expiration_never);
        }
        else
        {
            return formatDateOnly(expiration);
        }
    }


    /**
     * Format a square feet string.
     * @param squareFeet        The square feet value.
     * @return                  The formatted string.
     */
    @NonNull
    public static String formatSquareFeet(final int squareFeet)
    {
        return String.format(Locale.getDefault(), "%d %s", squareFeet, context.getString(R.string.square_feet_caps));
    }


    /**
     * Format a subtitle string for the given listing rating summary.
     * @param deviceSnapshotItem    The listing rating summary.
     * @return                      The formatted string.
     */
    @NonNull
    public static String formatSubtitleString(@NonNull final EKListingRatingSummary deviceSnapshotItem)
    {
        // items with a nickname have the address and citystatezip as the subtitle
        // other items have only the citystatezip as the subtitle
        if (UUString.isNotEmpty(deviceSnapshotItem.getNickname()))
        {
            // This uses a literal newline, the same text as the newline field, between the address
            // and the city, state and zip line.
            return deviceSnapshotItem.getAddress() + "\n" + formatCityStateZip(deviceSnapshotItem);
        }
        else
        {
            return formatCityStateZip(deviceSnapshotItem);
        }
    }


    /**
     * Format a support log date string.
     * @param supportLogTimestamp   The unix UTC timestamp for the date.
     * @return                      The formatted string.
     */
    @NonNull
    public static String formatSupportLogTimestamp(final long supportLogTimestamp)
    {
        return UUDate.formatDate(supportLogTimestamp, "MM/dd/yyyy h:mm:ss a", TimeZone.getDefault());
    }


    /**
     * Format a system code.
     * @param systemCode    The system code to format.
     * @return              The formatted string.
     */
    @NonNull
    public static String formatSystemCode(final long systemCode)
    {
        // The code is padded to at least four uppercase hex digits, so 255 becomes "00FF". Longer
        // values are not truncated.
        return String.format(Locale.US, "%04X", systemCode);
    }


    /**
     * Format a title string for the given listing rating summary.
     * @param deviceSnapshotItem    The listing rating summary.
     * @return                      The formatted string.
     */
    @NonNull
    public static String formatTitleString(@NonNull final EKListingRatingSummary deviceSnapshotItem)
    {
        // items with a nickname have the nickname as the title
        // other items have the address as the title
        if (UUString.isNotEmpty(deviceSnapshotItem.getNickname()))
        {
            return deviceSnapshotItem.getNickname();
        }
        else
        {
            return deviceSnapshotItem.getAddress();
        }
    }


    /**
     * Format the message for an upgrade error.
     * @param error     The error.
     * @return          The message.
     */
    @NonNull
    public static String formatUpgradeError(@NonNull final UUError error)
    {
        // The checks run in this order, and the first match wins. The keyholder lease case is the
        // only one that shows no code line.
        if (EKError.isUpgradeCCError(error) == true)
        {
            // CC error
            return context.getString(R.string.issue_with_billing_info) + newline + context.getString(R.string.error_code_format, formatErrorCode(error.getCode()));
        }
        else if (EKError.isUpgradeContactSupportError(error) == true)
        {
            return context.getString(R.string.error_message_contact_support) + newline + context.getString(R.string.error_code_format, formatErrorCode(error.getCode()));
        }
        else if (EKError.isUpgradeInvalidPinError(error) == true)
        {
            return context.getString(R.string.error_message_incorrect_pin) + newline + context.getString(R.string.error_code_format, formatErrorCode(error.getCode()));
        }
        else if (EKError.isUpgradeKeyholderLeaseError(error) == true)
        {
            return context.getString(R.string.please_contact_your_association);
        }
        else
        {
            return formatError(error);
        }
    }


    /**
     * Format a full date and time string in UTC.
     * @param utcTimestamp      The utc timestamp.
     * @return                  The formatted string.
     */
    @NonNull
    public static String formatUtcDateTime(final long utcTimestamp)
    {
        return UUDate.formatDate(utcTimestamp, "MM/dd/yyyy h:mm:ss a", UUDate.utcTimeZone());
    }





    // ------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------

    /**
     * Get the bill pay URL.
     * @return  The bill pay URL string.
     */
    public static String getBillPayUrl()
    {
        final String billPayUrl = EKFramework.sharedInstance().getBillPayUrl();
        // Only null selects the default. An empty string from the framework is returned as it is.
        // The same rule applies to getSuprawebUrl.
        if (billPayUrl == null)
        {
            // no url specified, using the default
            return getDefaultBillPayUrl();
        }
        else
        {
            return billPayUrl;
        }
    }


    /**
     * Get the default bill pay URL.
     * @return  The default bill pay URL string.
     */
    public static String getDefaultBillPayUrl()
    {
        return EKFramework.sharedInstance().getSupraBillPayUrl();
    }


    /**
     * Get the default supraweb URL.
     * @return  The default supraweb URL string.
     */
    @NonNull
    public static String getDefaultSuprawebUrl()
    {
        if (EKFramework.sharedInstance().getServiceLevel() == SPServiceLevel.NMA)
        {
            return context.getResources().getString(R.string.supraweb_nma_url);
        }
        else
        {
            return context.getResources().getString(R.string.supraweb_url);
        }
    }


    /**
     * Get the body text for a diagnostic report email.
     * @return  The body text for a diagnostic report email.
     */
    @NonNull
    public static String getDiagnosticEmailBody()
    {
        final ArrayList<Object> lines = new ArrayList<>();
        lines.add(context.getString(R.string.email_diagnostics_body_header, "Android"));
        // The lone newline entry is itself joined with newline separators, which leaves blank
        // lines between the header and the key details.
        lines.add(newline);
        lines.add("Key Serial: " + EKFramework.sharedInstance().getKeySerialNumber());
        lines.add("System Code: " + formatSystemCode(EKFramework.sharedInstance().getKeySystemCode()));
        return UUString.componentsJoinedByString(lines, newline);
    }


    /**
     * Get the subject line for a diagnostic report email.
     * @return  The subject line for a diagnostic report email.
     */
    @NonNull
    public static String getDiagnosticEmailSubject()
    {
        return context.getString(R.string.email_diagnostics_subject_line);
    }


    /**
     * Get the email address for the support email.
     * @return  The to address for a diagnostic report email.
     */
    @NonNull
    public static String getDiagnosticEmailTo()
    {
        return context.getString(R.string.support_email);
    }


    /**
     * Get the resource id of the message text for the given push notification action.
     * @param action    The action.
     * @return          The resource id of the title.
     */
    @StringRes
    public static int getPushMessage(@NonNull final EKPushAction action)
    {
        switch (action)
        {
            case NewShowings            : return R.string.push_notification_message_new_showings;
            case NewMessages            : return R.string.push_notification_message_new_messages;
            case BuyerDeleted           : return R.string.push_notification_message_buyer_deleted;
            case RemoveAuthorization    : return R.string.push_notification_message_remove_authorization;

            // -1 means there is no message for the action. It is not a valid resource id.
            default                     : return -1;
        }
    }


    /**
     * Get the drawable resource id of the icon to use for the given rating value.
     * @param rating        The rating value.
     * @param isSelected    If the icon should represent the selected appearance.
     * @return              The drawable res id for the icon.
     */
    public static int getRatingIcon(final float rating, final boolean isSelected)
    {
        if (isSelected)
        {
            return ratingIconSelected(rating);
        }
        else
        {
            return ratingIconUnselected(rating);
        }
    }


    /**
     * Get the resource id of the name of the current service level.
     * @return  The description of the current service level.
     */
    public static int getServiceLevelDescriptionId()
    {
        final SPServiceLevel serviceLevel = EKFramework.sharedInstance().getServiceLevel();
        switch (serviceLevel)
        {
            case Pro            : return R.string.service_level_professional;
            case ProDemo        : return R.string.service_level_demo;
            case NMA            : return R.string.service_level_non_member;
            // Any service level not listed is shown as basic.
            default             : return R.string.service_level_basic;
        }
    }


    /**
     * Get the title string for the given listing sort type.
     * @param listingSortOption     The listing sort type.
     * @return                      The title.
     */
    @StringRes
    public static int getSortByTextCompact(@NonNull final EKListingSortOption listingSortOption)
    {
        switch (listingSortOption)
        {
            case Hotsheets       : return R.string.hotsheets;
            case DateMostRecent       : return R.string.date_most_recent;
            case PriceLowToHigh   : return R.string.price_low_to_high;
            case PriceHighToLow  : return R.string.price_high_to_low;
            case Status  : return R.string.status;
            case ZipCode     : return R.string.zip;
            case FirstNameAToZ : return R.string.first_name_a_to_z;
            case FirstNameZToA : return R.string.first_name_z_to_a;
            // Options not listed return -1, the same as the verbose variant below.
            default             : return -1;
        }
    }


    /**
     * Get the title string for the given listing sort type.
     * @param listingSortOption     The listing sort type.
     * @return                      The title.
     */
    @StringRes
    public static int getSortByTextVerbose(@NonNull final EKListingSortOption listingSortOption)
    {
        switch (listingSortOption)
        {
            case Hotsheets       : return R.string.sort_by_hotsheet;
            case DateMostRecent       : return R.string.sort_by_date_most_recent;
            case PriceLowToHigh   : return R.string.sort_by_price_low_to_high;
            case PriceHighToLow  : return R.string.sort_by_price_high_to_low;
            case Status  : return R.string.sort_by_status;
            case ZipCode     : return R.string.sort_by_zipcode;
            case FirstNameAToZ : return R.string.sort_by_first_name_a_to_z;
            case FirstNameZToA : return R.string.sort_by_first_name_z_to_a;
            default             : return -1;
        }
    }


    /**
     * Get the supraweb URL.
     * @return  The supraweb URL string.
     */
    @NonNull
    public static String getSuprawebUrl()
    {
        final String suprawebUrl = EKFramework.sharedInstance().getSuprawebUrl();
        if (suprawebUrl == null)
        {
            // no url specified, using the default
            return getDefaultSuprawebUrl();
        }
        else
        {
            return suprawebUrl;
        }
    }


    /**
     * Get the welcome message.
     * @return  The message text.
     */
    public static String getWelcomeMessage()
    {
        final String firstName = EKFramework.sharedInstance().getCurrentAgentFirstName();
        return resources.getString(R.string.welcome_message, firstName);
    }


    /**
     * Get the welcome sub message.
     * @return  The message text.
     */
    public static String getWelcomeSubMessage()
    {
        final String serviceLevelName = resources.getString(getServiceLevelDescriptionId());
        final String keySerial = EKFramework.sharedInstance().getKeySerialNumber();
        return resources.getString(R.string.welcome_sub_message, serviceLevelName, keySerial);
    }


    /**
     * Get the resource id for the remote programming progress text.
     * @return  The remote programming string.
     */
    public static int keyboxRPProgressText()
    {
        return R.string.keybox_progress_remote_programming;
    }


    /**
     * Lookup the message string resource id for the given device exit code.
     * Returns -1 for codes that have no known message.
     * @param result    The result to lookup.
     * @return          The message resource id for the given result code.
     */
    public static int messageForError(final int result)
    {
        // This table and titleForError are separate lists. A code may have a title here but no
        // message, as EKErrorCode.CryptoKeysAlreadyRolled, EKErrorCode.Interrupted and SPError.KeyLocked do. formatError then shows the title and code line
        // only, or the lockout text when the error is a key-locked error. When adding a code,
        // update both tables.
        switch (result)
        {
            case EKErrorCode.BadCookie:
            case EKErrorCode.KeyExpired:
            case EKErrorCode.UnknownCookieType:
            case EKErrorCode.InvalidExpirationCode:
            case EKErrorCode.BadIdCookie:
            case EKErrorCode.BadConfigCookie:
            case EKErrorCode.CopyProtectionViolation:
            case EKErrorCode.KeyNotUpdated:
            case EKErrorCode.WrongPermissions:
            case EKErrorCode.WrongSerialOrSysCode:
            case EKErrorCode.InvalidUpdateCode:
            case EKErrorCode.InvalidTime:
            case EKErrorCode.PdaEncryptionKeyLookupFailure:
                return R.string.error_message_update_your_key;

            case EKErrorCode.NotEnoughData:
            case EKErrorCode.CommandDenied:
            case EKErrorCode.InvalidOperationMode:
            case EKErrorCode.BadCommand:
            case EKErrorCode.RemoteCookieExpired:
            case EKErrorCode.RemoteCookieOld:
            case EKErrorCode.BadCookieLockout:
            case EKErrorCode.InvalidChallengeResponse:
            case EKErrorCode.ClockNotAdjusted:
            case EKErrorCode.InvalidMemoryAddress:
            case EKErrorCode.KeyContainerTimeout:
            case EKErrorCode.InvalidFrame:
            case EKErrorCode.InvalidFrameAck:
            case EKErrorCode.ReceiveIoError:
            case EKErrorCode.SendIoError:
            case EKErrorCode.ParseFailed:
            case EKErrorCode.KPinLookupFailure:
            case EKErrorCode.CookieLookupFailure:
            case EKErrorCode.NoResponse:
            case EKErrorCode.ReceiveTimeout:
                return R.string.error_message_try_again;

            case EKErrorCode.NotOwnerOfKeybox:
                return R.string.error_message_contact_box_owner;

            case EKErrorCode.NoPublicInformationArea:
            case EKErrorCode.EepromFailed:
            case EKErrorCode.ChargePumpFailure:
            case EKErrorCode.LowBatteryChargePump:
            case EKErrorCode.UnhandledError:
            case SPError.UnexpectedResponse:
            case SPError.MissingHeaderField:
            case SPError.MissingBodyField:
            case SPError.DecryptFailed:
            case SPError.AppError:
            case SPError.InputValidationError:
            case SPError.VersionNotSupported:
            case 41215:
                return R.string.error_message_contact_support;

            case EKErrorCode.KeyLockedOut:
            case EKErrorCode.BadCodeLockout:
            case EKErrorCode.ObtainKeyLockout:
                return R.string.error_message_lockout_in_effect;

            case EKErrorCode.ReadWritePermissionDenied:
            case EKErrorCode.IncorrectShackle:
            case EKErrorCode.IncorrectProgrammingCode:
                return R.string.error_message_incorrect_shackle;

            case EKErrorCode.IncorrectPin:
                return R.string.error_message_incorrect_pin;

            case EKErrorCode.WrongCbsCode:
                return R.string.error_message_incorrect_cbs_code;

            case EKErrorCode.AccessHourRestriction:
                return R.string.error_message_access_hours_restriction;

            case EKErrorCode.NoDevicesFound:
                return R.string.error_message_connect_fob_try_again;

            case EKErrorCode.AuthorizationCookieLookupFailure:
                return R.string.error_message_not_authorized;

            case EKErrorCode.BluetoothDisabled:
                return R.string.error_message_enable_bluetooth;

            case EKErrorCode.ProgramWrongKeybox:
                return R.string.error_message_wrong_keybox;

            case EKErrorCode.BluetoothConnectionLost:
                return R.string.error_message_connection_lost;

            case EKErrorCode.BluetoothBondFailed:
            case EKErrorCode.BluetoothRemoveBondFailed:
            case EKErrorCode.BluetoothServiceDiscoveryFailed:
            case EKErrorCode.BluetoothConnectTimeout:
            case EKErrorCode.BrokerCommandPending:
            case EKErrorCode.BrokerSessionLocked:
            case EKErrorCode.StartBrokerSessionError:
            case EKErrorCode.BtleServiceDiscoveryFailed:
            case EKErrorCode.BtleCharacteristicsNotifyStateSetupFailed:
            case EKErrorCode.BtleServiceNotFound:
            case EKErrorCode.BtleCharacteristicsNotFound:
            case EKErrorCode.ConnectFailed:
            case EKErrorCode.KpinVerifyFailed:
                return R.string.error_message_connection_failure;

            case EKErrorCode.LocationServicesDisabled:
                return R.string.error_message_location_disabled;

            case EKErrorCode.LocationPermissionsDenied:
                return R.string.error_message_location_denied;

            case EKErrorCode.FobIrdaFailure:
                return R.string.error_message_irda_lost;

            case SPError.Timeout:
            case SPError.NetworkFailure:
                return R.string.error_message_check_internet_try_again;

            case SPError.JwtExpired:
            case SPError.AuthorizationInvalidated:
                return R.string.error_message_reauthorize_key;

            case SPError.KeyDisabled:
                return R.string.error_message_key_disabled;

            case SPError.OldPinIncorrect:
                return R.string.error_message_incorrect_old_pin;

            case SPError.CannotFindHost:
                return R.string.error_message_cannot_find_host;

            case SPError.DuesUnpaid:
                return R.string.error_message_dues_unpaid;

            default:
                // -1 is the marker for "no message". Callers test for ids greater than 0, which
                // holds for generated resource ids but not for this value.
                return -1;
        }
    }


    /**
     * Lookup the localized text message for the given device exit code.
     * @param result    The result to lookup.
     * @return          The message or display string for the given result code.
     */
    @NonNull
    public static String messageTextForError(final int result)
    {
        final int messageId = messageForError(result);
        if (messageId <= 0)
        {
            return "";
        }
        return context.getResources().getString(messageId);
    }


    /**
     * Get a status progress description for the given action.
     * @param action    The action.
     * @return          The title.
     */
    public static String titleForAction(@NonNull final EKDeviceAction action)
    {
        switch (action)
        {
            case ObtainKey              : return context.getString(R.string.obtain_key);
            case ReleaseShackle         : return context.getString(R.string.open_shackle);
            case AddToInventory         : return context.getString(R.string.add_to_inventory);
            case ProgramKeybox          : return context.getString(R.string.program_keybox);
            case ReadActivity           : return context.getString(R.string.read_activity);

            // Unlisted actions show the raw enum name, which is not localized.
            default                     : return action.name();
        }
    }


    /**
     * Lookup the localized title for the given device exit code.
     * @param result    The result to lookup.
     * @return          The message or display string for the given result code.
     */
    @NonNull
    public static String titleTextForError(final int result)
    {
        final int titleId = titleForError(result);
        return context.getResources().getString(titleId);
    }


    /**
     * If a keybox response is connected to, indicate the comm channel.
     * @param commChannel   The comm channel to which the app has connected.
     * @param action        The action in progress.
     * @return              The resource id for the comm connected message.
     */
    public static int keyboxCommConnectedToCommChannelText(@NonNull final EKDeviceCommChannel commChannel, @NonNull final EKDeviceAction action)
    {
        switch (commChannel.getCommChannelType())
        {
            // A fob channel always shows the fob prompt, whatever the action. Other channels use
            // the per-action text, which may be -1 for an unlisted action.
            case Fob        : return R.string.keybox_progress_point_fob;
            default         : return keyboxCommProgressText(action);
        }
    }


    /**
     * If a keybox response is pending, indicate the comm channel.
     * @param commChannel   The comm channel on which the app is waiting for a response.
     * @return              The resource id for the pending message.
     */
    public static int keyboxCommConnectingToCommChannelText(@NonNull final EKDeviceCommChannel commChannel)
    {
        switch (commChannel.getCommChannelType())
        {
            case Direct         : return R.string.keybox_progress_connecting_direct;
            case Fob            : return R.string.keybox_progress_connecting_fob;
            default             : return R.string.keybox_progress_connecting;
        }
    }


    /**
     * Get the string resource id for the progress text of the given operation description.
     * @param action    The operation description.
     * @return          The resource id.
     */
    public static int keyboxCommProgressText(@NonNull final EKDeviceAction action)
    {
        switch (action)
        {
            case ObtainKey              : return R.string.keybox_progress_opening;
            case ReleaseShackle         : return R.string.keybox_progress_opening_shackle;
            case AddToInventory         : return R.string.keybox_progress_adding_to_inventory;
            case ProgramKeybox          : return R.string.keybox_progress_programming;
            case ReadActivity           : return R.string.keybox_progress_reading_openings;

            // -1 is returned for actions with no progress text.
            default                     : return -1;
        }
    }


    /**
     * Lookup the title string to use for the given device exit code.
     * @param result    The result to lookup.
     * @return          The title or display string for the given result code.
     */
    public static int titleForError(final int result)
    {
        switch (result)
        {
            // Exit code 0 is the only success value. formatOperationCompleteHeader checks for 0
            // itself and builds success text there, so this entry is reached only through
            // titleTextForError and formatError.
            case 0:
                return R.string.success;

            case EKErrorCode.BadCookie:
            case EKErrorCode.NotEnoughData:
            case EKErrorCode.CommandDenied:
            case EKErrorCode.InvalidOperationMode:
            case EKErrorCode.BadCommand:
            case EKErrorCode.RemoteCookieExpired:
            case EKErrorCode.RemoteCookieOld:
            case EKErrorCode.BadCookieLockout:
            case EKErrorCode.BadConfigCookie:
            case EKErrorCode.InvalidChallengeResponse:
            case EKErrorCode.CopyProtectionViolation:
            case EKErrorCode.NoPublicInformationArea:
            case EKErrorCode.ClockNotAdjusted:
            case EKErrorCode.InvalidMemoryAddress:
            case EKErrorCode.KeyContainerTimeout:
            case EKErrorCode.InvalidTime:
            case EKErrorCode.NoDevicesFound:
            case EKErrorCode.InvalidFrame:
            case EKErrorCode.InvalidFrameAck:
            case EKErrorCode.ReceiveIoError:
            case EKErrorCode.SendIoError:
            case EKErrorCode.ParseFailed:
            case EKErrorCode.KPinLookupFailure:
            case EKErrorCode.CookieLookupFailure:
            case EKErrorCode.NoResponse:
            case EKErrorCode.ReceiveTimeout:
            case EKErrorCode.BluetoothConnectionLost:
            case EKErrorCode.BluetoothBondFailed:
            case EKErrorCode.BluetoothRemoveBondFailed:
            case EKErrorCode.BluetoothServiceDiscoveryFailed:
            case EKErrorCode.BluetoothConnectTimeout:
            case EKErrorCode.BtleServiceDiscoveryFailed:
            case EKErrorCode.BtleCharacteristicsNotifyStateSetupFailed:
            case EKErrorCode.BtleServiceNotFound:
            case EKErrorCode.BtleCharacteristicsNotFound:
            case EKErrorCode.ConnectFailed:
            case EKErrorCode.KpinVerifyFailed:
            case EKErrorCode.FobIrdaFailure:
                return R.string.error_title_comm_error;

            case EKErrorCode.KeyExpired:
            case EKErrorCode.InvalidExpirationCode:
            case EKErrorCode.NotOwnerOfKeybox:
            case EKErrorCode.KeyLockedOut:
            case EKErrorCode.ReadWritePermissionDenied:
            case EKErrorCode.IncorrectPin:
            case EKErrorCode.IncorrectShackle:
            case EKErrorCode.IncorrectProgrammingCode:
            case EKErrorCode.BadCodeLockout:
            case EKErrorCode.ObtainKeyLockout:
            case EKErrorCode.KeyNotUpdated:
            case EKErrorCode.WrongCbsCode:
            case EKErrorCode.WrongPermissions:
            case EKErrorCode.WrongSerialOrSysCode:
            case EKErrorCode.AccessHourRestriction:
            case EKErrorCode.InvalidUpdateCode:
            case EKErrorCode.ProgramWrongKeybox:
                return R.string.error_title_access_denied;

            case EKErrorCode.CryptoKeysAlreadyRolled:
                return R.string.error_title_crypto_already_rolled;

            case EKErrorCode.EepromFailed:
            case EKErrorCode.ChargePumpFailure:
                return R.string.error_title_keybox_failure;

            case EKErrorCode.LowBatteryChargePump:
                return R.string.error_title_low_battery;

            case EKErrorCode.BluetoothDisabled:
                return R.string.error_title_bluetooth_disabled;

            case EKErrorCode.LocationServicesDisabled:
                return R.string.error_title_location_disabled;

            case EKErrorCode.LocationPermissionsDenied:
                return R.string.error_title_location_denied;

            case EKErrorCode.Interrupted:
                return R.string.error_title_operation_cancelled;

            case SPError.UnexpectedResponse:
            case SPError.MissingHeaderField:
            case SPError.MissingBodyField:
            case SPError.DecryptFailed:
            case SPError.AppError:
            case SPError.InputValidationError:
            case SPError.VersionNotSupported:
            case SPError.DuesUnpaid:
            case 41215:
                return R.string.error_title_default;

            case SPError.Timeout:
                return R.string.error_title_network_timeout;

            case SPError.NetworkFailure:
                return R.string.error_title_network_failure;

            case SPError.JwtExpired:
            case SPError.AuthorizationInvalidated:
                return R.string.error_title_key_invalidated;

            case SPError.KeyDisabled:
                return R.string.error_title_key_disabled;

            case SPError.OldPinIncorrect:
                return R.string.error_title_incorrect_old_pin;

            case SPError.CannotFindHost:
                return R.string.error_title_cannot_find_host;

            case SPError.KeyLocked:
                return R.string.error_title_key_locked;

            default:
            {
                // remaining codes from 0x9000 to 0x90FF are comm errors
                if ((result >= EKErrorCode.FirstKeyboxError) && (result <= EKErrorCode.LastKeyboxError))
                {
                    return R.string.error_title_comm_error;
                }

                return R.string.error_title_default;
            }
        }
    }




    // ------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------

    /** The newline character. */
    private static String newline = "\n";

    /** The global app context. */
    private static Context context;

    /** The resources bundle. */
    private static Resources resources;
}
