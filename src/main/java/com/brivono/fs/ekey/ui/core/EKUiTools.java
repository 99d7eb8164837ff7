/*
 * Static builders for styled SpannableString labels: a fully underlined label, a fully clickable
 * underlined label, and two-part labels whose parts have separate colors and click handlers. Each
 * click handler runs through safeRun, so an exception inside it is logged rather than propagated.
 * The two-part builders catch any failure in resource lookup or span placement and return null, so
 * callers must handle a null label.
 */
package com.brivono.fs.ekey.ui.core;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.brivono.fs.ekey.R;

import uu.toolbox.logging.UULog;

/**
 * Set of static helper functions for providing common UI related features.
 */

public final class EKUiTools {

    /**
     * Runs the callback and logs any exception, so a failing click handler does not propagate out
     * of the span's onClick.
     */
    private static void safeRun(@NonNull Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            UULog.error(EKUiTools.class, "safeInvokeRunnable", e);
        }
    }

    @NonNull
    public static SpannableString createUnderlinedLabel(@NonNull Context context, @StringRes int text) {
        Resources resources = context.getResources();
        String simpleText = resources.getString(text);
        SpannableString result = new SpannableString(simpleText);
        // The span covers the whole string; flags 0 gives the default span behavior.
        result.setSpan(new UnderlineSpan(), 0, simpleText.length(), 0);
        return result;
    }

    @NonNull
    public static SpannableString createClickableUnderlinedLabel(@NonNull Context context,
                                                                 @StringRes int text,
                                                                 @NonNull Runnable handler) {
        Resources resources = context.getResources();
        String simpleText = resources.getString(text);
        SpannableString result = new SpannableString(simpleText);
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                safeRun(handler);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);

                // The span overrides the default link color with a fixed color resource and forces
                // the underline.
                ds.setColor(resources.getColor(R.color.perrywinkle));
                ds.setUnderlineText(true);
            }
        };
        result.setSpan(span, 0, simpleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    @Nullable
    public static SpannableString createTwoPartClickableLabel(@NonNull Context context, @StringRes int linkText, @StringRes int text, @NonNull Runnable linkClick, @NonNull Runnable textClick) {
        // Uses no format argument and gives both parts the same color.
        return createTwoPartClickableLabel(context, linkText, text, null, R.color.light_navy_blue, R.color.light_navy_blue, linkClick, textClick);
    }

    @Nullable
    public static SpannableString createTwoPartClickableLabel(@NonNull Context context,
                                                              @StringRes int linkText,
                                                              @StringRes int text,
                                                              @Nullable String formatArg,
                                                              @ColorRes int linkColor,
                                                              @ColorRes int textColor,
                                                              @NonNull Runnable linkClick,
                                                              @NonNull Runnable textClick) {
        try {
            Resources resources = context.getResources();
            // When formatArg is non-null, it is substituted into the linkText resource through
            // getString's format arguments. A missing resource or bad format is caught below, and
            // null is returned.
            return createTwoPartClickableLabel(context, formatArg != null ? resources.getString(linkText, formatArg) : resources.getString(linkText), resources.getString(text), linkColor, textColor, linkClick, textClick);
        } catch (Exception e) {
            UULog.error(EKUiTools.class, "createTwoPartClickableLabel", e);
            return null;
        }
    }

    @Nullable
    public static SpannableString createTwoPartClickableLabel(@NonNull Context context, @NonNull String linkText, @NonNull String text, @ColorRes int linkColor, @ColorRes int textColor, @NonNull Runnable linkClick, @NonNull Runnable textClick) {
        try {
            Resources resources = context.getResources();

            // linkText is the full label; text is the part of it that is underlined.
            int linkLocation = linkText.indexOf(text);
            // For example, with linkText "Read the Terms" and text "Terms", linkLocation is 9 and
            // textEnd is 14. Only the first occurrence of text is used.
            int textEnd = text.length() + linkLocation;

            final SpannableString spannableStr = new SpannableString(linkText);

            /*
             *   Leading part of the label, before the underlined part.
             */
            ClickableSpan linkSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    safeRun(linkClick);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint paint) {
                    super.updateDrawState(paint);
                    paint.setColor(resources.getColor(linkColor));
                    paint.setUnderlineText(false);
                }
            };

            /*
             *   Underlined part of the label.
             */
            ClickableSpan textSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    safeRun(textClick);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint paint) {
                    super.updateDrawState(paint);
                    paint.setColor(resources.getColor(textColor));
                    paint.setUnderlineText(true);
                }
            };

            // The -1 leaves the character just before the underlined part, usually a space,
            // unclickable. In the example, linkSpan covers 0 to 8, which is "Read the". If text is
            // missing (index -1) or starts the label, the end index is negative, setSpan throws,
            // and null is returned.
            spannableStr.setSpan(linkSpan, 0, linkLocation - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStr.setSpan(textSpan, linkLocation, textEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannableStr;
        } catch (Exception e) {
            UULog.error(EKUiTools.class, "createTwoPartClickableLabel", e);
            return null;
        }
    }

}
