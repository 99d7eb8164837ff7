/*
 * Enumerates the key names for values kept in secure storage. The constants carry no data of their
 * own, and because SPSecureStorage methods accept any Object as a key, these constants can be
 * passed to them directly.
 */
package supra.framework.db;

public enum SPSecureStorageKeys
{
    AuthCode,
    AuthorizationId,
    AuthApiEncryptionKey,
    AuthApiEncryptionIv,
    ApiHost,
    ApiAppId,
    ApiSalt,
    SyncCode,
    KPin,
    NetworkTimeout,
    Jwt,
    JwtClaimMlsId,
    JwtClaimMember,
    JwtClaimPod,
    JwtClaimServiceLevel,
    JwtClaimSystemCode,
    JwtClaimSerialNumber,
    JwtClaimValidStart,
    JwtClaimValidEnd,
    JwtClaimDebugEnabled,
    LegacySerialNumber,
    LegacySystemCode,
    LegacyEncryptedKPin,
    AgentBranding,
    PushToken,
    KeyLockoutTimestamp,
    KeyLockoutDuration,
    DeveloperRenewJwtIfExpired,
    JwtClaimSupraPaid,
    JwtClaimInCollection,
    JwtClaimBillPayUrl,
    JwtClaimESyncRole,

}
