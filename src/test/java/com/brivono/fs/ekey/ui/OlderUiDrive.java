package com.brivono.fs.ekey.ui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.application.AndroidFactory;
import com.brivono.fs.ekey.core.EventEngine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared steps of the older program's screen tests (OlderDemoModeTest, OlderActivationTest, OlderKeyboxJobsTest): it
 * is driven from its own start by clicking its buttons. Its screens are started from its own event-engine thread, so
 * each wait runs the main looper in short real-time rounds, creating the screens it starts, until the screen or text
 * shows, with a bounded deadline.
 */
final class OlderUiDrive {

    /** The screens created so far, oldest first. */
    final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** The screens opened for a result, each with the screen that opened it and the intent, until it hands it back. */
    private final Map<Activity, Object[]> openedForResult = new HashMap<>();

    private final long timeoutMs;

    /**
     * Whether each round and condition check waits for the engine to be idle, so a handler that is still hiding
     * and showing screens can't meet the condition.
     */
    private final boolean checkIdle;

    OlderUiDrive(long timeoutMs, boolean checkIdle) {
        this.timeoutMs = timeoutMs;
        this.checkIdle = checkIdle;
    }

    /** The older program keeps its factory and event engine in statics: stop them so each test starts afresh. */
    static void shutDown() throws Exception {
        AndroidFactory factory = AndroidFactory.getFactory();
        if (factory != null) {
            awaitEngineIdle(System.currentTimeMillis() + 5000);
            factory.getEventEngine().stop();
            AndroidFactory.destroyFactory();
        }
    }

    /** Opens the program's start screen. */
    void startSplash() {
        screens.add(Robolectric.buildActivity(SplashViewActivity.class).setup());
    }

    /** Brings the screen back to the front, as on a device once the screens above it closed. */
    void bringToFront(Activity screen) {
        screens.stream().filter(open -> open.get() == screen).findFirst().get().pause().stop().restart().start().resume();
    }

    /** Splash, Launch's Activate Key, the data plan's Next; returns the code screen. */
    Activity openCodeScreen() throws Exception {
        startSplash();
        click(waitFor(LaunchViewActivity.class, ""), R.id.ActivateButton);
        click(waitFor(DataPlanViewActivity.class, UiTools.AUTHORIZE_DATA_PLAN_WARNING), R.id.NextButton);
        Activity enter = waitFor(EnterAuthCodeViewActivity.class, UiTools.AUTHORIZE_CODE_TITLE);
        enter.findViewById(R.id.auth1).requestFocus();
        return enter;
    }

    /**
     * Types the digits on the code screen's keypad; the screen moves focus on by itself after each five
     * (Robolectric's Activity.getCurrentFocus() only returns what the test sets, so it is set from the window).
     */
    static void typeCode(Activity screen, String digits) {
        int[] keys = {R.id.KeyNumber0, R.id.KeyNumber1, R.id.KeyNumber2, R.id.KeyNumber3, R.id.KeyNumber4,
            R.id.KeyNumber5, R.id.KeyNumber6, R.id.KeyNumber7, R.id.KeyNumber8, R.id.KeyNumber9};
        for (char digit : digits.toCharArray()) {
            shadowOf(screen).setCurrentFocus(screen.getWindow().getCurrentFocus());
            click(screen, keys[digit - '0']);
        }
    }

    /** Activates the key with the authorization code through its screens (against the DS stand-in); returns Home. */
    Activity activate(String code) throws Exception {
        Activity enter = openCodeScreen();
        typeCode(enter, code);
        click(waitFor(AuthorizeViewActivity.class, UiTools.AUTHORIZE_TAP_TO_FINISH), R.id.NextButton);
        return waitForHome();
    }

    /**
     * Home once the screens above it closed (Home rebuilds itself when the key's service level changes its
     * layout) and it came back to the front, as on a device.
     */
    Activity waitForHome() throws Exception {
        return waitForHome(UiTools.APP_TITLE + " Pro");
    }

    Activity waitForHome(String title) throws Exception {
        Activity[] home = new Activity[1];
        waitFor(() -> {
            List<Activity> open = screens.stream().<Activity>map(ActivityController::get).filter(s -> !s.isFinishing()).toList();
            home[0] = open.size() == 1 && open.get(0) instanceof HomeViewActivity ? open.get(0) : null;
            return home[0] != null && !((HomeViewActivity) home[0]).isUiLocked();
        });
        bringToFront(home[0]);
        return waitFor(HomeViewActivity.class, title);
    }

    static void back(Activity screen) {
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Presses the Menu key through the screen's window and taps the item in the menu that opens. */
    static void menu(Activity screen, String item) {
        View window = screen.getWindow().getDecorView();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        View view = EKUiWalk.find(windows.get(windows.size() - 1), item);
        assertTrue("no " + item + " in the menu", view != null);
        Finger.tap(view);
    }

    /** Taps the view with the id, as a finger does. */
    static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertTrue(screen.getClass().getSimpleName() + " has no " + id, view != null);
        Finger.tap(view);
    }

    /** The newest open screen of that class that shows the text. */
    Activity waitFor(Class<? extends Activity> cls, String text) throws Exception {
        Activity[] found = new Activity[1];
        waitFor(() -> {
            for (int i = screens.size() - 1; i >= 0 && found[0] == null; i--) {
                Activity screen = screens.get(i).get();
                if (cls.isInstance(screen) && !screen.isFinishing() && texts(screen).contains(text)) {
                    found[0] = screen;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the main looper, creating the screens the program starts, until the condition holds. */
    void waitFor(Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (checkIdle) {
                awaitEngineIdle(deadline);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                awaitEngineIdle(deadline);
                // the same start, as logged for a result (-1 when none was asked), by the screen in front
                int requestCode = shadowOf(screens.get(0).get()).getNextStartedActivityForResult().requestCode;
                Activity front = screens.stream().map(ActivityController::get).filter(s -> !s.isFinishing()).reduce((a, b) -> b).orElse(null);
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screens.add(Robolectric.buildActivity(cls, next).setup());
                if (requestCode >= 0) {
                    openedForResult.put(screens.get(screens.size() - 1).get(), new Object[] {front, next});
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            // a closed screen's result goes back to the screen that opened it for one, as the system hands it back
            for (Activity closed : openedForResult.keySet().stream().filter(Activity::isFinishing).toList()) {
                Object[] opener = openedForResult.remove(closed);
                shadowOf((Activity) opener[0]).receiveResult((Intent) opener[1], shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (checkIdle) {
                awaitEngineIdle(deadline);
            }
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out; screens: " + screens.stream().map(screen -> screen.get().getClass().getSimpleName()
                    + (screen.get().isFinishing() ? "(finished)" : "[" + texts(screen.get()) + "]")).toList());
            }
            Thread.sleep(50);
        }
    }

    /**
     * A screen binds itself to its controller as it is created, while the engine thread may still be running the
     * handler that showed it (and may hide it again): create screens only once that handler is done, as a device,
     * whose screens open well after the handler, does.
     */
    static void awaitEngineIdle(long deadline) throws Exception {
        AndroidFactory factory = AndroidFactory.getFactory();
        if (factory == null) {
            return;
        }
        Field field = EventEngine.class.getDeclaredField("thread");
        field.setAccessible(true);
        Thread engine = (Thread) field.get(factory.getEventEngine());
        while (engine.isAlive() && engine.getState() != Thread.State.WAITING && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static String texts(Activity screen) {
        return texts(screen.getWindow().getDecorView());
    }

    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.isShown() && view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
