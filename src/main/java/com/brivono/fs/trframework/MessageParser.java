/*
 * Splits advertisement data into typed records. Starting at position, the byte there selects a
 * record kind, that record consumes its chunk, and the loop repeats until the end of the buffer.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;

import java.util.ArrayList;

final class MessageParser {
    @NonNull
    static ArrayList<ChunkReader> parseRecords(@NonNull byte[] adData, int position) {
        ArrayList<ChunkReader> records = new ArrayList<>();

        while ((adData.length - position) > 0) {
            ChunkReader record = null;
            // A byte that maps to no known format is skipped one at a time, so for ten bytes
            // starting with an unknown value at position 0, parsing moves on to position 1.
            BrokerVendorDataFormat vendorType = BrokerVendorDataFormat.fromValue(ByteCodec.readUnsignedByte(adData, position));
            if (vendorType != null) {
                switch (vendorType) {
                    case TRBrokerAdvertisementVendorDataFormatEventCounter:
                        record = new EventCounterRecord();
                        break;
                    case TRBrokerAdvertisementVendorDataFormatSupra:
                        record = new StatusPacket();
                        break;
                    case TRBrokerAdvertisementVendorDataFormatEventData:
                        record = new EventDataRecord();
                        break;
                }
            }

            if ((record != null)) {
                // readChunk returns how many bytes it consumed, and position advances by that
                // amount even when the record is incomplete; only records marked finished are
                // returned.
                int offset = record.readChunk(adData, position);
                position += offset;
                if (record.finished) {
                    records.add(record);
                }
            } else {
                position += 1;
            }
        }

        return records;
    }
}
