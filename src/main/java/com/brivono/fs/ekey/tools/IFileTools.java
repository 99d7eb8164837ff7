/*
 * Platform contract behind FileTools, which forwards each call after checking a provider is
 * registered. The implementation interprets the file names and paths and supplies IFile handles
 * for finer-grained access.
 */
package com.brivono.fs.ekey.tools;

public interface IFileTools
{
    String getApplicationFolderPath();
    void init(String applicationDataPath);
    void createSubFolder(String folder);
    void writeFile(String fileName, byte []data);
    void appendLine(String fileName, String data);
    void appendData(String fileName, byte []data, int position, int size);
    void appendData(String fileName, byte []data);
    boolean doesFileExist(String fileName);
    void delete(String path);
    void copyFile(String from, String to);
    byte[] readEntireFile(String fileName);
    String getMemoryCardPath();
    long getSpaceAvailable(String fileName);
    IFile createFileInterface();
}
