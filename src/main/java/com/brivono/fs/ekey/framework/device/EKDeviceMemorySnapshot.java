/*
 * Holds a device's settings and status in memory, turns the writable settings into device memory
 * blocks, and passes the whole state between Android components as a Parcelable. copySessionData
 * fills only the identity, battery and crypto-version fields from a session summary, while the
 * setters change individual bits of eFlags and operationalFlags. writeBlocks then packs eFlags and
 * the keybox settings into two blocks in a fixed order. The Parcel constructor reads the fields
 * back in exactly the order writeToParcel writes them.
 */
package com.brivono.fs.ekey.framework.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.framework.core.EKCbsCodeParser;
import com.brivono.fs.trframework.BitConverter;

import java.util.ArrayList;

public class EKDeviceMemorySnapshot implements Parcelable {
    public long timestamp;
    /**
     * Fixed at 11 bytes and final, so copySessionData and the Parcel constructor fill this array
     * in place instead of replacing it.
     */
    public final byte[] rawBatteryStatus = new byte[11];
    public short familyCode;
    public short productCode;
    public short firmwareVersion;
    public long systemCode;
    public int cryptoVersionKSys;
    public int cryptoVersionKOld;
    public byte eFlags;
    public String cbsCode;
    public String shackleCode;
    public int operationalFlags;
    /**
     * The three time-access entries are final and are filled or read in place through their get
     * and put methods.
     */
    public final EKTimeAccess timeAccess1 = new EKTimeAccess();
    public final EKTimeAccess timeAccess2 = new EKTimeAccess();
    public final EKTimeAccess timeAccess3 = new EKTimeAccess();

    public long serialNumber;

    private boolean isEFlagSet(int bitNumber) {
        return BitConverter.isBitSet(eFlags, bitNumber);
    }

    private boolean isOperationalFlagSet(int bitNumber) {
        return BitConverter.isBitSet(operationalFlags, bitNumber);
    }

    /**
     * Copies only the identity, battery and crypto-version fields; serialNumber, the flags, the
     * codes and the time-access entries keep their current values. The battery bytes are copied
     * into this object's own array, so the snapshot does not share the source array.
     */
    public void copySessionData(@NonNull EKDeviceSessionSummary sessionData) {
        this.timestamp = sessionData.snapshot.timestamp;
        BitConverter.copyBytes(sessionData.snapshot.rawBatteryStatus, 0, rawBatteryStatus, 0, rawBatteryStatus.length);
        this.familyCode = sessionData.snapshot.familyCode;
        this.productCode = sessionData.snapshot.productCode;
        this.firmwareVersion = sessionData.snapshot.firmwareVersion;
        this.systemCode = sessionData.snapshot.systemCode;
        this.cryptoVersionKSys = sessionData.snapshot.cryptoVersionKSys;
        this.cryptoVersionKOld = sessionData.snapshot.cryptoVersionKOld;
    }

    public int getRemainingBatteryLevel() {
        // Only offset 0 of the raw battery bytes is read here, through BitConverter.getBCD8; the
        // other bytes are carried along by copying and parceling.
        return BitConverter.getBCD8(this.rawBatteryStatus, 0);
    }

    public boolean isCbsRequired() {
        // CBS-required and timed access share operationalFlags, as bits 1 and 2, while feedback
        // uses bit 2 of the separate eFlags byte.
        return isOperationalFlagSet(1);
    }

    public boolean isFeedbackRequired() {
        return isEFlagSet(2);
    }

    public boolean isTimedAccessEnabled() {
        return isOperationalFlagSet(2);
    }

    public void setCbsRequired(boolean value) {
        this.operationalFlags = BitConverter.setBits(this.operationalFlags, 1, value);
    }

    public void setFeedbackRequired(boolean value) {
        // setBits returns an int here, so the result is narrowed back to the byte field.
        this.eFlags = (byte)BitConverter.setBits(this.eFlags, 2, value);
    }

    public void setTimeAccessEnabled(boolean value) {
        this.operationalFlags = BitConverter.setBits(this.operationalFlags, 2, value);
    }

    /**
     * Produces two blocks in order: a one-byte EFlags block, then a WriteKeyboxSettings block
     * sized from that entry.
     */
    public ArrayList<EKDeviceMemoryBlock> writeBlocks() {
        final ArrayList<EKDeviceMemoryBlock> blocks = new ArrayList<>();

        // EFlags
        final EKDeviceMemoryBlock eBlock = new EKDeviceMemoryBlock(EKDeviceMemory.EFlags);
        BitConverter.putUInt8(eBlock.buffer, 0, this.eFlags);
        blocks.add(eBlock);

        // Keybox Settings
        final EKDeviceMemoryBlock kbBlock = new EKDeviceMemoryBlock(EKDeviceMemory.WriteKeyboxSettings);
        int bytesWritten = 0;
        // Each put helper returns a count that advances bytesWritten, so every field starts where
        // the previous one ended: a four-byte 0xFFFFFFFF, the shackle code in
        // ShackleCode.getSize() bytes, two bytes of operational flags, the packed CBS code, then
        // the three time-access entries.
        bytesWritten += BitConverter.putUInt32(0, kbBlock.buffer, bytesWritten, 0xFFFFFFFFL);
        bytesWritten += BitConverter.putAsciiString(kbBlock.buffer, bytesWritten, this.shackleCode, EKDeviceMemory.ShackleCode.getSize());
        bytesWritten += BitConverter.putUInt16(0, kbBlock.buffer, bytesWritten, this.operationalFlags);
        byte[] shackleBytes = EKCbsCodeParser.packCbsCode(this.cbsCode);
        bytesWritten += BitConverter.copyBytes(shackleBytes, 0, kbBlock.buffer, bytesWritten, shackleBytes.length);
        bytesWritten += this.timeAccess1.put(kbBlock.buffer, bytesWritten);
        bytesWritten += this.timeAccess2.put(kbBlock.buffer, bytesWritten);
        // Its count is not added because no field follows the last time-access entry.
        this.timeAccess3.put(kbBlock.buffer, bytesWritten);
        blocks.add(kbBlock);

        return blocks;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes is the wire format; the Parcel constructor must read the same
        // fields in the same order, or every later field shifts.
        out.writeLong(this.serialNumber);
        // The short fields travel as ints and are cast back to short when read.
        out.writeInt(this.familyCode);
        out.writeInt(this.productCode);
        out.writeInt(this.firmwareVersion);
        out.writeLong(this.systemCode);
        out.writeInt(this.cryptoVersionKSys);
        out.writeInt(this.cryptoVersionKOld);
        out.writeLong(this.timestamp);
        // This array is read back into the fixed 11-byte field, so the written and read lengths
        // must agree.
        out.writeByteArray(this.rawBatteryStatus);
        out.writeByte(this.eFlags);
        out.writeString(this.shackleCode);
        out.writeString(this.cbsCode);
        out.writeInt(this.operationalFlags);
        // Each time-access entry travels as its own 3-byte array, filled by put here and decoded
        // by get on the reading side.
        byte[] timeAcessBytes = new byte[3];
        this.timeAccess1.put(timeAcessBytes, 0);
        out.writeByteArray(timeAcessBytes);
        timeAcessBytes = new byte[3];
        this.timeAccess2.put(timeAcessBytes, 0);
        out.writeByteArray(timeAcessBytes);
        timeAcessBytes = new byte[3];
        this.timeAccess3.put(timeAcessBytes, 0);
        out.writeByteArray(timeAcessBytes);
    }

    /**
     * Leaves every field at its default: numbers zero and both code strings null until set.
     */
    public EKDeviceMemorySnapshot() {

    }

    /**
     * Mirrors writeToParcel field by field; keep the two in the same order.
     */
    private EKDeviceMemorySnapshot(Parcel in) {
        this.serialNumber = in.readLong();
        this.familyCode = (short)in.readInt();
        this.productCode = (short)in.readInt();
        this.firmwareVersion = (short)in.readInt();
        this.systemCode = in.readLong();
        this.cryptoVersionKSys = in.readInt();
        this.cryptoVersionKOld = in.readInt();
        this.timestamp = in.readLong();
        in.readByteArray(this.rawBatteryStatus);
        this.eFlags = in.readByte();
        this.shackleCode = in.readString();
        this.cbsCode = in.readString();
        this.operationalFlags = in.readInt();
        byte[] timeAccessBytes = new byte[3];
        in.readByteArray(timeAccessBytes);
        this.timeAccess1.get(timeAccessBytes, 0);
        timeAccessBytes = new byte[3];
        in.readByteArray(timeAccessBytes);
        this.timeAccess2.get(timeAccessBytes, 0);
        timeAccessBytes = new byte[3];
        in.readByteArray(timeAccessBytes);
        this.timeAccess3.get(timeAccessBytes, 0);
    }

    public static final Creator<EKDeviceMemorySnapshot> CREATOR = new Creator<EKDeviceMemorySnapshot>() {
        @Override
        public EKDeviceMemorySnapshot createFromParcel(Parcel in) {
            return new EKDeviceMemorySnapshot(in);
        }

        @Override
        public EKDeviceMemorySnapshot[] newArray(int size) {
            return new EKDeviceMemorySnapshot[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
