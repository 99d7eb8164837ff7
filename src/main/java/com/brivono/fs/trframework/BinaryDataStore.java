/*
 * Keeps byte blobs as files in a BinaryData folder under the app's cache directory. The static
 * methods find the shared instance through TRFramework.getDataStore and return false, null or
 * nothing when no store exists. A save deletes any old file, makes sure the folder exists, then
 * writes. A failed write removes the partial file so that existence checks stay accurate.
 */
package com.brivono.fs.trframework;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;

class BinaryDataStore {
	private Context appContext;

	BinaryDataStore(@NonNull Context context) {
		// Keeps the application context rather than the caller's, so the store does not hold on to
		// an activity or other short-lived context.
		appContext = context.getApplicationContext();
	}

    static boolean fileExists(@NonNull String fileName) {
		boolean exists = false;
		BinaryDataStore dataStore = TRFramework.getDataStore();
		if (dataStore != null) {
			exists = dataStore.doesFileExist(fileName);
		}
		return exists;
	}

	static void saveBinary(@NonNull String fileName, @NonNull byte[] data) {
		BinaryDataStore dataStore = TRFramework.getDataStore();
		if (dataStore != null) {
			dataStore.writeBinaryFile(fileName, data);
		}
	}

	/**
	 * Builds the path whether or not the file has been written, so callers must check fileExists
	 * separately.
	 */
	@Nullable
	static String getFilePath(@NonNull String fileName) {
		String filePath = null;
		BinaryDataStore dataStore = TRFramework.getDataStore();
		if (dataStore != null) {
			File file = dataStore.getFile(fileName);
			filePath = file.getAbsolutePath();
		}
		return filePath;
	}

	/**
	 * Any exception while checking is logged and reported as false.
	 */
	private boolean doesFileExist(@NonNull String fileName) {
		boolean exists = false;
		try {
			File file = getFile(fileName);
			exists = file.exists();

			StringBuilder message = new StringBuilder();
			message.append("file ").append(file.getAbsolutePath());
			message.append(exists ? " does exist." : " does not exist.");
			TRLog.logInfo(BinaryDataStore.class, "internalDoesFileExist", message.toString());

		} catch (Exception ex) {
			TRLog.logError(BinaryDataStore.class, "internalDoesFileExist", ex);
		}
		return exists;
	}

    @NonNull
    private File getFile(@NonNull String fileName) {
        File folder = getBinaryDataFolder();
        return new File(folder, fileName);
    }

    /**
     * Returns the absolute path, or null if an exception occurred. With null data the old file is
     * still deleted and nothing new is created, so fileExists then reports false.
     */
    private String writeBinaryFile(@NonNull String fileName, @Nullable byte[] data) {
        String fullName = null;
        FileOutputStream stream = null;

        try {
            File file = getFile(fileName);

            //------------------------------------------------
            // delete existing file first
            //------------------------------------------------
            final boolean deleteReturned = file.delete();
            final String deleteMessage = "delete file " + file.getAbsolutePath() + " returned " + deleteReturned;
            TRLog.logInfo(getClass(), "internalSaveBinaryFile", deleteMessage);

            ensureFolderExists();

            if (data == null) {
                TRLog.logInfo(getClass(), "internalSaveBinaryFile", "Null data for file " + file.getAbsolutePath());
            } else {
                stream = new FileOutputStream(file);
                stream.write(data, 0, data.length);
            }

            // the path is returned even when no data was written
            fullName = file.getAbsolutePath();

        } catch (Exception ex) {
            fullName = null;
            TRLog.logError(BinaryDataStore.class, "internalSaveBinaryFile", ex);
            // Close and remove any partly written file so fileExists does not report it.
            closeQuietly(stream);
            // Set to null so that the finally block does not close the same stream a second time.
            stream = null;
            getFile(fileName).delete();

        } finally {
            closeQuietly(stream);
        }
        return fullName;
    }

	private void ensureFolderExists() {
        File folder = getBinaryDataFolder();
        // mkdirs returns false when the folder already exists, so a logged false is normal on
        // every save after the first.
        final boolean mkdirsReturned = folder.mkdirs();
        final String message = "mkdirs returend " + mkdirsReturned;
        TRLog.logInfo(BinaryDataStore.class, "ensureBinardyDataFolderExists", message);
    }

    private static void closeQuietly(@Nullable Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ex) {
                TRLog.logError(BinaryDataStore.class, "safeClose", ex);
            }
        }
    }

	private File getBinaryDataFolder() {
		return new File(appContext.getCacheDir(), "BinaryData");
	}
}
