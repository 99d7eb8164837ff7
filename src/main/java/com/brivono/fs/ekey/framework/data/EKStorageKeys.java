/*
 * Declares a fixed set of constants with no fields or methods. A constant's name() and ordinal()
 * come only from its spelling and position, so renaming or reordering one changes those values
 * wherever they were stored or compared.
 */
package com.brivono.fs.ekey.framework.data;

public enum EKStorageKeys
{
    TrustKeyTime,
    AlertConfig,
    DaylightSavingEnabled,
    DaylightSavingOffset,
    UpgradeToProEnabled,
    PromoModeEnabled,
    BuyerModuleEnabled,

    ListingRosterSupported,
    BackreadCount,
    FinancialApiUrl,
    EndOfShowingNagWaitTime,
    EndOfShowingNagSnoozeTime,
    EndOfShowingTimeout,
    DataAtTheDoorTrackingGrace,
    InventoryChangeDate,
    LocalInventoryChangeDate,
    /**
     * Its name() begins with a lowercase letter, unlike the others, and string comparisons against
     * it are case-sensitive.
     */
    activeEndOfShowingTracking,
    LastDataAtTheDoor,
    EndOfShowingMonitorRadius,

    AutomaticUpdateEnabled,

    LocationTrackingEnabled,

    AudioFeedbackEnabled,
    VibrateFeedbackEnabled,
    NotificationsEnabled,
    CbsInputEnabled,

    DownloadListingsEnabled,
    DownloadRosterEnabled,

    BiometricsEnabled,
    SavePinEnabled,

    SavedPin,
    SavedPinDate,

    DebugEnabled,
    FieldHeaderVersion,
    UpdateCodeTimestamp,
    KeyState,
    DkScanningConfig,
    SuprawebUrl,
    LastLocationPermissionsAskTime,
    LocationPermissionRequestFrequency,
    AutoSyncJobFrequency,
    DeviceCommMode,
    SppConnectDelay,
    SyncCycleTestEnabled,

    BillPayUrl,
}
