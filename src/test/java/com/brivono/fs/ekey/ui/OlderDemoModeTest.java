package com.brivono.fs.ekey.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.application.AndroidFactory;
import com.brivono.fs.ekey.core.EventEngine;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.keybox.DemoKeyboxClient;
import com.brivono.fs.ekey.server.DemoDSClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The older program's demo mode, driven from its own start (SplashViewActivity) by clicking its buttons.
 * Its screens are started from its own event-engine thread, so each wait runs the main looper in short
 * real-time rounds until the screen or text shows, with a bounded deadline.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderDemoModeTest {

    private static final long TIMEOUT_MS = 20000;

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        shutDown();
        // a device with a memory card, whose sounds can be played
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() throws Exception {
        shutDown();
    }

    /** The older program keeps its factory and event engine in statics: stop them so each test starts afresh. */
    private static void shutDown() throws Exception {
        AndroidFactory factory = AndroidFactory.getFactory();
        if (factory != null) {
            awaitEngineIdle(System.currentTimeMillis() + 5000);
            factory.getEventEngine().stop();
            AndroidFactory.destroyFactory();
        }
    }

    @Test
    public void demoModeOnTheLaunchScreenReachesHomeWithTheDemoKey() throws Exception {
        startDemoMode();

        LocalDatabase db = AndroidFactory.getFactory().getDatabaseClient();
        assertTrue(db.isServiceLevelDemo());
        assertTrue(db.isKeyInitialized());
        assertTrue(db.isKeyUpdated());
        assertTrue(AndroidFactory.getFactory().getKeyboxClient() instanceof DemoKeyboxClient);
        assertTrue(AndroidFactory.getFactory().getDataServicesClient() instanceof DemoDSClient);
    }

    @Test
    public void obtainKeyRunsThroughTheDemoKeyboxToItsSummary() throws Exception {
        Activity home = startDemoMode();

        click(home, R.id.ObtainKeyButton);
        Activity pin = waitFor(EnterPinAndCBSViewActivity.class, "");
        ((EditText) pin.findViewById(R.id.ObtainKEY_EnterPinCode)).setText("1234");
        click(pin, R.id.BeginObtainKey);

        Activity progress = waitFor(KeyboxProgressViewActivity.class, "Key obtained");
        click(progress, R.id.DoneButton);
        // every demo keybox carries the listing agent's business card
        Activity summary = waitFor(ObtainKeySummaryActivity.class, "Pat Agent");
        assertTrue(texts(summary).contains("Demo Realty"));
    }

    @Test
    public void readKeyboxActivityRunsThroughTheDemoKeyboxToItsSummary() throws Exception {
        Activity home = startDemoMode();
        LocalDatabase db = AndroidFactory.getFactory().getDatabaseClient();

        click(home, R.id.ReadKeyboxActivityButton);
        Activity shackle = waitFor(EnterShackleCodeViewActivity.class, "");
        ((EditText) shackle.findViewById(R.id.ShackleCode)).setText("1234");
        click(shackle, R.id.BeginKeyboxOperationButton);

        // the demo keybox client reads one of the demo keyboxes, picked at random
        Activity progress = waitFor(KeyboxProgressViewActivity.class, "activity records read");
        Matcher keybox = Pattern.compile("Keybox (\\d+)").matcher(texts(progress));
        assertTrue(keybox.find());
        int records = db.getKeyboxActivity(Long.parseLong(keybox.group(1))).size();
        assertTrue(texts(progress).contains(records + " activity records read"));
        click(progress, R.id.DoneButton);
        if (records > 0) {
            waitFor(KeyboxActivitySummaryActivity.class, records + " Activity Record");
        } else {
            waitFor(MessageViewActivity.class, UiTools.KEYBOX_NO_KEYBOX_ACTIVITY_AVAILABLE);
        }
    }

    @Test
    public void syncRunsThroughTheDemoServerToItsSummary() throws Exception {
        Activity home = startDemoMode();
        LocalDatabase db = AndroidFactory.getFactory().getDatabaseClient();
        int logged = db.getSyncLog().size();

        click(home, R.id.UpdateKeyButton);
        Activity sync = waitFor(SyncViewActivity.class, "Your key has been updated.");
        click(sync, R.id.DoneButton);
        waitFor(sync::isFinishing);
        assertEquals(logged + 1, db.getSyncLog().size());
    }

    // ---- driving the older program ----

    /** Splash, then the launch screen's Demo Mode button and the prompt's first button; returns Home. */
    private Activity startDemoMode() throws Exception {
        screens.add(Robolectric.buildActivity(SplashViewActivity.class).setup());
        Activity launch = waitFor(LaunchViewActivity.class, "Demo Mode");
        click(launch, R.id.DemoModeButton);
        Activity prompt = waitFor(MessageViewActivity.class, UiTools.DEMO_MODE_DIALOG_MESSAGE);
        click(prompt, R.id.MessageViewButton1);
        Activity home = waitFor(HomeViewActivity.class, "");
        // Home takes clicks once the demo key is set up and it has been shown again; the screens above it
        // closed, it comes back to the front, as on a device, and shows the demo key's title
        waitFor(() -> !((HomeViewActivity) home).isUiLocked());
        screens.stream().filter(screen -> screen.get() == home).findFirst().get().pause().stop().restart().start().resume();
        return waitFor(HomeViewActivity.class, UiTools.APP_TITLE + " Demo");
    }

    private void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertTrue(screen.getClass().getSimpleName() + " has no " + id, view != null && view.performClick());
    }

    /** The newest open screen of that class that shows the text. */
    private Activity waitFor(Class<? extends Activity> cls, String text) throws Exception {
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
    private void waitFor(Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                awaitEngineIdle(deadline);
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screens.add(Robolectric.buildActivity(cls, next).setup());
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out; screens: " + screens.stream().map(screen -> screen.get().getClass().getSimpleName()).toList());
            }
            Thread.sleep(50);
        }
    }

    /**
     * A screen binds itself to its controller as it is created, while the engine thread may still be running the
     * handler that showed it (and may hide it again): create screens only once that handler is done, as a device,
     * whose screens open well after the handler, does.
     */
    private static void awaitEngineIdle(long deadline) throws Exception {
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

    private interface Condition {
        boolean holds() throws Exception;
    }

    private static String texts(Activity screen) {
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
