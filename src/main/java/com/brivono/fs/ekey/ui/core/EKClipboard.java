/*
 * Reads the first text item of the system clipboard and parses it into EKLaunchArgs, and can clear
 * the clipboard once it holds launch args. getLaunchArgs builds on getClipText, and
 * clearLaunchArgs builds on getLaunchArgs. Each method logs any exception through UULog and
 * returns normally, with null from the two readers.
 */
package com.brivono.fs.ekey.ui.core;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.core.EKLaunchArgs;

import uu.toolbox.logging.UULog;

@SuppressWarnings("WeakerAccess")
public class EKClipboard {

    //region Static Methods

    public static void clearLaunchArgs(@NonNull Context context) {
        try {
            EKLaunchArgs currentLaunchArgs = getLaunchArgs(context);
            // Clears only when the current clip parses into launch args, so other copied text is
            // left alone. The replacement is a plain-text clip with an empty label and empty text.
            if (currentLaunchArgs != null) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText("", "");
                    clipboard.setPrimaryClip(clip);
                }
            }
        } catch (Exception ex) {
            UULog.error(EKClipboard.class, "clearLaunchArgs", ex);
        }
    }

    @Nullable
    public static String getClipText(@NonNull Context context) {
        String clipText = null;

        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = clipboard.getPrimaryClip();
                // Only the first item is read. No clipboard service, no clip, no items, or an item
                // without text all leave the result null.
                if (clip != null && clip.getItemCount() > 0) {
                    ClipData.Item item = clip.getItemAt(0);
                    if (item != null) {
                        CharSequence chars = item.getText();
                        if (chars != null) {
                            clipText = chars.toString();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            UULog.error(EKClipboard.class, "getClipText", ex);
        }

        return clipText;
    }

    @Nullable
    public static EKLaunchArgs getLaunchArgs(@NonNull Context context) {
        EKLaunchArgs args = null;

        try {
            // A null clip text is passed straight to fromString; any exception from reading or
            // parsing is logged and yields null.
            args = EKLaunchArgs.fromString(getClipText(context));
        } catch (Exception ex) {
            UULog.error(EKClipboard.class, "getLaunchArgs", ex);
        }

        return args;
    }

    //endregion
}
