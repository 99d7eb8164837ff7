// Stand-in for the uu.toolbox library: file helpers that log and swallow I/O errors.
package uu.toolbox.core;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import uu.toolbox.logging.UULog;

public final class UUFile
{
    public static void writeFile(File file, byte[] data)
    {
        try
        {
            Files.write(file.toPath(), data);
        }
        catch (Exception ex)
        {
            UULog.error(UUFile.class, "writeFile", ex);
        }
    }

    public static byte[] readFile(File file)
    {
        try
        {
            return Files.readAllBytes(file.toPath());
        }
        catch (Exception ex)
        {
            UULog.error(UUFile.class, "readFile", ex);
            return null;
        }
    }

    public static void deleteFile(File file)
    {
        if (file != null && file.exists() && !file.delete())
        {
            UULog.warn(UUFile.class, "deleteFile", "Unable to delete " + file);
        }
    }

    public static void copyFile(File source, File destination)
    {
        try
        {
            Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (Exception ex)
        {
            UULog.error(UUFile.class, "copyFile", ex);
        }
    }
}
