/*
 * Checks the library's entry points through GameActivity: which networks the bundled config
 * enables, the setParams route for configuring a network in code, and how MCSLifecycle reports
 * activity changes and forwards activity results. Each test begins with Host.start so singletons
 * and listener lists are fresh.
 */
package com.my.mcsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import example.GameActivity;

@RunWith(RobolectricTestRunner.class)
public class MCSocialTest {

    @Test
    public void shippedConfigEnablesEveryNetworkAndReadsDebug() throws Exception {
        // Starting the activity is enough for every network's instance() to be non-null, so the
        // config read at startup enabled all five.
        Host.start();
        assertNotNull(MCSFacebook.instance());
        assertNotNull(MCSVKontakte.instance());
        assertNotNull(MCSOdnoklassniki.instance());
        assertNotNull(MCSMyCom.instance());
        assertNotNull(MCSGoogleGames.instance());
        // The default is true; the shipped file says false.
        assertFalse(MCSConfig.instance().debug());
        // The list ends with public_profile and user_friends; the setParams case below shows these
        // two are added after the configured permissions.
        assertEquals(Arrays.asList("email", "user_birthday", "public_profile", "user_friends"),
                MCSFacebook.getLoginPermissions());
    }

    @Test
    public void setParamsIsTheOtherWayIn() throws Exception {
        Host.start();
        // An empty third argument leaves the network disabled with a null instance; a non-empty
        // one enables it.
        MCSOdnoklassniki.setParams("1", "public", "");
        assertFalse(MCSOdnoklassniki.isEnabled());
        assertNull(MCSOdnoklassniki.instance());
        MCSOdnoklassniki.setParams("1", "public", "secret");
        assertNotNull(MCSOdnoklassniki.instance());
        // Passing only email yields email followed by public_profile and user_friends.
        MCSFacebook.setParams("2", new String[] {"email"});
        assertEquals(Arrays.asList("email", "public_profile", "user_friends"), MCSFacebook.getLoginPermissions());
    }

    @Test
    public void activityChangesReachListeners() throws Exception {
        ActivityController<GameActivity> game = Host.start();
        final List<Activity> changes = new ArrayList<Activity>();
        // The listener records every change, including null once no activity is left.
        MCSLifecycle.registerListener(new MCSLifecycle.ActivityListener() {
            @Override
            public void onActivityChanged(Activity activity) {
                changes.add(activity);
            }
        });
        // Registering reports nothing by itself, so the recorded list holds only the changes that
        // follow.
        assertSame(game.get(), MCSLifecycle.currentActivity());

        // A second activity started on top becomes current.
        ActivityController<GameActivity> second = org.robolectric.Robolectric.buildActivity(GameActivity.class).setup();
        assertSame(second.get(), MCSLifecycle.currentActivity());
        // Starting an activity already on the stack keeps the current one.
        MCSLifecycle.onActivityStarted(game.get());
        assertSame(second.get(), MCSLifecycle.currentActivity());
        // Stopping the top activity makes the one below current, and stopping that one leaves
        // none, so the changes run second, game, null; the restart of the already stacked activity
        // added no entry.
        second.stop();
        game.stop();
        assertNull(MCSLifecycle.currentActivity());
        assertEquals(Arrays.asList(second.get(), game.get(), null), changes);
    }

    @Test
    public void resultsReachListenersThatUnregisterThemselves() throws Exception {
        ActivityController<GameActivity> game = Host.start();
        final List<Integer> calls = new ArrayList<Integer>();
        // Two listeners, ids 0 and 1, each remove themselves from inside their own callback while
        // the lifecycle is delivering to the list.
        for (int i = 0; i < 2; i++) {
            final int id = i;
            MCSLifecycle.registerResultListener(new MCSLifecycle.ActivityResultListener() {
                @Override
                public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                    MCSLifecycle.unregisterResultListener(this);
                    // The tag id * 100 + requestCode tells the listeners apart: listener 1
                    // answering request 7 records 107.
                    calls.add(id * 100 + requestCode);
                }
            });
        }
        GameActivity a = game.get();
        // Request 7 reaches both listeners and each unregisters, so request 8 finds none and the
        // list holds only 7 and 107.
        a.startActivityForResult(new Intent(a, Activity.class), 7);
        Host.forwardResult(a, Activity.RESULT_OK, null);
        a.startActivityForResult(new Intent(a, Activity.class), 8);
        Host.forwardResult(a, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(7, 107), calls);
    }
}
