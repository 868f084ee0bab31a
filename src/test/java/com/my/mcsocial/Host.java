/*
 * Resets the library's static state by reflection and starts GameActivity under Robolectric, then
 * offers helpers that pump the main looper and play out activities started for result. start must
 * come first in every test, because the singleton instances and the lifecycle lists are static and
 * would otherwise carry over between tests in one JVM. await, idle and the screen helpers all
 * drive the same main looper, so callbacks posted there run only inside these calls.
 */
package com.my.mcsocial;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import example.GameActivity;

/**
 * Test helper: starts the game's activity on a fresh library and drives the stand-in screens.
 */
final class Host {
    private Host() {}

    /** Clears the library's singletons left by an earlier test, then starts the game activity. */
    static ActivityController<GameActivity> start() throws Exception {
        // Nulling each mInstance makes the next instance() call build a new object, so a test
        // never sees the objects of the test before it.
        for (Class<?> c : new Class<?>[] {MCSConfig.class, MCSFacebook.class, MCSVKontakte.class,
                MCSOdnoklassniki.class, MCSMyCom.class, MCSGoogleGames.class}) {
            set(c, "mInstance", null);
        }
        // These are read with a null target, so they are static lists; they are emptied in place
        // rather than replaced.
        for (String name : new String[] {"mListeners", "mResultListeners"}) {
            ((List<?>) get(MCSLifecycle.class, null, name)).clear();
        }
        ((List<?>) get(MCSActivityStack.class, get(MCSLifecycle.class, null, "mActivities"), "mStack")).clear();
        // The static mActivities stack has its mStack emptied too, so currentActivity starts from
        // nothing; setup() then runs create through resume and the new activity becomes current.
        return Robolectric.buildActivity(GameActivity.class).setup();
    }

    /** Runs the main looper until the condition holds; background work may take a moment. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is five seconds on the wall clock.
        long end = System.currentTimeMillis() + 5000;
        // The loop idles the looper before each check so posted callbacks have run, and checks at
        // least once even if the deadline has already passed.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The short sleep lets background threads make progress between looper passes.
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        // This checks once more so a condition met during the last sleep still passes; otherwise
        // the test fails with this message.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Runs every task already due on the main looper without waiting for background work.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the library started for result last, or fails. */
    static ShadowActivity.IntentForResult nextScreen(Activity game) {
        // The shadow consumes the entry it returns, so each started screen is handed out once;
        // null means nothing was started since it was last taken.
        ShadowActivity.IntentForResult next = shadowOf(game).getNextStartedActivityForResult();
        assertTrue("no screen was started", next != null);
        return next;
    }

    /** Runs the next started stand-in screen and forwards its result to the game activity. */
    @SuppressWarnings("unchecked")
    static Activity answerScreen(Activity game) throws Exception {
        ShadowActivity.IntentForResult next = nextScreen(game);
        // The screen class is loaded by the name in the intent's component, so the intent must
        // name an explicit class.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName());
        // setup() runs the screen through resume, and whatever result it set by then is what gets
        // forwarded.
        Activity screen = Robolectric.buildActivity(cls, next.intent).setup().get();
        // Delivers the result to the game activity with the original intent, as the system would
        // after the screen finishes.
        shadowOf(game).receiveResult(next.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        return screen;
    }

    /** Forwards the given result for the next started screen, as when the user backs out. */
    static void forwardResult(Activity game, int resultCode, Intent data) {
        // Takes the next started screen without running it, so the given code and data are exactly
        // what the game activity receives.
        shadowOf(game).receiveResult(nextScreen(game).intent, resultCode, data);
        idle();
    }

    /**
     * With a null target this reads a static field.
     */
    private static Object get(Class<?> c, Object target, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Always writes a static field, since the target passed to set is null.
     */
    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
