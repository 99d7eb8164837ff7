/*
 * Holds the logging settings passed to LogManager.init and converts them to and from a fixed
 * binary record through BitConverter. The layout is level (1 byte), backup count (1 byte), maximum
 * file size (8 bytes) and file name (32 bytes), which is 42 bytes. put and get must walk the
 * fields in the same order. create and the constructor both give an instance filled by
 * setToDefaults.
 */
package com.brivono.fs.ekey.tools;

public class LoggingConfig implements IBitConvertible
{
    /**
     * Must equal the bytes get consumes: 1 + 1 + 8 + 32 = 42.
     */
    public static final int BYTE_SIZE = 42;

    private static final int MAX_LOG_FILE_NAME_LENGTH = 32;

    /**
     * 262144 bytes (256 KiB).
     */
    public static final int DEFAULT_SIZE_LIMIT    = 256 * 1024;
    public static final int DEFAULT_BACKUP_LIMIT  = 0;


    public int    loggingLevel;
    public int    maxLogFileBackups;
    public long   maxLogFileSize;
    public String logFileName;

    public LoggingConfig()
    {
        setToDefaults();
    }

    public IBitConvertible create()
    {
        return new LoggingConfig();
    }

    public int getByteSize()
    {
        return BYTE_SIZE;
    }

    public int put(byte[] buffer, int offset)
    {
        int size = 0;
        size += BitConverter.putUInt8(buffer, offset + size, loggingLevel);
        size += BitConverter.putUInt8(buffer, offset + size, maxLogFileBackups);
        size += BitConverter.putInt64(0, buffer, offset + size, maxLogFileSize);
        size += BitConverter.putAsciiString(buffer, offset + size, logFileName, MAX_LOG_FILE_NAME_LENGTH);

        return size;
    }

    public int get(byte[] buffer, int offset)
    {
        int size = 0;
        // The post-increments read offset+0 and offset+1 and leave size at 2, so the 8-byte size
        // is read at offset+2 and the name at offset+10.
        loggingLevel = BitConverter.getUInt8(buffer, offset + size++);
        maxLogFileBackups = BitConverter.getUInt8(buffer, offset + size++);
        maxLogFileSize = BitConverter.getInt64(0, buffer, offset + size);
        size += 8;
        logFileName = BitConverter.getAsciiString(buffer, offset + size, MAX_LOG_FILE_NAME_LENGTH);
        size += MAX_LOG_FILE_NAME_LENGTH;

        return size;
    }

    /**
     * Level ERROR, no backups, 256 KiB limit and "Log.txt".
     */
    public void setToDefaults()
    {
        loggingLevel      = Logger.DEFAULT_LOGGING_LEVEL;
        maxLogFileBackups = DEFAULT_BACKUP_LIMIT;
        maxLogFileSize    = DEFAULT_SIZE_LIMIT;
        logFileName       = "Log.txt";
    }
}
