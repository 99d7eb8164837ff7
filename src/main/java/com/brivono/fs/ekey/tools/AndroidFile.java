/*
 * Gives IFile access to one file on the local file system through a RandomAccessFile opened by
 * open, which must run before any read, write, seek or truncate. Reads and writes share that
 * single file pointer, so seekInputStream and seekOutputStream move the same position. close
 * releases the handle and clears both fields, after which fileSize and availableSize report 0.
 */
package com.brivono.fs.ekey.tools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AndroidFile
        implements IFile {

    private RandomAccessFile raf;
    private File fileHandle;

    public void open(String fileLocator, boolean writable, boolean createIfMissing)
            throws IOException {

        fileHandle = new File(fileLocator);

        // Automatically create the file if it doesn't exist
        // yet if specified.
        if ((createIfMissing) && (!fileHandle.exists())) {
            // createNewFile leaves an existing file untouched, and it throws if the parent
            // directory is missing.
            fileHandle.createNewFile();
        }

        // Open the file handle with writing permissions
        // if requested.
        String access = "r";
        if (writable) {
            access += "w";
        }
        // Mode is "r" or "rw"; without createIfMissing a missing file makes read mode throw
        // FileNotFoundException, while "rw" creates the file.
        raf = new RandomAccessFile(fileHandle, access);
    }

    public void truncate(long truncatedSize)
            throws IOException {
        // Cuts the file to the given size; if the pointer lay beyond it, it moves to the new end.
        raf.getChannel().truncate(truncatedSize);
    }

    public void write(byte[] buffer)
            throws IOException {
        raf.write(buffer);
    }

    public void write(byte[] buffer, int offset, int length)
            throws IOException {
        raf.write(buffer, offset, length);

    }

    public int read(byte[] buffer, int offset, int maxLength)
            throws IOException {
        return raf.read(buffer, offset, maxLength);
    }

    public void flush()
            throws IOException {
    // no-op for Android
    }

    public void seekInputStream(long position)
            throws IOException {
        raf.seek(position);
    }

    public long fileSize()
            throws IOException {
        // The size comes from the file on disk, not from the open handle.
        return (fileHandle != null ? fileHandle.length() : 0);
    }

    public long availableSize() {
        // Writable files report Long.MAX_VALUE, meaning no limit is computed; files not open or
        // not writable report 0.
        return (fileHandle != null ? (fileHandle.canWrite() ? Long.MAX_VALUE : 0) : 0);
    }

    public void seekOutputStream(long position)
            throws IOException {
        raf.seek(position);
    }

    public void close() {
        try {
            closeFile(raf);
            raf = null;
            fileHandle = null;
        }
        catch (Exception ex) {
            AppLog.logError(this.getClass(), "close", ex);
        }
    }

    private final void closeFile(RandomAccessFile localFile) {
        if (localFile != null) {
            try {
                localFile.close();
            }
            catch (Exception ex) {
                AppLog.logError(this.getClass(), "closeFile", ex);
            }
        }
    }
}
