/*
 * Static front end that forwards leveled log messages to one shared SPLogDb set through init.
 * Until init is called, every level method drops its message silently. logIntent builds a
 * multi-line text dump of an Intent and sends it through logDebug, so it also depends on init
 * having run. The single static storage field is the only state, and it is read by every method.
 */
package supra.framework.logging;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Set;

import supra.framework.db.SPLogDb;

/**
 * Helper class for all logging, uses the underlying logging storage
 */
public class SPLog {
    /**
     * Shared by every static method. It stays null until init runs, and each forwarding method
     * checks it before calling into it.
     */
    private static SPLogDb logStorage;

    /**
     * Initializes logging for this application
     * @param logStorage System for high-volume logging
     */
    public static void init(@NonNull final SPLogDb logStorage) {
        // A later call replaces the earlier storage, and all callers then go to the new one.
        SPLog.logStorage = logStorage;
    }

    /**
     * Messages logged before init are discarded, not queued. Every level method below follows the
     * same null check.
     */
    public static void logDebug(@NonNull final String tag, @NonNull final String message) {
        if (logStorage != null) {
            logStorage.logDebug(tag, message);
        }
    }

    public static void logError(@NonNull final String tag, @NonNull final String message) {
        if (logStorage != null) {
            logStorage.logError(tag, message);
        }
    }

    public static void logFatal(@NonNull final String tag, @NonNull final String message) {
        if (logStorage != null) {
            logStorage.logFatal(tag, message);
        }
    }

    public static void logInfo(@NonNull final String tag, @NonNull final String message) {
        if (logStorage != null) {
            logStorage.logInfo(tag, message);
        }
    }

    /**
     * Logs an intent in detail, for debugging
     * @param logSource class whose name is used as the log tag
     * @param tag context
     * @param message additional context
     * @param intent the intent to log
     */
    public static void logIntent(@NonNull final Class logSource, final String tag, final String message, final Intent intent) {
        // A null intent logs nothing at all, not even the message.
        if (intent != null) {
            // Any exception while reading the intent or its extras is caught below, so a debug
            // dump never throws into the caller.
            try {
                StringBuilder builder = new StringBuilder();
                builder.append(message);
                builder.append("\n");

                String action = intent.getAction();
                // A missing value is written as the literal "null", so each labelled line is
                // always present in the dump.
                builder.append("Action: " + (action != null ? action : "null"));
                builder.append("\n");

                Object data = intent.getData();
                builder.append("Data: " + (data != null ? data : "null"));
                builder.append("\n");

                String scheme = intent.getScheme();
                builder.append("Scheme: " + (scheme != null ? scheme : "null"));
                builder.append("\n");

                builder.append("Categories: ");
                Set<String> categories = intent.getCategories();
                if (categories != null) {
                    // The count comes before the items. For example, two categories give
                    // "Categories: 2" followed by one line per category.
                    builder.append(categories.size());
                    builder.append("\n");
                    for (String ca : categories) {
                        builder.append(ca);
                        builder.append("\n");
                    }
                } else {
                    builder.append("null");
                    builder.append("\n");
                }

                builder.append("Extras: ");
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    Set<String> keys = bundle.keySet();
                    // If keySet returns null, the "Extras: " label is left with no count and no
                    // trailing newline.
                    if (keys != null) {
                        builder.append(keys.size());
                        builder.append("\n");
                        for (String key : keys) {
                            Object obj = bundle.get(key);
                            builder.append(key);
                            builder.append(" => ");
                            if (obj != null) {
                                builder.append(obj.toString());
                                // Appends the value's runtime class. For example, an Integer extra
                                // named count with value 3 gives "count => 3 (class
                                // java.lang.Integer)".
                                builder.append(" (" + obj.getClass().toString() + ")");
                                builder.append("\n");
                            } else {
                                builder.append("null");
                                builder.append("\n");
                            }
                        }
                    }
                } else {
                    builder.append("null");
                    builder.append("\n");
                }

                // The tag is the source class's fully qualified name, and the tag parameter
                // becomes a message prefix, for example "onCreate: " before the dump. Because this
                // goes through logDebug, it is dropped when no storage is set.
                logDebug(logSource.getName(), tag + ": " + builder.toString());
            } catch (Exception ex) {
                // This failure goes to Android's own Log under tag "SPLog", not to the storage.
                Log.e("SPLog", "Eating exception trying to log intent: ", ex);
            }
        }
    }

    public static void logTrace(@NonNull final String tag, @NonNull final String message) {
        if (logStorage != null) {
            logStorage.logTrace(tag, message);
        }
    }

    public static void logWarning(@NonNull final String tag, @NonNull final String message) {
        if (logStorage != null) {
            logStorage.logWarning(tag, message);
        }
    }

    /**
     * Gets direct reference to the LogStorage system
     * @return the log storage, or null if not initialized
     */
    public static SPLogDb sharedLogStorage() {
        // Returns the instance last passed to init, or null if init was never called.
        return logStorage;
    }
}
