package com.brivono.fs.ekey.framework.device;

/**
 * Broker Command ID
 */
public enum TRBrokerCommandId
{
    /**
     * The first value is the 8-bit code written as the command's first byte. The second is the
     * expected response size copied into expectedResponseSize. Codes must stay unique and within
     * 0x00 to 0xFF.
     */
    StartConnection         (0x30, 0x32), //  Start Connection
    SendIdentity            (0x31, 0x02), //  Send Identity
    SendConfiguration       (0x32, 0x06), //  Send Configuration
    CryptoUpdate            (0x33, 0x32), //  Crypto Update
    CloseConnection         (0x35, 0x02), //  Close Connection
    RemoteProgram           (0x36, 0x02), //  Remote Program
    /**
     * -1 is used for the read commands in place of a fixed response size.
     */
    ReadMemory              (0x40, -1), //  ReadMemory
    ReadMemoryError         (0x42, -1), //  Read Memory Error
    WriteMemory             (0x44, 0x02), //  Write Memory
    ObtainKey               (0x4A, 0x02), //  ObtainKey
    ObtainKeyAuthorize      (0x4B, 0x02), //  Obtain Key Authorize
    ObtainKeyExecute        (0x4C, 0x02), //  Obtain Key Execute
    ReleaseShackle          (0x4D, 0x02), //  ReleaseShackle
    ReleaseShackleExecute   (0x4E, 0x02), //  Release Shackle Execute

    ReadActivitySingle      (0x53, 0x30), //  Read activity log (single format)

    ReadRtc                 (0x48, -1),
    WriteRtc                (0x49, 0x02),
    VerifyCode              (0x58, 0x02);

    int code;
    int responseSize;
    
    TRBrokerCommandId(int code, int responseSize)
    {
        this.code = code;
        this.responseSize = responseSize;
    }
}
