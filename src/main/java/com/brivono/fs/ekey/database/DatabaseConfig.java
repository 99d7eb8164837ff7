/*
 * Holds database logging settings and converts them to and from a 12-byte record. The settings are
 * a logging level, five per-log record limits and where MLS data is stored. The record takes one
 * byte for the level, two bytes for each of the five limits and one byte for the storage path. The
 * constructor fills in defaults, and get replaces any zero limit read from the record with its
 * default, so an all-zero record still gives usable limits. Two static helpers translate the
 * storage type to and from its display text.
 */
package com.brivono.fs.ekey.database;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;

public class DatabaseConfig implements IBitConvertible
{
        /**
         * Values for databaseAccessLoggingLevel; get stores the byte as read without checking it
         * against these.
         */
        public static final int DATABASE_LOG_NONE = 0;
        public static final int DATABASE_LOG_ALL = 1;
        public static final int DATABASE_LOG_ERRORS = 2;

        /**
         * Limits used by setToDefaults and as replacements for zero limits in get.
         */
        public static final int DEFAULT_SYNC_LOG_LIMIT = 100;
        public static final int DEFAULT_KEYBOX_LOG_LIMIT = 100;
        public static final int DEFAULT_HEARTBEAT_LOG_LIMIT = 1000;
        public static final int DEFAULT_DATABASE_ACCESS_LOG_LIMIT = 1000;
        public static final int DEFAULT_MARKET_AREA_LOG_LIMIT = 100;

        public static final int MLS_STORAGE_DEVICE = 0;
        public static final int MLS_STORAGE_MEMORY_CARD = 1;

        /**
         * These are not final, so reassigning either text changes both conversions below.
         */
        public static String MLS_STORAGE_DEVICE_TEXT = "Device";
        public static String MLS_STORAGE_MEMORY_CARD_TEXT = "Memory Card";

        public int databaseAccessLoggingLevel;
        public int diagnosticSyncLogLimit;
        public int diagnosticKeyboxLogLimit;
        public int diagnosticHeartbeatLogLimit;
        public int diagnosticDatabaseAccessLogLimit;
        public int diagnosticMarketAreaLogLimit;
        public int mlsStoragePath;

        public static final int BYTE_SIZE = 12;

        /**
         * Any unrecognised number maps to the Device text.
         */
        public static final String mlsStorageTypeToString(int type)
        {
            String result;

            switch(type)
            {
                case MLS_STORAGE_DEVICE:
                {
                    result = MLS_STORAGE_DEVICE_TEXT;
                    break;
                }
                case MLS_STORAGE_MEMORY_CARD:
                {
                    result = MLS_STORAGE_MEMORY_CARD_TEXT;
                    break;
                }
                default:
                {
                    result = MLS_STORAGE_DEVICE_TEXT;
                    break;
                }
            }

            return result;
        }

        /**
         * Matching is exact and case-sensitive. Unrecognised text gives MLS_STORAGE_MEMORY_CARD,
         * while an unrecognised number in mlsStorageTypeToString gives Device. type must not be
         * null, because equals is called on it.
         */
        public static final int stringToMlsStorageType(String type)
        {
            int result;

            if(type.equals(MLS_STORAGE_DEVICE_TEXT))
            {
                result = MLS_STORAGE_DEVICE;
            }
            else if(type.equals(MLS_STORAGE_MEMORY_CARD_TEXT))
            {
                result = MLS_STORAGE_MEMORY_CARD;
            }
            else
            {
                result = MLS_STORAGE_MEMORY_CARD;
            }

            return result;
        }

        /**
         * New instances start from setToDefaults, so an object that has never been read from bytes
         * still has valid limits.
         */
        public DatabaseConfig()
        {
            setToDefaults();
        }
	
        public IBitConvertible create()
	{
            return new DatabaseConfig();
        }

        public int getByteSize()
        {
            return BYTE_SIZE;
        }

        /**
         * Every two-byte limit is written with byte order 0 as an unsigned 16-bit value, so only
         * 0–65,535 fits.
         */
        public int put(byte[] data, int offset)
	{
            int bytesPut = 0;
            bytesPut += BitConverter.putUInt8(data, offset + bytesPut, databaseAccessLoggingLevel);
            bytesPut += BitConverter.putUInt16(0, data, offset + bytesPut, diagnosticSyncLogLimit);
            bytesPut += BitConverter.putUInt16(0, data, offset + bytesPut, diagnosticKeyboxLogLimit);
            bytesPut += BitConverter.putUInt16(0, data, offset + bytesPut, diagnosticHeartbeatLogLimit);
            bytesPut += BitConverter.putUInt16(0, data, offset + bytesPut, diagnosticDatabaseAccessLogLimit);
            bytesPut += BitConverter.putUInt16(0, data, offset + bytesPut, diagnosticMarketAreaLogLimit);
            bytesPut += BitConverter.putUInt8(data, offset + bytesPut, mlsStoragePath);

            return bytesPut;
	}
	
        public int get(byte[] data, int offset)
	{
            int bytesRead = 0;

            databaseAccessLoggingLevel = BitConverter.getUInt8(data, offset + bytesRead); bytesRead += 1;
            diagnosticSyncLogLimit = BitConverter.getUInt16(0, data, offset + bytesRead); bytesRead += 2;

            // A stored limit of 0 means "use the default"; for example, a heartbeat limit of 0 is
            // read back as 1000. The same rule applies to each of the five limits.
            if(diagnosticSyncLogLimit <= 0)
                diagnosticSyncLogLimit = DEFAULT_SYNC_LOG_LIMIT;

            diagnosticKeyboxLogLimit = BitConverter.getUInt16(0, data, offset + bytesRead); bytesRead += 2;

            if(diagnosticKeyboxLogLimit <= 0)
                diagnosticKeyboxLogLimit = DEFAULT_KEYBOX_LOG_LIMIT;

            diagnosticHeartbeatLogLimit = BitConverter.getUInt16(0, data, offset + bytesRead); bytesRead += 2;

            if(diagnosticHeartbeatLogLimit <= 0)
                diagnosticHeartbeatLogLimit = DEFAULT_HEARTBEAT_LOG_LIMIT;

            diagnosticDatabaseAccessLogLimit = BitConverter.getUInt16(0, data, offset + bytesRead); bytesRead += 2;

            if(diagnosticDatabaseAccessLogLimit <= 0)
                diagnosticDatabaseAccessLogLimit = DEFAULT_DATABASE_ACCESS_LOG_LIMIT;

            diagnosticMarketAreaLogLimit = BitConverter.getUInt16(0, data, offset + bytesRead); bytesRead += 2;

            if(diagnosticMarketAreaLogLimit <= 0)
                diagnosticMarketAreaLogLimit = DEFAULT_MARKET_AREA_LOG_LIMIT;

            // The storage path is read without a check; an unknown value still displays as Device
            // through mlsStorageTypeToString.
            mlsStoragePath = BitConverter.getUInt8(data, offset + bytesRead); bytesRead += 1;

            return bytesRead;
	}

        /**
         * Sets logging to errors only, the sync, key box and market area limits to 100, the
         * heartbeat and database access limits to 1000, and storage to the device.
         */
        public void setToDefaults()
        {
            this.databaseAccessLoggingLevel = DATABASE_LOG_ERRORS;
            this.diagnosticSyncLogLimit = DEFAULT_SYNC_LOG_LIMIT;
            this.diagnosticKeyboxLogLimit = DEFAULT_KEYBOX_LOG_LIMIT;
            this.diagnosticHeartbeatLogLimit = DEFAULT_HEARTBEAT_LOG_LIMIT;
            this.diagnosticDatabaseAccessLogLimit = DEFAULT_DATABASE_ACCESS_LOG_LIMIT;
            this.diagnosticMarketAreaLogLimit = DEFAULT_MARKET_AREA_LOG_LIMIT;
            this.mlsStoragePath = MLS_STORAGE_DEVICE;
        }
}
