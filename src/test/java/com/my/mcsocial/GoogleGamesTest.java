/*
 * Robolectric tests of MCSGoogleGames and MCSGoogleQueue, with the Play services state set through
 * Device's static fields. Each test attaches the game activity, makes calls with a Recorder as
 * callback, and compares the strings it recorded, in order, after letting posted work run. The
 * tests cover login and logout, user and token lookups, which thread answers, failures reaching
 * every waiting call, and how the queue runs background and UI operations.
 */
package com.my.mcsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Device;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleGamesTest {
    private Activity mGame;
    private MCSGoogleGames mGoogle;
    /** What the callbacks got, in order. */
    private final List<String> mResults = new ArrayList<String>();

    /**
     * Turns each callback into a string, such as "user 7 p1" for socialId 7 and user p1, so whole
     * sequences can be compared.
     */
    private final class Recorder implements MCSocial.LoginCallback, MCSocial.UserCallback,
            MCSGooglePlus.IsLoggedInCallback, MCSGooglePlus.GetAuthInfoCallback {
        public void onSuccess(MCSocial social) { mResults.add("ok"); }
        public void onSuccess(MCSocial social, MCSUser user) { mResults.add("user " + user.socialId() + " " + user.userId()); }
        public void onError(MCSocial social, MCSocialException e) { mResults.add(e.getClass().getSimpleName() + " " + e.getCode()); }
        public void onResult(boolean loggedIn) { mResults.add("logged in " + loggedIn); }
        public void onResult(MCSAuthInfo info) { mResults.add("token " + info.socialId + " " + info.token); }
    }

    private final Recorder mRec = new Recorder();

    @Before
    public void setUp() throws Exception {
        // Starts every test signed out and without consent, with p1 as the only known player.
        Device.account = "ann@example.com";
        Device.signedIn = false;
        Device.consented = false;
        Device.player = new Player("p1", "Ann");
        Device.players.clear();
        Device.players.add(Device.player);
        Device.token = "games-token";
        mGame = Host.start().get();
        mGoogle = MCSGoogleGames.instance();
        mGoogle.attachGameActivity(mGame);
    }

    private void assertResults(String... expected) {
        // Runs posted work first, so callbacks due on the main thread have arrived, then clears
        // the list for the next check.
        Host.idle();
        assertEquals(Arrays.asList(expected), mResults);
        mResults.clear();
    }

    @Test
    public void loginUsersTokenAndLogoutFromTheStart() throws Exception {
        mGoogle.login(mRec);
        Host.idle();
        // Signing in needs its screen answered before login reports ok.
        Host.answerScreen(mGame);
        assertResults("ok");

        mGoogle.isLoggedInAsync(mRec);
        mGoogle.getCurrentUser(mRec);
        mGoogle.getUser("p1", mRec);
        mGoogle.getUser("p9", mRec);
        // Answers arrive in call order; an unknown player fails with MCSNotFoundException and code
        // -1.
        assertResults("user 7 p1", "logged in true", "user 7 p1", "MCSNotFoundException -1");

        // Called from a game thread while connected, the answer still comes on the main thread.
        final List<Thread> answeredOn = new ArrayList<Thread>();
        Thread gameThread = new Thread(() -> mGoogle.getCurrentUser(new MCSocial.UserCallback() {
            public void onSuccess(MCSocial social, MCSUser user) { answeredOn.add(Thread.currentThread()); }
            public void onError(MCSocial social, MCSocialException e) { answeredOn.add(null); }
        }));
        gameThread.start();
        gameThread.join();
        Host.await(() -> !answeredOn.isEmpty());
        assertSame(Looper.getMainLooper().getThread(), answeredOn.get(0));

        // The token needs the games scope's consent first: its screen's result is forwarded.
        mGoogle.getAuthInfoAsync(mRec);
        Host.await(() -> shadowOf(mGame).peekNextStartedActivityForResult() != null);
        Host.answerScreen(mGame);
        Host.await(() -> !mResults.isEmpty());
        assertResults("token 7 games-token");

        mGoogle.logout();
        // After logout the check reads false, and a second check confirms it stays false.
        mGoogle.isLoggedInAsync(mRec);
        assertResults("logged in false");
        mGoogle.isLoggedInAsync(mRec);
        assertResults("logged in false");

        assertNotNull(mGoogle.achievements());
        assertNotNull(mGoogle.leaderboards());
        // Once the activity is detached, calls produce no callback at all, so nothing is recorded.
        mGoogle.detachGameActivity();
        mGoogle.getCurrentUser(mRec);
        assertResults();
    }

    @Test
    public void failedConnectionReachesEveryWaitingCall() throws Exception {
        mGoogle.getCurrentUser(mRec);
        mGoogle.isLoggedInAsync(mRec);
        mGoogle.login(null, false, mRec);
        // Signed out, with no screen answered: the user lookup fails as not logged in, the check
        // says false, and this login form reports the connection failure with its SIGN_IN_REQUIRED
        // code.
        assertResults("MCSNotLoggedInException -1", "logged in false",
                "MCSGoogleConnectionException " + ConnectionResult.SIGN_IN_REQUIRED);

        mGoogle.login(mRec);
        Host.idle();
        // Cancelling the sign-in screen fails the login as a user cancel.
        Host.forwardResult(mGame, Activity.RESULT_CANCELED, null);
        assertResults("MCSUserCancelException -1");

        // A logout that finds no signed-in account does not leave the next login logged out.
        mGoogle.logout();
        mGoogle.login(mRec);
        Host.idle();
        Host.answerScreen(mGame);
        mGoogle.isLoggedInAsync(mRec);
        assertResults("ok", "logged in true");
    }

    @Test
    public void queueRunsBackgroundWorkOffTheMainThreadAndReportsThrows() throws Exception {
        // Signed in, so the queue's client connects without any screen.
        Device.signedIn = true;
        MCSGoogleQueue queue = new MCSGoogleQueue();
        // The queue is built straight from the client builder for the game activity, outside
        // MCSGoogleGames.
        queue.init(MCSGoogleGames.createApiClientBuilder(mGame, null));
        queue.add(new MCSGoogleQueue.GoogleBackgroundOperation() {
            public void execute(GoogleApiClient client, Handler mainHandler) {
                assertNotSame(Looper.getMainLooper().getThread(), Thread.currentThread());
                // The result goes back through the main handler, so it is added from the main
                // thread.
                mainHandler.post(() -> mResults.add("background " + client.isConnected()));
            }
            public void onConnectionFailed(ConnectionResult result) {}
            public void onError(MCSocialException ex) { mResults.add("error " + ex.getCause()); }
        });
        queue.add(new MCSGoogleQueue.GoogleUIOperation() {
            // A throw inside an operation reaches its onError, wrapped as the cause.
            public void execute(GoogleApiClient client) { throw new IllegalStateException("ui"); }
            public void onConnectionFailed(ConnectionResult result) {}
            public void onError(MCSocialException ex) { mResults.add("error " + ex.getCause().getMessage()); }
        });
        Host.await(() -> mResults.size() == 2);
        // The two operations may finish in either order, so the results are compared as a set.
        assertEquals(new HashSet<String>(Arrays.asList("error ui", "background true")), new HashSet<String>(mResults));
    }
}
