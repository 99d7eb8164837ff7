/*
 * Wraps an integer code in an error object and sorts UUError instances into categories: it builds
 * errors for the Bluetooth and location preconditions, creates UUError values under its own
 * DOMAIN, and tests either server-reported SPApiErrorCode values or its own skipped-update codes.
 * Every helper is static and keeps no state between calls; the only instance state is errorCode,
 * which the constructor sets.
 */
package com.brivono.fs.ekey.framework;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import supra.framework.SPApiErrorCode;
import supra.framework.SPError;

import uu.toolbox.bluetooth.UUBluetoothError;
import uu.toolbox.core.UUError;
import uu.toolbox.logging.UULog;

public class EKError
{
	public static final String DOMAIN = "EKErrorDomain";

	/**
	 * An exception from the system service lookup is logged and counted as disabled, and so is a
	 * missing BluetoothManager or adapter, so callers get false rather than an exception.
	 */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	private static boolean isBluetoothEnabled(@NonNull Context context)
	{
		try
		{
			BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

			if (btManager != null)
			{
				BluetoothAdapter adapter = btManager.getAdapter();

				return (adapter != null && adapter.isEnabled());
			}
		}
		catch (Exception e)
		{
			UULog.error(EKError.class, "isBluetoothEnabled", e);
		}

		return false;
	}

	/**
	 * The checks run in a fixed order and the first failure wins: with Bluetooth off,
	 * BluetoothDisabled is returned even if location permissions are also missing. A null result
	 * means all three checks passed.
	 */
	@Nullable
	public static EKError checkForBluetoothErrors(@NonNull Context context)
	{
		if (!isBluetoothEnabled(context))
		{
			return new EKError(EKErrorCode.BluetoothDisabled);
		}

		if (!EKFramework.sharedInstance().hasAnyLocationPermissions())
		{
			return new EKError(EKErrorCode.LocationPermissionsDenied);
		}

		if (!EKFramework.sharedInstance().areLocationServicesEnabled())
		{
			return new EKError(EKErrorCode.LocationServicesDisabled);
		}

		return null;
	}

	/**
	 * Builds a UUError in DOMAIN, which isUpdateKeySkippedError and shouldRescheduleSkippedSync
	 * require before they look at the code.
	 */
	@NonNull
	public static UUError error(int code)
	{
		return new UUError(DOMAIN, code);
	}

	/**
	 * Null maps to null, and any non-null Bluetooth error becomes an EKError with code -1 whatever
	 * its details.
	 */
	public static EKError fromBluetoothError(@Nullable UUBluetoothError error)
	{
		if (error == null)
		{
			return null;
		}
		else
		{
			return new EKError(-1);
		}
	}

	/**
	 * Neither name nor reason is read, and the result always carries code -2.
	 */
	public static EKError invalidParamError(@NonNull String name, @NonNull String reason)
	{
		return new EKError(-2);
	}

	public EKError(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public static boolean isAlertsDisabledError(@Nullable UUError error)
	{
		return SPError.isServerUnderlyingError(error, SPApiErrorCode.KeyApiKeyAlertDisabled);
	}

	/**
	 * The domain is checked before the code, so an error from another domain that carries 41469
	 * still returns false.
	 */
	public static boolean isUpdateKeySkippedError(@Nullable UUError error)
	{
		if (error != null && EKError.DOMAIN.equals(error.getDomain()))
		{
			switch (error.getCode())
			{
				case UpdateKeySkippedAutosyncDisabled:
				case UpdateKeySkippedKeyDisabled:
				case UpdateKeySkippedNoInitialSync:
				case UpdateKeySkippedNoLocalAuth:
				case UpdateKeySkippedSyncActive:
					return true;
			}
		}

		return false;
	}

	/**
	 * A null result from SPError.getServerUnderlyingError falls through to false, and the next two
	 * checks follow the same pattern.
	 */
	public static boolean isUpgradeCCError(@Nullable UUError error)
	{
		SPApiErrorCode apiErrorCode = SPError.getServerUnderlyingError(error);

		if (apiErrorCode != null)
		{
			switch (apiErrorCode)
			{
				case SupraNetApiKeyholderCCerror:
				case SupraNetApiUnpaidBalance:
					return true;
			}
		}

		return false;
	}

	public static boolean isUpgradeContactSupportError(@Nullable UUError error)
	{
		SPApiErrorCode apiErrorCode = SPError.getServerUnderlyingError(error);

		if (apiErrorCode != null)
		{
			switch (apiErrorCode)
			{
				case SupraNetApiARHistoryError:
				case SupraNetApiAssignKeyError:
				case SupraNetApiBillingError:
				case SupraNetApiCMAMasterNumber:
				case SupraNetApiDocumentError:
				case SupraNetApiKeyNotAssigned:
				case SupraNetApiOracleServiceError:
				case SupraNetApiPriceError:
				case SupraNetApiTraingKeyNotAllowed:
				case SupraNetApiUpgradeNotAllowed:
					return true;
			}
		}

		return false;
	}

	public static boolean isUpgradeInvalidPinError(@Nullable UUError error)
	{
		return SPError.isServerUnderlyingError(error, SPApiErrorCode.SupraNetApiInvalidPin);
	}

	public static boolean isUpgradeKeyholderLeaseError(@Nullable UUError error)
	{
		SPApiErrorCode apiErrorCode = SPError.getServerUnderlyingError(error);

		if (apiErrorCode != null)
		{
			switch (apiErrorCode)
			{
				case SupraNetApiNotKeyholderLease:
					return true;
			}
		}

		return false;
	}

	/**
	 * Narrower than isUpdateKeySkippedError: a DOMAIN error with code 41469 returns true in both,
	 * while one with 41467 counts as skipped but is not rescheduled.
	 */
	public static boolean shouldRescheduleSkippedSync(@Nullable UUError error)
	{
		return (error != null && EKError.DOMAIN.equals(error.getDomain()) && error.getCode() == EKError.UpdateKeySkippedSyncActive);
	}

	/**
	 * The five skipped-update codes run from 41467 to 41471 without a gap and are meant for
	 * UUErrors made by error(int) in DOMAIN, apart from the EKErrorCode values.
	 */
	public static final int UpdateKeySkippedNoInitialSync = 41467;
	public static final int UpdateKeySkippedKeyDisabled = 41468;
	public static final int UpdateKeySkippedSyncActive = 41469;
	public static final int UpdateKeySkippedNoLocalAuth = 41470;
	public static final int UpdateKeySkippedAutosyncDisabled = 41471;

	/**
	 * Public and mutable; it holds either an EKErrorCode constant or the -1 or -2 set by the
	 * factories above.
	 */
	public int errorCode;
}
