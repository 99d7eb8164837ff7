/*
 * Gives each API error a fixed integer code and converts between the constant and its raw number
 * in both directions. The codes fall into blocks of thousands: single digits for general API and
 * JWT errors, then the 1000s, 2000s, 3000s, 4000s and 5000s for the Auth, HomeTour, Key, Listing
 * and SupraNet groups. No two constants share a number, so a lookup finds at most one match.
 */
package supra.framework;

import androidx.annotation.Nullable;

public enum SPApiErrorCode
{
	ApiInputValidationError(0),
	ContractValidationError(1),
	ApiCallNotAvailable(2),
	ApiCallerNotPermitted(3),
	ApiUnauthenticated(4),
	AuthenticationJwtExpired(5),
	AuthenticationJwtInvalid(6),
	AuthenticationJwtNotPermitted(7),
	AuthenticationJwtSystemError(8),
	
	AuthApiUnhandledError(1000),
	AuthApiUnauthorizedLegacyID( 1001),
	AuthApiUnauthorizedHardware( 1002),
	AuthApiUnauthorizedSyncCode( 1003),
	AuthApiUnauthorizedChallenge( 1004),
	AuthApiUnauthorizedByrAgent( 1005),
	AuthApiUnauthorizedNotFound( 1006),
	AuthApiUnauthorizedKNotGood( 1007),
	AuthApiUnauthorizedLNotGood( 1008),
	AuthApiUnauthorizedAuthData( 1009),
	AuthApiUnauthorizedIDHeader( 1010),
	AuthApiUnauthorizedLockout( 1011),
	AuthApiUnauthorizedInvalidJwt( 1012),
	AuthApiUnauthorizedKMigrated( 1013),
	AuthApiUnauthorizedKDowngrade( 1014),
	AuthApiKeyholderDisabled( 1015),
	AuthApiPINIncorrect( 1100),
	
	HomeTourApiUnhandledError( 2000),
	HomeTourNotFound( 2001),
	AgentHomeToursCannotGet( 2002),
	HomeTourInviteCannotSend( 2003),
	HomeTourCannotDelete( 2004),
	HomeTourUpdate( 2005),
	HomeTourDuplicateEmail( 2006),
	
	HomeTourFeedbackCantAdd( 2100),
	HomeTourFeedbackCantUpdate( 2101),
	HomeTourFeedbackNotFound( 2102),
	HomeTourFeedbackCannotGet( 2103),
	HomeTourFeedbackExceedsMaxLimit( 2104),
	HomeTourFeedbackDuplicateCategory( 2105),
	
	HomeTourListingNotAuthorized( 2200),
	HomeTourListingDuplicateLabel( 2201),
	
	HOmeTourRatingTemplateNotAuthorized( 2300),
	
	KeyApiUnhandledError( 3000),
	KeyApiImageUploadFailed( 3100),
	KeyApiKeyAlertDisabled( 3200),
	KeyApiInvalidPin( 3300),
	KeyAuthCodeNoData( 3400),
	KeyAuthCodeMultipleRecords( 3401),
	KeyAuthCodeLockOut( 3402),
	KeyAuthCodeInvalidPin( 3403),
	KeyAuthCodeInCollections( 3404),
	KeyAuthCodeKeyHolderInActive( 3405),
	KeyAuthCodeGenerationLimitReached( 3406),
	
	ListingApiUnhandledError( 4000),
	ListingApiNoUserFound( 4001),
	
	SupraNetApiKeyNotAssigned( 5000),
	SupraNetApiCMAMasterNumber( 5001),
	SupraNetApiUpgradeNotAllowed( 5002),
	SupraNetApiNotKeyholderLease( 5003),
	SupraNetApiBillingError( 5004),
	SupraNetApiPriceError( 5005),
	SupraNetApiARHistoryError( 5006),
	SupraNetApiUnpaidBalance( 5007),
	SupraNetApiKeyholderCCerror( 5008),
	SupraNetApiOracleServiceError( 5009),
	SupraNetApiDocumentError( 5010),
	SupraNetApiAssignKeyError( 5011),
	SupraNetApiInvalidPin( 5012),
	SupraNetApiTraingKeyNotAllowed( 5013);
	
	/**
	 * Set only by the constructor, so each constant keeps the number given in its declaration.
	 */
	private int rawErrorCode;
	
	SPApiErrorCode(int rawErrorCode)
	{
		this.rawErrorCode = rawErrorCode;
	}
	
	/**
	 * Checks every constant in declaration order, so the cost grows with the enum's size. For
	 * example, 1011 gives AuthApiUnauthorizedLockout, while a number not declared here, such as 9
	 * or 1016, gives null, so callers must handle an unknown code.
	 */
	@Nullable
	public static SPApiErrorCode fromInt(int rawCode)
	{
		for(SPApiErrorCode code : values())
		{
			if (code.rawErrorCode == rawCode)
			{
				return code;
			}
		}
		return null;
	}
	
	public int getRawErrorCode()
	{
		return rawErrorCode;
	}
}
