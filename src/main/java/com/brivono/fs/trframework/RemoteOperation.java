/*
 * Lists the remote operations and tells which of them need authorization before they run.
 */
package com.brivono.fs.trframework;

enum RemoteOperation {
    None,
    Connect,
    Authenticate,
    RequestOpen,
    UpdateRtc,
    HostSession,
    WriteRtc,
    ReadBrokerConfig,
    ReadAllVersions,
    ReadOneVersion,
    WriteBrokerConfig,
    RemoteProgram,
    VerifyAuthPermission,
    ProgramBroker,
    FlashFirmware,
    ReadAuditLog,
    ReleaseShackle;

    /**
     * Only None, Connect, UpdateRtc and HostSession return false; every other value, WriteRtc
     * included, returns true.
     */
    boolean requiresAuthorization() {
        switch (this) {
            case None:
            case Connect:
            case UpdateRtc:
            case HostSession:
                return false;
            default:
                return true;
        }
    }
}
