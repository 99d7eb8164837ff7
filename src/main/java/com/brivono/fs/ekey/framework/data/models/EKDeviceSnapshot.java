/*
 * Holds one device's settings as a single SQL row keyed by serial number, in two groups:
 * software-programmed fields (listing, names, memos, showing note, business card) and
 * hardware-programmed fields (shackle, CBS, time windows, feedback, battery). Data comes in from
 * server JSON through fillFromJson or from device memory through fillFromHardwareSnapshot, and
 * goes out through toJsonObject. mergeInventory pairs local and remote snapshots by serial number,
 * and mergeRemoteSnapshot decides each group separately by comparing dates. For each group, a
 * nonzero local write time marks an edit made on this side and takes precedence over the server
 * date. The Sql statements count and clear those local times.
 */
package com.brivono.fs.ekey.framework.data.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.brivono.fs.ekey.framework.device.EKDeviceMemorySnapshot;
import com.brivono.fs.ekey.framework.device.EKTimeAccess;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

import supra.framework.core.SPDate;

import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSqlColumn;
import uu.toolbox.data.UUSqlTable;
import uu.toolbox.logging.UULog;

import static uu.toolbox.core.UUJson.safePut;

/**
 Device settings that combine server-side fields and hardware-side fields. Stored in a SQL
 table and convertible to and from JSON.
*/
@UUSqlTable(tableName = EKDeviceSnapshot.TABLE_NAME)
public class EKDeviceSnapshot implements UUDataModel, UUJsonConvertible {
    /* public */
    public static final String TABLE_NAME = "ekdevice_snapshot";
    /**
     * Column names shared by the field annotations and the raw Sql strings below, so a rename here
     * must match both and changes the stored schema.
     */
    public static final String SERIAL_NUMBER_COLUMN = "serial_number";
    public static final String SW_WRITE_TIME_COLUMN = "soft_write_time";
    public static final String SW_LOCAL_WRITE_TIME_COLUMN = "local_soft_write_time";
    public static final String LISTING_ADDRESS_COLUMN = "listing_address";
    public static final String MLS_ID_COLUMN = "mls_id";
    public static final String HW_WRITE_TIME_COLUMN = "hard_write_time";
    public static final String HW_LOCAL_WRITE_TIME_COLUMN = "local_hard_write_time";
    /**
     * Maximum lengths exposed to callers; this class does not truncate or check any field against
     * them.
     */
    public static final int LISTING_ID_LENGTH = 16;
    public static final int LISTING_ADDRESS_LENGTH = 40;
    public static final int MLS_NAME_LENGTH = 30;
    public static final int CLIENT_NAME_LENGTH = 20;
    public static final int OCCUPANT_NAME_LENGTH = 20;
    public static final int BUYER_MEMO_LENGTH = 500;
    public static final int AGENT_MEMO_LENGTH = 500;
    public static final int SHOWING_NOTE_LENGTH = 250;

    /**
     * Length of the shackle code; shackleCode itself is stored as given, without a length check.
     */
    public static final int SHACKLE_CODE_LENGTH = 4;

    /**
     * Allowed character sets for callers to validate against. The address and memo sets add
     * carriage return and line feed to the single-line sets, and no method here checks a field
     * against them.
     */
    public static final String VALID_LISTING_ID_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? ";
    public static final String VALID_LISTING_ADDRESS_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? \r\n";
    public static final String VALID_MLS_NAME_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? ";
    public static final String VALID_CLIENT_NAME_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? ";
    public static final String VALID_OCCUPANT_NAME_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? ";
    public static final String VALID_BUYER_MEMO_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? \r\n";
    public static final String VALID_AGENT_MEMO_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? \r\n";
    @SuppressWarnings("unused")
    public static final String VALID_SHOWING_NOTE_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? \r\n";

    /**
     * The constants are passed directly as keys to the UUJson helpers and safePut, so each
     * spelling, including the lowercase ones, is the JSON field name that is read or written;
     * renaming one changes the wire format.
     */
    @SuppressWarnings("unused")
    private enum SnapshotJsonKey {
        SerialNumber, SoftProgrammingChangeDate, ListingId, ListingAddress, MlsName, ClientName,
        OccupantName, AgentMemo, BuyerMemo, SupraShowingNote, SupraShowingNoteExpirationDate, BcAgentName,
        BcOfficeName, BcAddress, BcCity, BcState, BcPhone, BcFax, BcEmail, Progdate,
        ReadDate, shackle, TimedAccessOn, timedaccessdays1, starttime1, endtime1,
        timedaccessdays2, starttime2, endtime2, timedaccessdays3, starttime3, endtime3,
        cbson, cbs, AskForFeedback,BatteryCapacity, BatteryCapacityDate, Report, Showing
    }

    /**
     * Raw statements against the snapshot table that work on the two local write-time columns
     * across all rows.
     */
    @SuppressWarnings("unused")
    public static class Sql {
        /**
         * A count above zero means at least one row has a nonzero local hardware or software write
         * time.
         */
        public static String queryHasLocalChangesSql =
                "SELECT COUNT(*) FROM " +
                        TABLE_NAME + " WHERE " +
                        HW_LOCAL_WRITE_TIME_COLUMN + " != 0 OR " +
                        SW_LOCAL_WRITE_TIME_COLUMN + " != 0;";

        /**
         * No WHERE clause, so every row is cleared; afterwards each date-of-record lookup falls
         * back to the server dates.
         */
        public static String resetLocalModifiedTimesSql =
                "UPDATE " + TABLE_NAME + " SET " +
                        HW_LOCAL_WRITE_TIME_COLUMN + " = 0, " +
                        SW_LOCAL_WRITE_TIME_COLUMN + " = 0;";
    }

    /**
     * Server-side software change time in epoch milliseconds, parsed from the
     * SoftProgrammingChangeDate JSON field.
     */
    @UUSqlColumn(name = SW_WRITE_TIME_COLUMN)
    private long softProgrammingChangeDate;

    /**
     * Software change time recorded on this side; zero means none. It takes precedence over the
     * server date in softwareChangeDateOfRecord and in toJsonObject, and fillFromJson resets it to
     * zero.
     */
    @UUSqlColumn(name = SW_LOCAL_WRITE_TIME_COLUMN)
    private long localSoftProgrammingChangeDate;

    /**
     * Identity of the snapshot: equals, findSnapshot and both merge paths compare only this value.
     */
    @UUSqlColumn(name = SERIAL_NUMBER_COLUMN,primaryKey = true)
    private long serialNumber;

    /**
     * Hardware program date as reported by the server through the Progdate JSON field.
     */
    @UUSqlColumn(name = HW_WRITE_TIME_COLUMN)
    private long hardwareProgramDate;

    /**
     * Set to the current time by fillFromHardwareSnapshot after a write to the device; zero means
     * no local hardware write is recorded. Preferred over hardwareProgramDate by
     * hardwareChangeDateOfRecord and toJsonObject.
     */
    @UUSqlColumn(name = HW_LOCAL_WRITE_TIME_COLUMN)
    private long localHardwareProgramDate;

    @UUSqlColumn(name = LISTING_ADDRESS_COLUMN)
    private String listingAddress;

    @UUSqlColumn(name = MLS_ID_COLUMN)
    private String mlsId;

    @UUSqlColumn private String mlsName;
    @UUSqlColumn private String clientName;
    @UUSqlColumn private String occupantName;

    @UUSqlColumn private String buyerMemo;
    @UUSqlColumn private String agentMemo;

    @UUSqlColumn private String showingNote;
    /**
     * Epoch milliseconds; zero means no expiration. fillFromJson maps far-future years to zero,
     * and toJsonObject omits the key when it is zero.
     */
    @UUSqlColumn private long showingNoteExpirationDate;

    /**
     * The eight business card fields travel as one unit through getBusinessCard, setBusinessCard
     * and the software copy.
     */
    @UUSqlColumn private String bcName;
    @UUSqlColumn private String bcCompany;
    @UUSqlColumn private String bcAddress;
    @UUSqlColumn private String bcCity;
    @UUSqlColumn private String bcState;
    @UUSqlColumn private String bcPhone;
    @UUSqlColumn private String bcFax;
    @UUSqlColumn private String bcEmail;

    // Date the hardware was last read
    @UUSqlColumn private long hardwareReadDate;

    /**
     * Start of the hardware group. Every field from here through batteryReadDate is overwritten
     * together by copyHardwareProgrammingFields and fillFromHardwareSnapshot.
     */
    @UUSqlColumn private String shackleCode;
    @UUSqlColumn private boolean timedAccessEnabled;

    /**
     * Each of the three access windows is stored as an enabled flag plus start and end hour and
     * minute. The windows are filled from timeAccess1, timeAccess2 and timeAccess3 of the memory
     * snapshot, and from the numbered JSON keys 1, 2 and 3.
     */
    @UUSqlColumn private boolean weekdayAccessEnabled;
    @UUSqlColumn private int weekdayStartHour;
    @UUSqlColumn private int weekdayStartMinute;
    @UUSqlColumn private int weekdayEndHour;
    @UUSqlColumn private int weekdayEndMinute;

    @UUSqlColumn private boolean saturdayAccessEnabled;
    @UUSqlColumn private int saturdayStartHour;
    @UUSqlColumn private int saturdayStartMinute;
    @UUSqlColumn private int saturdayEndHour;
    @UUSqlColumn private int saturdayEndMinute;

    @UUSqlColumn private boolean sundayAccessEnabled;
    @UUSqlColumn private int sundayStartHour;
    @UUSqlColumn private int sundayStartMinute;
    @UUSqlColumn private int sundayEndHour;
    @UUSqlColumn private int sundayEndMinute;

    @UUSqlColumn private boolean requireCbs;
    @UUSqlColumn private String cbsCode;

    @UUSqlColumn private boolean requireFeedback;
    @UUSqlColumn private int batteryPercent;
    @UUSqlColumn private long batteryReadDate;

    /**
     * Set only by fillFromJson and the two setters. Neither copy method touches these fields, so a
     * merge keeps this object's values.
     */
    @UUSqlColumn private boolean report;
    @UUSqlColumn private boolean showing;

    /**
     Determines if the passed parameter contains a snapshot with the same
     serial number attached.
     @param snapshotList The array list to be used for the search.
     @param snapshot The snapshot to search for.
     @return True if the snapshot is contained, false otherwise
     */
    public static boolean containsSnapshot(@NonNull ArrayList<EKDeviceSnapshot>snapshotList,
                                           @NonNull EKDeviceSnapshot snapshot) {
        // Matches by serial number, not by reference, so a different object with the same serial
        // counts as contained.
        return findSnapshot(snapshotList, snapshot) != null;
    }

    /**
     Finds the snapshot containing the serial number of the parameter. Note that reference
     equality is NOT used here.
     @param snapshotList The array list to be used for the search
     @param snapshot The snapshot to search for
     @return The matching snapshot, or null if one could not be found
     */
    @Nullable
    public static EKDeviceSnapshot findSnapshot(@NonNull ArrayList<EKDeviceSnapshot>snapshotList,
                                                @NonNull EKDeviceSnapshot snapshot) {
        // Linear scan that returns the first match. If the list holds duplicate serials, the later
        // entries are never returned.
        for(EKDeviceSnapshot staticRef : snapshotList) {
            if(staticRef.getSerialNumber() == snapshot.getSerialNumber()) { return staticRef; }
        }
        return null;
    }

    /**
     * Builds a new inventory. Snapshots present on both sides are merged into the local objects
     * and kept. If the remote inventory date is equal or newer, remote-only snapshots are added
     * and local-only ones are dropped; otherwise local-only snapshots are added and remote-only
     * ones are dropped. Example: local {A,B} dated 100 and remote {B,C} dated 200 give {B,C} dated
     * 200, while the same local dated 300 gives {B,A} dated 300.
     */
    @NonNull
    public static EKDeviceInventory mergeInventory(@NonNull EKDeviceInventory local,
                                              @NonNull EKDeviceInventory remote) {
        EKDeviceInventory retval = new EKDeviceInventory();
        // we can merge inventories of different sizes, as well as out of
        // order inventories
        long localInvChangeDate = local.getInventoryChangeDate();
        long remoteInvChangeDate = remote.getInventoryChangeDate();
        // A tie counts as remote being more recent.
        boolean remoteMoreRecent = remoteInvChangeDate >= localInvChangeDate;

        ArrayList<EKDeviceSnapshot>localSnapshots = local.getSnapshots();
        ArrayList<EKDeviceSnapshot>remoteSnapshots = remote.getSnapshots();
        ArrayList<EKDeviceSnapshot>mergedSnapshots = new ArrayList<>();

        for(EKDeviceSnapshot remoteSnapshot : remoteSnapshots) {
            // The matched local object is mutated in place, so the caller's local inventory sees
            // the merged values as well.
            EKDeviceSnapshot localSnapshot = findSnapshot(localSnapshots, remoteSnapshot);
            if(localSnapshot != null) {
                // merge it first
                localSnapshot.mergeRemoteSnapshot(remoteSnapshot);
                mergedSnapshots.add(localSnapshot);
            }
        }

        // Now we add remaining elements of the list
        if(remoteMoreRecent) {
            retval.setInventoryChangeDate(remoteInvChangeDate);

            for(EKDeviceSnapshot remoteSnapshot : remoteSnapshots) {
                // Checking against the local list is enough here, because every remote snapshot
                // with a local match was already added in the first loop.
                if(!containsSnapshot(localSnapshots, remoteSnapshot)) {
                    mergedSnapshots.add(remoteSnapshot);
                }
            }
        } else {
            retval.setInventoryChangeDate(localInvChangeDate);

            for(EKDeviceSnapshot localSnapshot : localSnapshots) {
                // Checking against the merged list skips the local snapshots already added through
                // a remote match, which avoids adding them twice.
                if(!containsSnapshot(mergedSnapshots, localSnapshot)) {
                    mergedSnapshots.add(localSnapshot);
                }
            }
        }

        retval.setSnapshots(mergedSnapshots);
        return retval;
    }

    /* public methods */
    public String getClientName() {
        return this.clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getOccupantName() {
        return this.occupantName;
    }

    public void setOccupantName(String occupantName) {
        this.occupantName = occupantName;
    }

    public long getSerialNumber() {
        return this.serialNumber;
    }

    public void setSerialNumber(long serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setReport(boolean report) {
        this.report = report;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    public String getListingAddress() {
        return this.listingAddress;
    }

    public void setListingAddress(String listingAddress) {
        this.listingAddress = listingAddress;
    }

    public String getMlsId() {
        return this.mlsId;
    }

    public void setMlsId(String mlsId) {
        this.mlsId = mlsId;
    }

    public String getAgentMemo() {
        return this.agentMemo;
    }

    public void setAgentMemo(String agentMemo) {
        this.agentMemo = agentMemo;
    }

    public String getBuyerMemo() {
        return this.buyerMemo;
    }

    public void setBuyerMemo(String buyerMemo) {
        this.buyerMemo = buyerMemo;
    }

    public long getHardwareProgramDate() {
        return hardwareProgramDate;
    }

    public void setHardwareProgramDate(long hardwareProgramDate) {
        this.hardwareProgramDate = hardwareProgramDate;
    }

    public boolean isWeekdayAccessEnabled() {
        return weekdayAccessEnabled;
    }

    public void setWeekdayAccessEnabled(boolean weekdayAccessEnabled) {
        this.weekdayAccessEnabled = weekdayAccessEnabled;
    }

    public int getWeekdayStartHour() {
        return weekdayStartHour;
    }

    public void setWeekdayStartHour(int weekdayStartHour) {
        this.weekdayStartHour = weekdayStartHour;
    }

    public int getWeekdayStartMinute() {
        return weekdayStartMinute;
    }

    public void setWeekdayStartMinute(int weekdayStartMinute) {
        this.weekdayStartMinute = weekdayStartMinute;
    }

    public int getWeekdayEndHour() {
        return weekdayEndHour;
    }

    public void setWeekdayEndHour(int weekdayEndHour) {
        this.weekdayEndHour = weekdayEndHour;
    }

    public int getWeekdayEndMinute() {
        return weekdayEndMinute;
    }

    public void setWeekdayEndMinute(int weekdayEndMinute) {
        this.weekdayEndMinute = weekdayEndMinute;
    }

    public boolean isSaturdayAccessEnabled() {
        return saturdayAccessEnabled;
    }

    public void setSaturdayAccessEnabled(boolean saturdayAccessEnabled) {
        this.saturdayAccessEnabled = saturdayAccessEnabled;
    }

    public int getSaturdayStartHour() {
        return saturdayStartHour;
    }

    public void setSaturdayStartHour(int saturdayStartHour) {
        this.saturdayStartHour = saturdayStartHour;
    }

    public int getSaturdayStartMinute() {
        return saturdayStartMinute;
    }

    public void setSaturdayStartMinute(int saturdayStartMinute) {
        this.saturdayStartMinute = saturdayStartMinute;
    }

    public int getSaturdayEndHour() {
        return saturdayEndHour;
    }

    public void setSaturdayEndHour(int saturdayEndHour) {
        this.saturdayEndHour = saturdayEndHour;
    }

    public int getSaturdayEndMinute() {
        return saturdayEndMinute;
    }

    public void setSaturdayEndMinute(int saturdayEndMinute) {
        this.saturdayEndMinute = saturdayEndMinute;
    }

    public boolean isSundayAccessEnabled() {
        return sundayAccessEnabled;
    }

    public void setSundayAccessEnabled(boolean sundayAccessEnabled) {
        this.sundayAccessEnabled = sundayAccessEnabled;
    }

    public int getSundayStartHour() {
        return sundayStartHour;
    }

    public void setSundayStartHour(int sundayStartHour) {
        this.sundayStartHour = sundayStartHour;
    }

    public int getSundayStartMinute() {
        return sundayStartMinute;
    }

    public void setSundayStartMinute(int sundayStartMinute) {
        this.sundayStartMinute = sundayStartMinute;
    }

    public int getSundayEndHour() {
        return sundayEndHour;
    }

    public void setSundayEndHour(int sundayEndHour) {
        this.sundayEndHour = sundayEndHour;
    }

    public int getSundayEndMinute() {
        return sundayEndMinute;
    }

    public void setSundayEndMinute(int sundayEndMinute) {
        this.sundayEndMinute = sundayEndMinute;
    }

    public long getSoftProgrammingChangeDate() {
        return softProgrammingChangeDate;
    }

    public void setSoftProgrammingChangeDate(long softProgrammingChangeDate) {
        this.softProgrammingChangeDate = softProgrammingChangeDate;
    }

    /**
     * Builds a new card on each call from the stored fields, so changes to the returned card only
     * take effect after setBusinessCard.
     */
    public EKBusinessCard getBusinessCard() {
        EKBusinessCard retval = new EKBusinessCard();
        retval.setName(this.bcName);
        retval.setCompany(this.bcCompany);
        retval.setAddress(this.bcAddress);
        retval.setCity(this.bcCity);
        retval.setState(this.bcState);
        retval.setPhone(this.bcPhone);
        retval.setFax(this.bcFax);
        retval.setEmail(this.bcEmail);
        return retval;
    }

    /**
     * All eight fields are replaced, including with nulls, so a partially filled card clears the
     * fields it leaves empty.
     */
    public void setBusinessCard(@NonNull EKBusinessCard bc) {
        this.bcName = bc.getName();
        this.bcCompany = bc.getCompany();
        this.bcAddress = bc.getAddress();
        this.bcCity = bc.getCity();
        this.bcState = bc.getState();
        this.bcPhone = bc.getPhone();
        this.bcFax = bc.getFax();
        this.bcEmail = bc.getEmail();
    }

    public boolean isTimedAccessEnabled() {
        return timedAccessEnabled;
    }

    public void setTimedAccessEnabled(boolean timedAccessEnabled) {
        this.timedAccessEnabled = timedAccessEnabled;
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    public void setBatteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    public long getBatteryReadDate() {
        return batteryReadDate;
    }

    public void setBatteryReadDate(long batteryReadDate) {
        this.batteryReadDate = batteryReadDate;
    }

    public String getMlsName() {
        return mlsName;
    }

    public void setMlsName(String mlsName) {
        this.mlsName = mlsName;
    }

    public long getHardwareReadDate() {
        return hardwareReadDate;
    }

    public void setHardwareReadDate(long hardwareReadDate) {
        this.hardwareReadDate = hardwareReadDate;
    }

    public long getLocalSoftProgrammingChangeDate() {
        return localSoftProgrammingChangeDate;
    }

    public void setLocalSoftProgrammingChangeDate(long localSoftProgrammingChangeDate) {
        this.localSoftProgrammingChangeDate = localSoftProgrammingChangeDate;
    }

    public String getShowingNote() {
        return showingNote;
    }

    public void setShowingNote(String showingNote) {
        this.showingNote = showingNote;
    }

    public long getShowingNoteExpirationDate() {
        return showingNoteExpirationDate;
    }

    public void setShowingNoteExpirationDate(long showingNoteExpirationDate) {
        this.showingNoteExpirationDate = showingNoteExpirationDate;
    }

    public boolean isRequireCbs() {
        return requireCbs;
    }

    public void setRequireCbs(boolean requireCbs) {
        this.requireCbs = requireCbs;
    }

    public String getCbsCode() {
        return cbsCode;
    }

    public void setCbsCode(String cbsCode) {
        this.cbsCode = cbsCode;
    }

    public boolean isRequireFeedback() {
        return requireFeedback;
    }

    public void setRequireFeedback(boolean requireFeedback) {
        this.requireFeedback = requireFeedback;
    }

    public long getLocalHardwareProgramDate() {
        return localHardwareProgramDate;
    }

    public void setLocalHardwareProgramDate(long localHardwareProgramDate) {
        this.localHardwareProgramDate = localHardwareProgramDate;
    }

    public String getShackleCode() {
        return shackleCode;
    }

    public void setShackleCode(String shackleCode) {
        this.shackleCode = shackleCode;
    }

    /**
     * Placeholder returned by the three window builders below whenever that window's enabled flag
     * is off.
     */
    private EKTimeAccess disabledTimeAcces() {
        return new EKTimeAccess(0xFF, 0xFF, 0xFF);
    }

    /**
     * Day mask is bits 2 through 6, that is 4+8+16+32+64 = 124; Saturday uses bit 0 (value 1) and
     * Sunday bit 1 (value 2).
     */
    public EKTimeAccess weekdayTimeAccess() {
        if(!weekdayAccessEnabled) { return disabledTimeAcces(); }
        return new EKTimeAccess(
                weekdayStartHour, weekdayStartMinute,
                weekdayEndHour, weekdayEndMinute,
                (1 << 2) + (1 << 3) + (1 << 4) + (1 << 5) + (1 << 6));
    }

    public EKTimeAccess saturdayTimeAccess() {
        if(!saturdayAccessEnabled) { return disabledTimeAcces(); }
        return new EKTimeAccess(
                saturdayStartHour, saturdayStartMinute,
                saturdayEndHour, saturdayEndMinute, (1 << 0));
    }

    public EKTimeAccess sundayTimeAccess() {
        if(!sundayAccessEnabled) { return disabledTimeAcces(); }
        return new EKTimeAccess(
                sundayStartHour, sundayStartMinute,
                sundayEndHour, sundayEndMinute, (1 << 1));
    }

    /**
     * Remote wins ties: local 500 and remote 500 returns true, and local 500 with remote 499
     * returns false.
     */
    private boolean isRemoteMoreRecent(final long localDate, final long remoteDate) {
        boolean retval;
        if(remoteDate >= localDate) {
            retval = true;
        } else {
            retval = false;
        }
        return retval;
    }

    @VisibleForTesting
    public void mergeRemoteSnapshot(@NonNull EKDeviceSnapshot remoteSnapshot) {
        if(serialNumber == remoteSnapshot.serialNumber) {
            // Uses the local write time when present, so an unsent hardware edit is compared by
            // when it was made rather than by the older server date.
            long localHWDate = hardwareChangeDateOfRecord();
            long remoteHWDate = remoteSnapshot.hardwareProgramDate;
            boolean remoteHWMoreRecent = isRemoteMoreRecent(localHWDate, remoteHWDate);
            // The copy also takes the remote's local hardware date, which replaces this object's
            // pending-edit marker.
            if(remoteHWMoreRecent) { copyHardwareProgrammingFields(remoteSnapshot); }

            long localSWDate = softwareChangeDateOfRecord();
            long remoteSWDate = remoteSnapshot.softProgrammingChangeDate;
            boolean remoteSWMoreRecent = isRemoteMoreRecent(localSWDate, remoteSWDate);
            if(remoteSWMoreRecent) { copySoftwareProgrammingFields(remoteSnapshot); }
        }
    }

    /**
     * Software-only form of the merge with the same rules. It does not check serial numbers, so
     * the caller must pass a snapshot for the same device.
     */
    public void mergeSoftwareProgrammingFields(@NonNull EKDeviceSnapshot remoteSnapshot) {
        long localDate = softwareChangeDateOfRecord();
        long remoteDate = remoteSnapshot.softProgrammingChangeDate;
        boolean remoteMoreRecent = isRemoteMoreRecent(localDate, remoteDate);
        if(remoteMoreRecent) { copySoftwareProgrammingFields(remoteSnapshot); }
    }

    /**
     * A nonzero local date wins even if it is older than the server date: local 100 and server 200
     * returns 100.
     */
    private long softwareChangeDateOfRecord() {
        long retval;
        if(localSoftProgrammingChangeDate != 0) {
            retval = localSoftProgrammingChangeDate;
        } else {
            retval = softProgrammingChangeDate;
        }
        return retval;
    }

    private long hardwareChangeDateOfRecord() {
        long retval;
        if(localHardwareProgramDate != 0) {
            retval = localHardwareProgramDate;
        } else {
            retval = hardwareProgramDate;
        }
        return retval;
    }

    /**
     * Unlike hardwareChangeDateOfRecord this takes the larger value: local 100 and server 200
     * returns 200, where the date of record would be 100.
     */
    public long getMoreRecentHardwareProgrammingDate() {
        if(localHardwareProgramDate > hardwareProgramDate) {
            return localHardwareProgramDate;
        } else {
            return hardwareProgramDate;
        }
    }

    /**
     * Copies the hardware group read from device memory. On a serial mismatch it only logs an
     * error and leaves every field unchanged.
     */
    public void fillFromHardwareSnapshot(@NonNull EKDeviceMemorySnapshot memSnapshot, boolean justWroteToHardware) {
        if(this.serialNumber != memSnapshot.serialNumber) {
            UULog.error(getClass(), "fillFromHardwareSnapshot", "Serial number does not match! Will not fill anything!");
        } else {
            // Has no effect, since the check above guarantees the serials are already equal.
            this.serialNumber = memSnapshot.serialNumber;

            // After a write, the local hardware date is stamped so the change wins later merges
            // and shows up in queryHasLocalChangesSql. After a plain read, only the read date
            // moves.
            if(justWroteToHardware) { this.localHardwareProgramDate = System.currentTimeMillis(); }
            else { this.hardwareReadDate = System.currentTimeMillis(); }

            this.requireFeedback = memSnapshot.isFeedbackRequired();
            this.batteryPercent = memSnapshot.getRemainingBatteryLevel();
            // Stamped on every successful fill, whether the fill followed a read or a write.
            this.batteryReadDate =  System.currentTimeMillis();
            this.shackleCode = memSnapshot.shackleCode;
            this.cbsCode = memSnapshot.cbsCode;
            this.timedAccessEnabled = memSnapshot.isTimedAccessEnabled();

            this.requireCbs = memSnapshot.isCbsRequired();

            this.weekdayAccessEnabled = memSnapshot.timeAccess1.isEnabled();
            this.weekdayStartHour = memSnapshot.timeAccess1.getStartHour();
            this.weekdayStartMinute = memSnapshot.timeAccess1.getStartMinute();
            this.weekdayEndHour = memSnapshot.timeAccess1.getEndHour();
            this.weekdayEndMinute = memSnapshot.timeAccess1.getEndMinute();

            this.saturdayAccessEnabled = memSnapshot.timeAccess2.isEnabled();
            this.saturdayStartHour = memSnapshot.timeAccess2.getStartHour();
            this.saturdayStartMinute = memSnapshot.timeAccess2.getStartMinute();
            this.saturdayEndHour = memSnapshot.timeAccess2.getEndHour();
            this.saturdayEndMinute = memSnapshot.timeAccess2.getEndMinute();

            this.sundayAccessEnabled = memSnapshot.timeAccess3.isEnabled();
            this.sundayStartHour = memSnapshot.timeAccess3.getStartHour();
            this.sundayStartMinute = memSnapshot.timeAccess3.getStartMinute();
            this.sundayEndHour = memSnapshot.timeAccess3.getEndHour();
            this.sundayEndMinute = memSnapshot.timeAccess3.getEndMinute();
        }
    }

    /**
     * Copies the whole hardware group including all three dates, so afterwards this object's date
     * of record equals the remote's.
     */
    private void copyHardwareProgrammingFields(@NonNull EKDeviceSnapshot remoteSnapshot) {
        this.hardwareReadDate = remoteSnapshot.hardwareReadDate;
        this.hardwareProgramDate = remoteSnapshot.hardwareProgramDate;
        this.localHardwareProgramDate = remoteSnapshot.localHardwareProgramDate;

        this.batteryPercent = remoteSnapshot.batteryPercent;
        this.batteryReadDate = remoteSnapshot.batteryReadDate;

        this.shackleCode = remoteSnapshot.shackleCode;
        this.cbsCode = remoteSnapshot.cbsCode;
        this.requireFeedback = remoteSnapshot.requireFeedback;
        this.requireCbs = remoteSnapshot.requireCbs;
        this.timedAccessEnabled = remoteSnapshot.timedAccessEnabled;

        this.weekdayAccessEnabled = remoteSnapshot.weekdayAccessEnabled;
        this.weekdayStartHour = remoteSnapshot.weekdayStartHour;
        this.weekdayStartMinute = remoteSnapshot.weekdayStartMinute;
        this.weekdayEndHour = remoteSnapshot.weekdayEndHour;
        this.weekdayEndMinute = remoteSnapshot.weekdayEndMinute;

        this.saturdayAccessEnabled = remoteSnapshot.saturdayAccessEnabled;
        this.saturdayStartHour = remoteSnapshot.saturdayStartHour;
        this.saturdayStartMinute = remoteSnapshot.saturdayStartMinute;
        this.saturdayEndHour = remoteSnapshot.saturdayEndHour;
        this.saturdayEndMinute = remoteSnapshot.saturdayEndMinute;

        this.sundayAccessEnabled = remoteSnapshot.sundayAccessEnabled;
        this.sundayStartHour = remoteSnapshot.sundayStartHour;
        this.sundayStartMinute = remoteSnapshot.sundayStartMinute;
        this.sundayEndHour = remoteSnapshot.sundayEndHour;
        this.sundayEndMinute = remoteSnapshot.sundayEndMinute;
    }

    /**
     * Copies unconditionally, with no date or serial check; mergeSoftwareProgrammingFields is the
     * date-checked path.
     */
    public void copySoftwareProgrammingFields(@NonNull EKDeviceSnapshot remoteSnapshot) {
        this.softProgrammingChangeDate = remoteSnapshot.softProgrammingChangeDate;
        this.localSoftProgrammingChangeDate = remoteSnapshot.localSoftProgrammingChangeDate;

        this.showingNote = remoteSnapshot.showingNote;
        this.showingNoteExpirationDate = remoteSnapshot.showingNoteExpirationDate;

        this.mlsId = remoteSnapshot.mlsId;
        this.listingAddress = remoteSnapshot.listingAddress;
        this.mlsName = remoteSnapshot.mlsName;

        this.clientName = remoteSnapshot.clientName;
        this.occupantName = remoteSnapshot.occupantName;

        this.buyerMemo = remoteSnapshot.buyerMemo;
        this.agentMemo = remoteSnapshot.agentMemo;

        this.bcName = remoteSnapshot.bcName;
        this.bcCompany = remoteSnapshot.bcCompany;
        this.bcAddress = remoteSnapshot.bcAddress;
        this.bcCity = remoteSnapshot.bcCity;
        this.bcState = remoteSnapshot.bcState;
        this.bcPhone = remoteSnapshot.bcPhone;
        this.bcFax = remoteSnapshot.bcFax;
        this.bcEmail = remoteSnapshot.bcEmail;
    }

    /**
     * Equality uses only the serial number, so two snapshots with different settings but the same
     * serial are equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean retval = false;

        if(obj == null) { retval = false; }
        else if(!(obj instanceof EKDeviceSnapshot)) { retval = false; }
        else {
            EKDeviceSnapshot castObj = (EKDeviceSnapshot)obj;
            retval = this.serialNumber == castObj.serialNumber;
        }

        return retval;
    }

    /**
     * Replaces every stored field from server JSON. Both local write times are set to zero, so
     * freshly loaded data carries no pending local edits.
     */
    @Override
    public void fillFromJson(@NonNull JSONObject json) {
        this.serialNumber = UUJson.safeGetLong(json, SnapshotJsonKey.SerialNumber);
        // Server dates are converted to epoch milliseconds by SPDate.
        this.softProgrammingChangeDate = SPDate.parseServerDate(json, SnapshotJsonKey.SoftProgrammingChangeDate);
        this.localSoftProgrammingChangeDate = 0;
        this.showingNote = UUJson.safeGetString(json, SnapshotJsonKey.SupraShowingNote);
        this.showingNoteExpirationDate = SPDate.parseServerDate(json, SnapshotJsonKey.SupraShowingNoteExpirationDate);
        // a year of 2900 or later is treated as 'no expiration date'
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(new Date(this.showingNoteExpirationDate));
        // A year of 2900 or later means no expiration, so zero is stored instead of the far-future
        // date.
        if(cal.get(Calendar.YEAR) >= 2900) {
            this.showingNoteExpirationDate = 0;
        }
        this.mlsId = UUJson.safeGetString(json, SnapshotJsonKey.ListingId);
        this.listingAddress = UUJson.safeGetString(json, SnapshotJsonKey.ListingAddress);
        this.mlsName = UUJson.safeGetString(json, SnapshotJsonKey.MlsName);

        this.clientName = UUJson.safeGetString(json, SnapshotJsonKey.ClientName);
        this.occupantName = UUJson.safeGetString(json, SnapshotJsonKey.OccupantName);

        this.agentMemo = UUJson.safeGetString(json, SnapshotJsonKey.AgentMemo);
        this.buyerMemo = UUJson.safeGetString(json, SnapshotJsonKey.BuyerMemo);

        this.bcName = UUJson.safeGetString(json, SnapshotJsonKey.BcAgentName);
        this.bcCompany = UUJson.safeGetString(json, SnapshotJsonKey.BcOfficeName);
        this.bcAddress = UUJson.safeGetString(json, SnapshotJsonKey.BcAddress);
        this.bcCity = UUJson.safeGetString(json, SnapshotJsonKey.BcCity);
        this.bcState = UUJson.safeGetString(json, SnapshotJsonKey.BcState);
        this.bcPhone = UUJson.safeGetString(json, SnapshotJsonKey.BcPhone);
        this.bcFax = UUJson.safeGetString(json, SnapshotJsonKey.BcFax);
        this.bcEmail = UUJson.safeGetString(json, SnapshotJsonKey.BcEmail);

        // The default of "Y" makes a missing key read as true; any value other than Y, in either
        // case, reads as false.
        this.report = UUJson.safeGetString(json, SnapshotJsonKey.Report, "Y").equalsIgnoreCase("Y");
        this.showing = UUJson.safeGetString(json, SnapshotJsonKey.Showing, "Y").equalsIgnoreCase("Y");

        this.hardwareProgramDate = SPDate.parseServerDate(json, SnapshotJsonKey.Progdate);
        this.hardwareReadDate = SPDate.parseServerDate(json, SnapshotJsonKey.ReadDate);
        this.localHardwareProgramDate = 0;

        this.shackleCode = UUJson.safeGetString(json, SnapshotJsonKey.shackle);
        this.timedAccessEnabled = UUJson.safeGetBool(json, SnapshotJsonKey.TimedAccessOn);

        // The three numbered key groups map in order to the weekday, Saturday and Sunday windows.
        EKTimeAccess monToFri = parseTimeAccess(json, SnapshotJsonKey.timedaccessdays1, SnapshotJsonKey.starttime1, SnapshotJsonKey.endtime1);
        this.weekdayAccessEnabled = monToFri.isEnabled();
        this.weekdayStartHour = monToFri.getStartHour();
        this.weekdayStartMinute = monToFri.getStartMinute();
        this.weekdayEndHour = monToFri.getEndHour();
        this.weekdayEndMinute = monToFri.getEndMinute();

        EKTimeAccess sat = parseTimeAccess(json, SnapshotJsonKey.timedaccessdays2, SnapshotJsonKey.starttime2, SnapshotJsonKey.endtime2);
        this.saturdayAccessEnabled = sat.isEnabled();
        this.saturdayStartHour = sat.getStartHour();
        this.saturdayStartMinute = sat.getStartMinute();
        this.saturdayEndHour = sat.getEndHour();
        this.saturdayEndMinute = sat.getEndMinute();

        EKTimeAccess sun = parseTimeAccess(json, SnapshotJsonKey.timedaccessdays3, SnapshotJsonKey.starttime3, SnapshotJsonKey.endtime3);
        this.sundayAccessEnabled = sun.isEnabled();
        this.sundayStartHour = sun.getStartHour();
        this.sundayStartMinute = sun.getStartMinute();
        this.sundayEndHour = sun.getEndHour();
        this.sundayEndMinute = sun.getEndMinute();

        this.requireCbs = UUJson.safeGetBool(json, SnapshotJsonKey.cbson);
        this.cbsCode = UUJson.safeGetString(json, SnapshotJsonKey.cbs);

        this.requireFeedback = UUJson.safeGetBool(json, SnapshotJsonKey.AskForFeedback);
        this.batteryPercent = UUJson.safeGetInt(json, SnapshotJsonKey.BatteryCapacity);
        this.batteryReadDate = SPDate.parseServerDate(json, SnapshotJsonKey.BatteryCapacityDate);
    }

    @NonNull
    @Override
    public JSONObject toJsonObject() {
        // Writes fields back under the same keys fillFromJson reads. Each date is written only
        // when nonzero, and each local write time is preferred over its server date.
        JSONObject retval = new JSONObject();
        safePut(retval, SnapshotJsonKey.SerialNumber, this.serialNumber);

        // Example: local 0 and server 200 writes the server date, while local 100 and server 200
        // writes the local date. When both are zero the key is left out.
        if(this.localSoftProgrammingChangeDate != 0) {
            String displayDate = SPDate.formatServerDate(this.localSoftProgrammingChangeDate);
            safePut(retval, SnapshotJsonKey.SoftProgrammingChangeDate, displayDate);
        } else if(this.softProgrammingChangeDate != 0) {
            String displayDate = SPDate.formatServerDate(this.softProgrammingChangeDate);
            safePut(retval, SnapshotJsonKey.SoftProgrammingChangeDate, displayDate);
        }

        safePut(retval, SnapshotJsonKey.SupraShowingNote, this.showingNote);

        if(this.showingNoteExpirationDate != 0) {
            String displayDate = SPDate.formatServerDate(this.showingNoteExpirationDate);
            safePut(retval, SnapshotJsonKey.SupraShowingNoteExpirationDate, displayDate);
        }

        safePut(retval, SnapshotJsonKey.ListingId, this.mlsId);
        safePut(retval, SnapshotJsonKey.ListingAddress, this.listingAddress);
        safePut(retval, SnapshotJsonKey.MlsName, this.mlsName);

        safePut(retval, SnapshotJsonKey.ClientName, this.clientName);
        safePut(retval, SnapshotJsonKey.OccupantName, this.occupantName);

        safePut(retval, SnapshotJsonKey.AgentMemo, this.agentMemo);
        safePut(retval, SnapshotJsonKey.BuyerMemo, this.buyerMemo);

        safePut(retval, SnapshotJsonKey.BcAgentName, this.bcName);
        safePut(retval, SnapshotJsonKey.BcOfficeName, this.bcCompany);
        safePut(retval, SnapshotJsonKey.BcAddress, this.bcAddress);
        safePut(retval, SnapshotJsonKey.BcCity, this.bcCity);
        safePut(retval, SnapshotJsonKey.BcState, this.bcState);
        safePut(retval, SnapshotJsonKey.BcPhone, this.bcPhone);
        safePut(retval, SnapshotJsonKey.BcFax, this.bcFax);
        safePut(retval, SnapshotJsonKey.BcEmail, this.bcEmail);

        // Booleans go out as the same Y/N strings that fillFromJson accepts.
        safePut(retval, SnapshotJsonKey.Report, this.report ? "Y" : "N");
        safePut(retval, SnapshotJsonKey.Showing, this.showing ? "Y" : "N");

        if(this.localHardwareProgramDate != 0) {
            String displayDate = SPDate.formatServerDate(this.localHardwareProgramDate);
            safePut(retval, SnapshotJsonKey.Progdate, displayDate);
        } else if(this.hardwareProgramDate != 0) {
            String displayDate = SPDate.formatServerDate(this.hardwareProgramDate);
            safePut(retval, SnapshotJsonKey.Progdate, displayDate);
        }

        if(this.hardwareReadDate != 0) {
            String displayDate = SPDate.formatServerDate(this.hardwareReadDate);
            safePut(retval, SnapshotJsonKey.ReadDate, displayDate);
        }

        safePut(retval, SnapshotJsonKey.shackle, this.shackleCode);
        safePut(retval, SnapshotJsonKey.TimedAccessOn, this.timedAccessEnabled);
        // Each window goes through its builder, so a window whose flag is off is written in the
        // disabled form even if hours and minutes are stored.
        appendTimeAccess(retval, weekdayTimeAccess(), SnapshotJsonKey.timedaccessdays1, SnapshotJsonKey.starttime1, SnapshotJsonKey.endtime1);
        appendTimeAccess(retval, saturdayTimeAccess(), SnapshotJsonKey.timedaccessdays2, SnapshotJsonKey.starttime2, SnapshotJsonKey.endtime2);
        appendTimeAccess(retval, sundayTimeAccess(), SnapshotJsonKey.timedaccessdays3, SnapshotJsonKey.starttime3, SnapshotJsonKey.endtime3);

        safePut(retval, SnapshotJsonKey.cbson, this.requireCbs);
        safePut(retval, SnapshotJsonKey.cbs, this.cbsCode);

        safePut(retval, SnapshotJsonKey.AskForFeedback, this.requireFeedback);
        safePut(retval, SnapshotJsonKey.BatteryCapacity, this.batteryPercent);

        if(this.batteryReadDate != 0) {
            String displayDate = SPDate.formatServerDate(this.batteryReadDate);
            safePut(retval, SnapshotJsonKey.BatteryCapacityDate, displayDate);
        }

        return retval;
    }

    /**
     * An enabled window writes its day flags and the BCD-encoded start and end times. A disabled
     * one writes 0xff as its days and zero for both times.
     */
    private void appendTimeAccess(@NonNull JSONObject retval,
                                  @NonNull EKTimeAccess access,
                                  @NonNull Object dayKey,
                                  @NonNull Object startTimeKey,
                                  @NonNull Object endTimeKey) {
        if(access.isEnabled()) {
            safePut(retval, dayKey, access.getDayFlags());
            safePut(retval, startTimeKey, access.bcdStartTime());
            safePut(retval, endTimeKey, access.bcdEndTime());
        } else {
            safePut(retval, dayKey, 0xff);
            safePut(retval, startTimeKey, 0x0000);
            safePut(retval, endTimeKey, 0x0000);
        }
    }

    /**
     * Reads a window from three integers. Day flags pass through unchanged, and each time is split
     * as a decimal hour-and-minute number.
     */
    private EKTimeAccess parseTimeAccess(@NonNull JSONObject json,
                                         @NonNull Object dayKey,
                                         @NonNull Object startTimeKey,
                                         @NonNull Object endTimeKey) {
        int days = UUJson.safeGetInt(json, dayKey);
        int startTime = UUJson.safeGetInt(json, startTimeKey);
        int endTime = UUJson.safeGetInt(json, endTimeKey);

        // Example: 1730 gives 17 and 30, and 905 gives 9 and 5; a value of 0 gives 0:00.
        int startHour = startTime / 100;
        int startMinute = startTime % 100;
        int endHour = endTime / 100;
        int endMinute = endTime % 100;

        return new EKTimeAccess(startHour, startMinute, endHour, endMinute, days);
    }
}
