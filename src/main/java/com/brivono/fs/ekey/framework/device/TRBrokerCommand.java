package com.brivono.fs.ekey.framework.device;

import androidx.annotation.NonNull;

import com.brivono.fs.trframework.BitConverter;

import uu.toolbox.core.UUData;
import uu.toolbox.logging.UULog;

/**
 * Crypto broker command
 */
@SuppressWarnings("SameParameterValue")
public class TRBrokerCommand
{
    // public members ---------------------------------------------------------
    public int commandId;
    public int ackCommandId;
    // Error ID expected in the Ack
    public int ackErrorId;
    public int expectedResponseSize;
    
    // private members --------------------------------------------------------
    private byte[] buffer;
    private int length;

    // package methods --------------------------------------------------------
    
    /**
     * constructor, with only one method (command ID and expected Ack command)
     */
    TRBrokerCommand(@NonNull TRBrokerCommandId commandId)
    {
        // The command's own ID also becomes ackErrorId.
        this(commandId, commandId);
    }

    /**
     * constructor
     */
    TRBrokerCommand(@NonNull TRBrokerCommandId commandId, @NonNull TRBrokerCommandId expectedAckCommandId)
    {
        // The buffer starts at 1024 bytes. length counts only the bytes written, so the array is
        // usually larger than the command.
        this.buffer = new byte[1024];
        this.length = 0;

        this.commandId = commandId.code;
        // ackCommandId is always this command's own code; the second argument only sets
        // ackErrorId.
        this.ackCommandId = commandId.code; // Ack reply has the same command ID
        this.ackErrorId = expectedAckCommandId.code;
        this.expectedResponseSize = commandId.responseSize;

        // write an 8-bit command ID
        this.writeUInt8(this.commandId);

        UULog.debug(this.getClass(),"ctor", "Creating broker command, commandId: " + commandId + ", ackErrorId: " + expectedAckCommandId);
    }
    
    /**
     * ensure capacity
     */
    private void ensureCapacity(int writeSize)
    {
        // Growth doubles the buffer, or more if the write needs it, and copies only the bytes written so far.
        if ((this.length + writeSize) > this.buffer.length)
        {
            byte[] newBuffer = new byte[Math.max(this.buffer.length * 2, this.length + writeSize)];
            BitConverter.copyBytes(this.buffer, 0, newBuffer, 0, this.length);
            this.buffer = newBuffer;
        }
    }
    
    /**
     * write bytes
     */
    void writeBytes(@NonNull byte[] data)
    {
        this.ensureCapacity(data.length);
        this.length += BitConverter.copyBytes(data, 0, this.buffer, this.length, data.length);
    }
    
    /**
     * write signed byte
     */
    void writeByte(byte data)
    {
        this.ensureCapacity(1);
        this.length += BitConverter.putInt8(this.buffer, this.length, data);
    }

    /**
     * write UInt16 (big endian vs. little endian) in buffer
     */
    void writeUInt16(int data, int bigEndian)
    {
        this.ensureCapacity(2);
        this.length += BitConverter.putUInt16(bigEndian, this.buffer, this.length, data);
    }

    /**
     * write UInt32
     */
    void writeUInt32(long data, int bigEndian)
    {
        this.ensureCapacity(4);
        this.length += BitConverter.putUInt32(bigEndian, this.buffer, this.length, data);
    }

    /**
     * write UInt8
     */
    void writeUInt8(int data)
    {
        this.ensureCapacity(1);
        this.length += BitConverter.putUInt8(this.buffer, this.length, data);
    }
    
    /**
     * convert command to a byte array
     */
    @NonNull
    byte[] toByteArray()
    {
        byte[] result = null;
        try
        {
            // Returns a copy trimmed to the written length, so a command ID plus one UInt16 gives
            // three bytes. On any failure an empty array is returned, so callers never get null.
            result = UUData.subData(this.buffer, 0, this.length);
        }
        catch (Exception ex)
        {
            UULog.error(this.getClass(),"data", ex);
        }
        return (result == null) ? new byte[0] : result;
    }

}
