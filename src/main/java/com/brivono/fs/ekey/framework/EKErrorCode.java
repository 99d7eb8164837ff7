/*
 * Collects integer error codes as constants whose groups follow numeric ranges, not declaration
 * order. The documented keybox range runs from 36864 to 37119 inclusive, 256 values, and app codes
 * start at 39424 with no upper bound defined. Success is 0 and lies in neither range. EKError
 * returns BluetoothDisabled, LocationPermissionsDenied and LocationServicesDisabled from its
 * precondition checks.
 */
package com.brivono.fs.ekey.framework;

/**
 * Holds only static constants, so callers compare raw ints, and any check against FirstKeyboxError
 * or FirstAppError has to be written by the caller.
 */
public final class EKErrorCode
{
	/**
	 * indicating no error.
	 */
	public static final int Success = 0;

	/**
	 * UnhandledError, Interrupted and NeedSystemCode take the descending values 39679, 39678 and
	 * 39677, which are all at least 39424 and so in the app range.
	 */
	public static final int UnhandledError = 39679;

	/**
	 * At 36986 this lies within the keybox range of 36864 to 37119, even though it is declared
	 * among the general codes.
	 */
	public static final int AccessHourRestriction = 36986;

	public static final int Interrupted = 39678;

	public static final int NeedSystemCode = 39677;

	/**
	 * Lower bound of the keybox error range.
	 */
	public static final int FirstKeyboxError = 36864;

	/**
	 * Upper bound of the keybox error range.
	 */
	public static final int LastKeyboxError = 37119;

	/**
	 * Lower bound of the app error range.
	 */
	public static final int FirstAppError = 39424;

	/**
	 * From here through KeyContainerTimeout every value lies between 36864 and 37119, so a keybox
	 * range check accepts each of them, for example BadCommand at 36908.
	 */
	public static final int BadCodeLockout = 36980;

	public static final int BadCookieLockout = 36929;

	public static final int BadCommand = 36908;

	public static final int BadConfigCookie = 36931;

	public static final int BadIdCookie = 36930;

	public static final int BadCookie = 36902;

	public static final int KeyExpired = 36903;

	public static final int ChargePumpFailure = 36988;

	public static final int NotEnoughData = 36904;

	public static final int CommandDenied = 36905;

	public static final int UnknownCookieType = 36906;

	public static final int InvalidOperationMode = 36907;

	public static final int InvalidExpirationCode = 36909;

	public static final int RemoteCookieExpired = 36910;

	public static final int RemoteCookieOld = 36911;

	public static final int CopyProtectionViolation = 36934;

	public static final int NotOwnerOfKeybox = 36932;

	public static final int InvalidChallengeResponse = 36933;

	public static final int KeyLockedOut = 36937;

	public static final int ClockNotAdjusted = 36936;

	public static final int NoPublicInformationArea = 36935;

	public static final int CryptoKeysAlreadyRolled = 36938;

	public static final int EepromFailed = 36972;

	public static final int ReadWritePermissionDenied = 36971;

	public static final int InvalidMemoryAddress = 36970;

	public static final int NoMoreEntries = 36990;

	public static final int LowBatteryChargePump = 36992;

	public static final int InvalidTime = 36991;

	public static final int InvalidUpdateCode = 36989;

	public static final int IncorrectProgrammingCode = 36979;

	public static final int IncorrectShackle = 36978;

	public static final int IncorrectPin = 36977;

	public static final int WrongCbsCode = 36983;

	public static final int WrongPermissions = 36984;

	public static final int WrongSerialOrSysCode = 36985;

	public static final int KeyNotUpdated = 36982;

	public static final int ObtainKeyLockout = 36981;

	public static final int KeyContainerTimeout = 36987;

	/**
	 * From ParseFailed on, every value is 39424 or higher, which puts it in the app range;
	 * declaration order does not follow value order, as NoDevicesFound at 39425 comes after
	 * ReceiveTimeout at 39442.
	 */
	public static final int ParseFailed = 39430;

	public static final int KPinLookupFailure = 39431;

	public static final int SendIoError = 39429;

	public static final int ReceiveIoError = 39428;

	public static final int ReceiveTimeout = 39442;

	public static final int InvalidFrame = 39426;

	public static final int InvalidFrameAck = 39427;

	public static final int NoDevicesFound = 39425;

	public static final int NoAuthCookies = 39438;

	public static final int NoResponse = 39441;

	public static final int AuthorizationCookieLookupFailure = 39443;

	public static final int CookieLookupFailure = 39435;

	public static final int ConnectFailed = 39471;

	public static final int KpinVerifyFailed = 39472;

	/**
	 * Together with BluetoothDisabled these are the codes EKError.checkForBluetoothErrors can
	 * return, and BluetoothDisabled is reported first when several preconditions fail.
	 */
	public static final int LocationServicesDisabled = 39473;

	public static final int LocationPermissionsDenied = 39474;

	public static final int BrokerCommandPending = 39462;

	public static final int StartBrokerSessionError = 39465;

	public static final int BrokerSessionLocked = 39464;

	public static final int BluetoothServiceDiscoveryFailed = 39456;

	public static final int BluetoothConnectionLost = 39447;

	public static final int PdaEncryptionKeyLookupFailure = 39459;

	public static final int ProgramWrongKeybox = 39446;

	public static final int BluetoothDisabled = 39444;

	public static final int BluetoothBondFailed = 39450;

	public static final int BluetoothSetPairingConfirmationFailed = 39451;

	public static final int BluetoothSetTrustFailed = 39452;

	public static final int BluetoothRemoveBondFailed = 39453;

	public static final int BluetoothSetPinFailed = 39454;

	public static final int BluetoothConnectTimeout = 39457;

	/**
	 * At 40285 this is the highest value here; since the app range has no upper bound, a check of
	 * code at least 39424 accepts it and would also accept EKError's codes 41467 to 41471.
	 */
	public static final int FobIrdaFailure = 40285;

	/**
	 * The Btle codes fall between 39466 and 39470, just below ConnectFailed at 39471 in value
	 * though not in declaration order.
	 */
	public static final int BtleCharacteristicsNotifyStateSetupFailed = 39468;

	public static final int BtleServiceDiscoveryFailed = 39466;

	public static final int BtleServiceNotFound = 39469;

	public static final int BtleCharacteristicsNotFound = 39470;
}
