package com.brivono.fs.ekey.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.EKDatabase;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import supra.framework.SPServiceLevel;
import supra.framework.db.SPSecureStorageKeys;

/**
 * Shared steps of the screen-walk tests: an authorized key stored the way SPApi stores it after
 * authorizing, home, taps on what the user sees, and the screen that a tap starts.
 */
final class EKUiWalk {

    private EKUiWalk() {
    }

    static EKDatabase db() {
        return EKFramework.sharedInstance().getDatabase();
    }

    /**
     * A JWT with its claims, valid for a day, so nothing asks the server for a new one. Syncs go
     * to a closed port on this machine and fail quietly. Location is allowed, as on a set-up phone.
     */
    static void authorize(SPServiceLevel level) {
        allowLocation();
        EKFramework.sharedInstance().setApiHost("localhost:9");
        db().setSecureString(SPSecureStorageKeys.Jwt, "header.claims.signature");
        db().setSecureLong(SPSecureStorageKeys.JwtClaimValidStart, System.currentTimeMillis() - 60_000L);
        db().setSecureLong(SPSecureStorageKeys.JwtClaimValidEnd, System.currentTimeMillis() + 86_400_000L);
        db().setSecureString(SPSecureStorageKeys.JwtClaimServiceLevel, level.name());
        db().setSecureLong(SPSecureStorageKeys.JwtClaimSerialNumber, 1234567L);
        db().setSecureLong(SPSecureStorageKeys.JwtClaimSystemCode, 42L);
    }

    static void allowLocation() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static EKHomeActivity home() {
        EKHomeActivity home = Robolectric.buildActivity(EKHomeActivity.class).setup().get();
        idle();
        return home;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown text views of the screen, in layout order. */
    static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown text (or the row or button holding it), as a finger would. */
    static void tap(Activity activity, String text) throws InterruptedException {
        View view = waitFor(activity, text);
        assertNotNull("no '" + text + "' on " + activity.getClass().getSimpleName() + ": " + texts(activity), view);
        Finger.tap(view);
        idle();
    }

    /** Waits (screens load on a background thread) until the text shows; null if it never does. */
    static View waitFor(Activity activity, String text) throws InterruptedException {
        View view = find(activity.getWindow().getDecorView(), text);
        for (int i = 0; view == null && i < 50; i++) {
            Thread.sleep(50);
            idle();
            view = find(activity.getWindow().getDecorView(), text);
        }
        return view;
    }

    static boolean shows(Activity activity, String text) throws InterruptedException {
        return waitFor(activity, text) != null;
    }

    /** Flips the switch in the row labelled with the text. */
    static void toggle(Activity activity, String label) throws InterruptedException {
        View view = waitFor(activity, label);
        assertNotNull("no '" + label + "' on " + activity.getClass().getSimpleName(), view);
        android.widget.CompoundButton button = null;
        while (button == null && view.getParent() instanceof ViewGroup) {
            view = (View) view.getParent();
            button = firstOf(view, android.widget.CompoundButton.class);
        }
        assertNotNull("no switch by '" + label + "'", button);
        Finger.tap(button);
        idle();
    }

    static <V extends View> V firstOf(View view, Class<V> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = firstOf(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts the screen that the last tap launched, from its intent, and checks which it is. */
    static <T extends Activity> T next(Activity from, Class<T> expected) throws InterruptedException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        for (int i = 0; intent == null && i < 50; i++) {
            Thread.sleep(50);
            idle();
            intent = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    /** Taps the shown text in the dialog that is up. */
    static void answer(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        View view = find(dialog.getWindow().getDecorView(), text);
        assertNotNull("no '" + text + "' in the dialog", view);
        Finger.tap(view);
        idle();
    }

    /** Types into the first shown text field of the screen. */
    static void type(Activity activity, String text) {
        android.widget.EditText field = firstOf(activity.getWindow().getDecorView(), android.widget.EditText.class);
        assertNotNull("no text field on " + activity.getClass().getSimpleName(), field);
        field.requestFocus();
        field.setText(text);
        idle();
    }

    /** Lets the sync that a screen started on resume end (it fails against the closed port). */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 100 && EKFramework.sharedInstance().isSyncActive(); i++) {
            Thread.sleep(100);
            idle();
        }
        idle();
    }

    /** Opens the footer's More menu and picks an entry. */
    static void menu(Activity activity, int entry) throws InterruptedException {
        tap(activity, activity.getString(com.brivono.fs.ekey.R.string.ek_footer_more));
        tap(activity, activity.getString(entry));
    }
}
