/*
 * Static facade that forwards file operations to a single platform provider implementing
 * IFileTools, set by init(IFileTools) and cleared by destroy. Each forwarding method first checks
 * that a provider is registered and throws UnsupportedOperationException if not. The
 * stream-closing helpers and isMemoryCardPath work without a provider. It also holds shared
 * constants: a memory-card path marker, a chunk size and a two-byte line terminator.
 */
package com.brivono.fs.ekey.tools;

import java.io.InputStream;
import java.io.OutputStream;

public final class FileTools
{
    /**
     * Shared static state: null means uninitialized.
     */
    private static IFileTools provider = null;
    
    public static final String SD_CARD_PREFIX = "sdcard/";
    
    /**
     * 20 × 1024 = 20,480 bytes.
     */
    public static final int FILE_CHUNK_SIZE = 1024 * 20;
    public static final byte NEW_LINE[] = new byte[]{ 13, 10 };
    
    private FileTools()
    {
        // Nothing!
    }

    /**
     * This must come before the init(String) overload, which forwards the data path to the
     * provider and throws if no provider is set.
     */
    public static final void init(IFileTools fileToolsProvider)
    {
        FileTools.provider = fileToolsProvider;
    }
    
    public static final void destroy()
    {
        FileTools.provider = null;
    }

    private static final void checkProvider()
    {
        if (FileTools.provider == null)
        {
            throw new UnsupportedOperationException("FileTools has not been initialized!");
        }
    }

    public static String getApplicationFolderPath()
    {
        checkProvider();
        return provider.getApplicationFolderPath();
    }
    
    /**
     * Differs from the other init only by parameter type: this one configures the provider that is
     * already registered.
     */
    public static final void init(String applicationDataPath)
    {
        checkProvider();
        provider.init(applicationDataPath);
    }
    
    public static final void createSubFolder(String folder)
    {
        checkProvider();
        provider.createSubFolder(folder);
    }
    
    public static final void writeFile(String fileName, byte []data)
    {
        checkProvider();
        provider.writeFile(fileName, data);
    }
    
    public static void appendLine(String fileName, String data)
    {
        checkProvider();
        provider.appendLine(fileName, data);
    }
    
    public static void appendData(String fileName, byte []data, int position, int size)
    {
        checkProvider();
        provider.appendData(fileName, data, position, size);
    }
    
    public static void appendData(String fileName, byte []data)
    {
        checkProvider();
        provider.appendData(fileName, data);
    }
    
    public static final boolean doesFileExist(String fileName)
    {
        checkProvider();
        return provider.doesFileExist(fileName);
    }
    
    public static final void delete(String path)
    {
        checkProvider();
        provider.delete(path);
    }
    
    public static final void copyFile(String from, String to)
    {
        checkProvider();
        provider.copyFile(from, to);
    }
    
    public static final byte[] readEntireFile(String fileName)
    {
        checkProvider();
        return provider.readEntireFile(fileName);
    }
    
    /**
     * Accepts null and needs no provider. A failure while closing is logged and swallowed, so
     * callers can use this on cleanup paths without their own try block.
     */
    public static final void closeOutputStream(OutputStream stream)
    {
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (Exception ex)
            {
                AppLog.logError(FileTools.class, "closeOutputStream", ex);
            }
        }
    }
    
    public static final void closeInputStream(InputStream stream)
    {
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (Exception ex)
            {
                AppLog.logError(FileTools.class, "closeInputStream", ex);
            }
        }
    }
    
    public static final String getMemoryCardPath()
    {
        checkProvider();
        return provider.getMemoryCardPath();
    }
    
    /**
     * A case-insensitive match anywhere in the name: "/mnt/SDCard/a.txt" gives true, and null
     * gives false. The marker does not have to be at the start of the path.
     */
    public static final boolean isMemoryCardPath(String fileName)
    {
        if (fileName == null)
        {
            return false;
        }
        fileName = fileName.toLowerCase();
        return (fileName.indexOf(SD_CARD_PREFIX) != -1);
    }
    
    public static final long getSpaceAvailable(String fileName)
    {
        checkProvider();
        return provider.getSpaceAvailable(fileName);
    }

    public static final IFile createFileInterface()
    {
        checkProvider();
        return provider.createFileInterface();
    }
}
