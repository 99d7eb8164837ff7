/*
 * Handle for one file, obtained from IFileTools.createFileInterface. It is opened with separate
 * read and write flags, and it keeps separate input and output seek positions along with truncate,
 * flush and size queries.
 */
package com.brivono.fs.ekey.tools;

import java.io.IOException;

public interface IFile
{
    void open(String fileName, boolean forReading, boolean forWriting) throws IOException;
    void close();
    void write(byte[] data) throws IOException;
    void write(byte[] data, int offset, int length) throws IOException;
    int read(byte[] buffer, int offset, int length) throws IOException;
    long availableSize();
    void truncate(long newSize) throws IOException;
    void flush() throws IOException;
    void seekOutputStream(long absoluteLocation) throws IOException;
    void seekInputStream(long absoluteLocation) throws IOException;
    long fileSize() throws IOException;
}
