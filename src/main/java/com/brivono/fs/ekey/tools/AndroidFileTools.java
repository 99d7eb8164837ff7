package com.brivono.fs.ekey.tools;

import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Android implementation of FileTools
 */
public final class AndroidFileTools implements IFileTools {
	private static final int CHUNK_SIZE = 4096;

	/**
	 * Always ends with '/' once init has run, so callers concatenate relative names directly; null
	 * before init.
	 */
	private String fullApplicationDataPath;	// full path with ending '/'
	
	@Override
	public String getApplicationFolderPath() {
		return fullApplicationDataPath;
	}

	/**
	 * One-time initialization.  This should be called before using any functions.
	 */
	@Override
	public void init(String applicationDataPath) {
		// The trailing '/' lets createSubFolder("") resolve to the base folder itself.
		fullApplicationDataPath = applicationDataPath + "/";

		// create the base folder if it does not exist
		createSubFolder("");
	}

	/**
	 * This will check to see if a sub-folder exists under the main application path and create it
	 * if it does not already exist.
	 * @param folder sub-folder relative to the application path
	 */
	@Override
	public void createSubFolder(String folder) {
		try {
			File f = new File(getApplicationFolderPath() + folder);
			if (!f.exists()) {
				f.mkdirs();
			}
		} catch (Exception ex) {
			AppLog.logError(this.getClass(), "createSubFolder", ex);
		}
	}

	/**
	 * Writes out the specified data buffer to the file indicated.
	 * @param fileName full path of file
	 * @param data data to write
	 */
	@Override
	public void writeFile(String fileName, byte[] data) {
		OutputStream out = null;
		try {
			if (data != null) {
				File file = new File(fileName);
				// Deleting first means the file holds only the new data; null data leaves any
				// existing file untouched.
				if (file.exists()) {
					file.delete();
				}
				file.createNewFile();
				out = new FileOutputStream(file);
				
				int iChunkSize = CHUNK_SIZE;
				int iStart = 0;
				int iSize = 0;
				int iTotalSize = data.length;
				
				while (iStart < iTotalSize) {
					// Only the last chunk is shorter; 10000 bytes are written as 4096, 4096 and
					// 1808.
					if ((iTotalSize - iStart) < CHUNK_SIZE) {
						iChunkSize = iTotalSize - iStart;
					} else {
						iChunkSize = CHUNK_SIZE;
					}
					out.write(data, iStart, iChunkSize);
					iSize += iChunkSize;
					iStart = iSize;
					out.flush();
				}
			}
		} catch(Exception ex) {
			AppLog.logError(this.getClass(), "writeFile", ex);
		} finally {
			FileTools.closeOutputStream(out);
		}
	}

	/**
	 * Will append a single line to the file in question
	 * @param fileName
	 * @param data
	 */
	@Override
	public void appendLine(String fileName, String data) {
		OutputStream out = null;
		try {
			if (data != null) {
				File file = new File(fileName);
				if (!file.exists()) {
					file.createNewFile();
				}
				out = new FileOutputStream(file, true);
				// Length is read after opening in append mode, which keeps existing content, so a
				// separator goes only between lines and never before the first.
				if (file.length() > 0) {
					out.write(FileTools.NEW_LINE);
				}
				out.write(data.getBytes("UTF-8"));
				out.flush();
			}
		} catch(Exception ex) {
			AppLog.logError(this.getClass(), "appendLine", ex);
		} finally {
			FileTools.closeOutputStream(out);
		}
	}


	/**
	 * Appends a block of data to the end of the file
	 * @param fileName
	 * @param data
	 */
	@Override
	public void appendData(String fileName, byte[] data) {
		appendData(fileName, data, 0, data.length);
	}


	/**
	 * Appends a block of data to the end of the file
	 * @param fileName
	 * @param data
	 * @param offset
	 * @param length
	 */
	@Override
	public void appendData(String fileName, byte[] data, int offset, int length) {
		OutputStream out = null;
		try {
			if (data != null) {
				File file = new File(fileName);
				if (!file.exists()) {
					file.createNewFile();
				}
				out = new FileOutputStream(file, true);
				out.write(data, offset, length);
				out.flush();
			}
		} catch(Exception ex) {
			AppLog.logError(this.getClass(), "appendData", ex);
		} finally {
			FileTools.closeOutputStream(out);
		}
	}
	
	
	/**
	 * Will return true if a file exists, otherwise false.
	 * @param fileName full path of file to check the existence of
	 * @return true if exists
	 */

	@Override
	public boolean doesFileExist(String fileName) {
		boolean exists = false;
		try {
			File f = new File(fileName);
			exists = f.exists();
		} catch(Exception ex) {
			AppLog.logError(this.getClass(), "fileExists", ex);
		}
		return exists;
	}

	/**
	 * Deletes a file or folder, recursively if necessary.
	 * @param path full path of file or folder
	 */
	@Override
	public void delete(String path) {
		try {
			File f = new File(path);
			if (f.exists()) {
				if (f.isDirectory()) {
					// listFiles is null on an I/O error; children go first because File.delete
					// fails on a non-empty directory.
					File[] children = f.listFiles();
					if (children != null) {
						for (File child : children) {
							delete(child.getAbsolutePath());
						}
					}
					f.delete();
				} else {
					f.delete();
				}
			}
		} catch(Exception e) {
			AppLog.logError(FileTools.class, "delete", e);
		}
	}

	@Override
	public void copyFile(String from, String to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File fFrom = new File(from);
			File fTo = new File(to);
			// A missing source or a directory does nothing and leaves the destination unchanged.
			if (fFrom.exists() && !fFrom.isDirectory()) {
				if (fTo.exists()) {
					delete(to);
				}
				fTo.createNewFile();
				in = new FileInputStream(fFrom);
				out = new FileOutputStream(fTo);

				byte[] buf = new byte[20480]; // 20 K buffer
				int len;
				while ((len = in.read(buf, 0, buf.length)) != -1) {
					out.write(buf, 0, len);
					out.flush();
				}
			}
		} catch(Exception ex) {
			AppLog.logError(this.getClass(), "copyFile", ex);
		} finally {
			FileTools.closeInputStream(in);
			FileTools.closeOutputStream(out);
		}
	}

	@Override
	public byte[] readEntireFile(String filePath) {
		byte[] result = null;
		InputStream in = null;
		ByteArrayOutputStream bos = null;
		try {
			File f = new File(filePath);
			// A missing file gives null, while an empty file gives a zero-length array.
			if (f.exists()) {
				in = new FileInputStream(f);
				bos = new ByteArrayOutputStream();

				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf, 0, buf.length)) != -1) {
					bos.write(buf, 0, len);
				}
				bos.flush();
				result = bos.toByteArray();
			}
		} catch(Exception ex) {
			// Any read error also returns null, never partial content.
			result = null;
			AppLog.logError(this.getClass(), "readEntireFile", ex);
		} finally {
			FileTools.closeInputStream(in);
			FileTools.closeOutputStream(bos);
		}
		return result;
	}

	@Override
	public String getMemoryCardPath() {
		// Stays null when external storage gives no directory or the lookup throws.
		String memoryCardPath = null;
		try {		
			File externalPath = Environment.getExternalStorageDirectory();
			if (externalPath != null) {
				memoryCardPath = externalPath.getAbsolutePath();
			}
		} catch (Exception ex) {
			AppLog.logError(this.getClass(), "getMemoryCardPath", ex);
		}
		return memoryCardPath;
	}
	
	@Override
	public long getSpaceAvailable(String path) {
		long availableSize = 0;
		try {
			File f = new File(path);
			// A missing or unwritable path reports 0 bytes available.
			if (f.canWrite()) {
				StatFs stat = new StatFs(path);
				// The cast makes the multiplication long; 1,000,000 blocks of 4096 bytes is
				// 4,096,000,000, past the int range.
				availableSize = stat.getAvailableBlocks() * (long) stat.getBlockSize();
			}
		} catch (Exception ex) {
			AppLog.logError(this.getClass(), "getSpaceAvailable", ex);
		}
		return availableSize;
	}
	
	public long getFileSize(String filePath) {
		// A missing file reports 0, the same as an empty one.
		long fileSize = 0;
		try {
			File f = new File(filePath);
			if (f.exists()) {
				fileSize = f.length();
			}
		} catch (Exception ex) {
			AppLog.logError(this.getClass(), "getFileSize", ex);
		}
		return fileSize;
	}
	
	@Override
	public IFile createFileInterface() {
		return new AndroidFile();
	}
}
