/*
 * Lists broker command types, each with the code that BrokerCommand writes as a frame's first
 * byte.
 */
package com.brivono.fs.trframework;

enum TrCommandType {
    StartConnection(0x30),
    SendIdentity(0x31),
    SendConfiguration(0x32),
    CloseConnection(0x35),
    RemoteProgram(0x36),
    ReadMemory(0x40),
    ReadMemoryError(0x42),
    WriteMemory(0x44),
    WriteRtc(0x49),
    ObtainKey(0x4a),
    ObtainKeyAuthorize(0x4b),
    ObtainKeyExecute(0x4c),
    ReleaseShackle(0x4d),
    ReleaseShackleExecute(0x4e),
    HostCommand(0x4f),
    ReadActivitySingle(0x53),
    VerifyCode(0x58),
    SendFirmwareLine(0x59),
    GetVersion(0x66),
    GetDerivedPrivateEventKey(0x86);

    /**
     * BrokerCommand reads this directly. Each constant has a distinct code.
     */
    int code;

    TrCommandType(int val) {
        code = val;
    }
}
