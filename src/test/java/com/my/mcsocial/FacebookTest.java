/*
 * Robolectric tests of MCSFacebook against a scripted Graph API. A responder answers every request
 * and dialog from mAnswers by its "METHOD path" key and records the parameters in mAsked. A test
 * sets the session through AccessToken, calls one method with a Got as callback, and waits for the
 * value Got receives; calls that open a screen go through screen, which answers or cancels it. The
 * tests cover login, users, posting, invites, gifts, requests and Open Graph, including the cancel
 * and error paths.
 */
package com.my.mcsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private Activity mGame;
    private MCSFacebook mFb;
    /** By "METHOD path": a JSONObject or FacebookRequestError; the parameters asked with. */
    private final Map<String, Object> mAnswers = new HashMap<>();
    private final Map<String, Bundle> mAsked = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // A key with no answer casts null and yields a response with neither JSON nor an error.
        GraphRequest.responder = (method, path, parameters) -> {
            Object answer = mAnswers.get(method + " " + path);
            mAsked.put(method + " " + path, parameters);
            return answer instanceof JSONObject ? new GraphResponse((JSONObject) answer, null)
                    : new GraphResponse(null, (FacebookRequestError) answer);
        };
        // Host.start gives the game activity that the library's screens are started from.
        mGame = Host.start().get();
        mFb = MCSFacebook.instance();
    }

    @After
    public void tearDown() {
        // Both are static, so clearing them keeps one test's answers and session from reaching the
        // next.
        GraphRequest.responder = null;
        AccessToken.setCurrentAccessToken(null);
    }

    private void answer(String request, String json) throws Exception {
        mAnswers.put(request, new JSONObject(json));
    }

    private static void signIn(String... permissions) {
        // Creates a session with token T, valid for one more minute, holding just the given
        // permissions.
        AccessToken.setCurrentAccessToken(new AccessToken("T", new Date(System.currentTimeMillis() + 60000), List.of(permissions)));
    }

    private static Object run(Consumer<Got> call) throws Exception {
        Got got = new Got();
        call.accept(got);
        return got.get();
    }

    /** As run, answering (or cancelling) the screen that the call starts. */
    private Object screen(Consumer<Got> call, boolean cancel) throws Exception {
        Got got = new Got();
        call.accept(got);
        // Reads MCSLifecycle's private static listener list by reflection, to know when the call
        // has registered for the screen's result.
        Field f = MCSLifecycle.class.getDeclaredField("mResultListeners");
        f.setAccessible(true);
        List<?> listeners = (List<?>) f.get(null);
        // Waits for both the started screen and a registered listener; a result forwarded before
        // then would reach no one.
        Host.await(() -> shadowOf(mGame).peekNextStartedActivityForResult() != null && !listeners.isEmpty());
        if (cancel) {
            Host.forwardResult(mGame, Activity.RESULT_CANCELED, null);
        } else {
            Host.answerScreen(mGame);
        }
        return got.get();
    }

    @Test
    public void loginLogoutAndExpiredToken() throws Exception {
        answer("GET /dialog/oauth", "{access_token:'T1',expires_in:'3600'}");
        assertSame(mFb, screen(mFb::login, false));
        // Login asks for exactly these four read permissions, in this order.
        assertEquals("email,user_birthday,public_profile,user_friends", mAsked.get("GET /dialog/oauth").getString("scope"));
        assertEquals("T1", mFb.getAuthInfo().token);
        // expires is in seconds: about now plus expires_in 3600, within 5 seconds.
        assertEquals(System.currentTimeMillis() / 1000 + 3600, mFb.getAuthInfo().expires, 5);
        mFb.logout();
        assertFalse(mFb.isLoggedIn());

        // A token that ran out 1 second after the epoch is reported as logged out and is cleared
        // as the current token.
        AccessToken.setCurrentAccessToken(new AccessToken("old", new Date(1000), List.of()));
        assertFalse(mFb.isLoggedIn());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void loginCancelledOrFailed() throws Exception {
        assertEquals(MCSUserCancelException.class, screen(mFb::login, true).getClass());
        mAnswers.put("GET /dialog/oauth", new FacebookRequestError(500, 2, "down"));
        // getClass is compared exactly, so a failed login must be the base MCSocialException, not
        // a subclass.
        assertEquals(MCSocialException.class, screen(mFb::login, false).getClass());
    }

    @Test
    public void usersFriendsAndAvatar() throws Exception {
        signIn();
        // birthday is month/day/year, so 07/04/1990 is 4 July.
        answer("GET /me", "{id:'7',birthday:'07/04/1990'}");
        MCSUser me = (MCSUser) run(mFb::getCurrentUser);
        assertEquals("4.7.1990", me.birthDate.day + "." + me.birthDate.month + "." + me.birthDate.year);

        // Graph error code 100 maps to MCSNotFoundException, while 190 keeps its code in a plain
        // MCSocialException.
        mAnswers.put("GET /9", new FacebookRequestError(400, 100, "unknown"));
        assertEquals(MCSNotFoundException.class, run(g -> mFb.getUser("9", g)).getClass());
        mAnswers.put("GET /9", new FacebookRequestError(400, 190, "bad token"));
        assertEquals(190, ((MCSocialException) run(g -> mFb.getUser("9", g))).getCode());

        answer("GET /me/friends", "{data:[{id:'1'},{id:'2'}]}");
        assertEquals(List.of("1", "2"), run(mFb::getFriendsIds));
        mAsked.clear();
        List<?> users = (List<?>) run(g -> mFb.getUsers(List.of("2", "3"), g));
        assertEquals(1, users.size());
        // No request is recorded: the assertions show getUsers answers from the friends just
        // fetched, so 3, absent from them, is dropped.
        assertEquals("{}", mAsked.toString());
        // The avatar URL is built from the id and the asked size, not fetched.
        assertEquals("https://graph.facebook.com/2/picture?width=50&height=60", ((MCSUser) users.get(0)).getAvatarUrl(50, 60));
    }

    @Test
    public void postOnWallFeedPhotoAndPublishPermission() throws Exception {
        signIn("publish_actions");
        MCSPost post = new MCSPost();
        post.message = "hi";
        // With publish_actions already granted, a text-only post goes straight to /me/feed without
        // a screen.
        answer("POST /me/feed", "{id:'p1'}");
        run(g -> mFb.postOnWall(post, g));
        assertEquals("p1", post.getId());
        assertEquals("hi", mAsked.get("POST /me/feed").getString("message"));

        // Without the permission, an image post first asks for publish_actions through the oauth
        // screen, then uploads to /me/photos.
        signIn();
        answer("GET /dialog/oauth", "{access_token:'T2',expires_in:'60'}");
        answer("POST /me/photos", "{id:'p2'}");
        post.image = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        screen(g -> mFb.postOnWall(post, g), false);
        assertEquals("p2", post.getId());
        assertEquals("publish_actions", mAsked.get("GET /dialog/oauth").getString("scope"));

        signIn();
        // Cancelling that permission screen fails the post as a user cancel.
        assertEquals(MCSUserCancelException.class, screen(g -> mFb.postOnWall(post, g), true).getClass());
    }

    @Test
    public void postThroughShareDialog() throws Exception {
        signIn();
        MCSPost post = new MCSPost();
        post.link = "https://a.b";
        answer("GET /dialog/share", "{post_id:'s1'}");
        // Posting to another user's wall goes through the share dialog, with that user in to.
        screen(g -> mFb.postOnUserWall(post, "5", g), false);
        assertEquals("s1", post.getId());
        assertEquals("5", mAsked.get("GET /dialog/share").getString("to"));
        // A share result without post_id counts as a cancel, not a success.
        answer("GET /dialog/share", "{}");
        assertEquals(MCSUserCancelException.class, screen(g -> mFb.postOnWallDialog(post, g), false).getClass());
    }

    @Test
    public void invitesGameRequestsAndGifts() throws Exception {
        MCSInvite invite = new MCSInvite();
        // An empty invite with no session fails without any screen being opened.
        assertEquals(MCSIncompleteDataException.class, run(g -> mFb.sendGameRequest(invite, g)).getClass());
        signIn();
        invite.message = "play";
        invite.addUser("a");
        // to comes back as a comma list and replaces the ids added before the request.
        answer("GET /dialog/apprequests", "{request:'g1',to:'a,b'}");
        screen(g -> mFb.sendGameRequest(invite, g), false);
        assertEquals(List.of("a", "b"), invite.getInvitedUserIds());

        // The app invite dialog returns ids under indexed keys to[0], to[1], which are read in
        // order.
        answer("GET /dialog/appinvite", "{request:'i1','to[0]':'u1','to[1]':'u2'}");
        screen(g -> mFb.sendInvite(invite, g), false);
        assertEquals(List.of("u1", "u2"), invite.getInvitedUserIds());
        assertEquals("i1", invite.getInviteId());

        MCSGift gift = new MCSGift();
        gift.setObjectId("o1");
        answer("GET /dialog/apprequests", "{request:'g2'}");
        screen(g -> mFb.sendGift(gift, g), false);
        assertEquals("g2", gift.getRequestId());
    }

    @Test
    public void checkAndDeleteRequests() throws Exception {
        signIn();
        answer("GET /me/apprequests", "{data:[{id:'r1'}]}");
        // checkGifts hands back the raw response JSON as a string.
        assertEquals("{\"data\":[{\"id\":\"r1\"}]}", run(mFb::checkGifts));
        answer("DELETE /r1", "{success:true}");
        assertEquals("r1", run(g -> mFb.deleteRequestByRequestId("r1", g)));
    }

    @Test
    public void publishOpenGraphTimeline() throws Exception {
        MCSOpenGraphRequest request = new MCSOpenGraphRequest();
        request.action = "send";
        Consumer<Got> og = g -> mFb.publishOpenGraphTimeline(request, g);
        // Missing fields fail even with no session: namespace is checked first, then action.
        assertEquals("MCSOpenGraphRequest.namespace is required", ((Exception) run(og)).getMessage());
        request.namespace = "game";
        request.action = null;
        assertEquals("MCSOpenGraphRequest.action is required", ((Exception) run(og)).getMessage());

        signIn();
        request.action = "send";
        request.params.put("title", "Gem");
        answer("GET /dialog/share", "{post_id:'og1'}");
        // Success passes back the same request object, and the params end up in a gift bundle
        // inside the action bundle.
        assertSame(request, screen(og, false));
        assertEquals("Gem", mAsked.get("GET /dialog/share").getBundle("action").getBundle("gift").getString("title"));
        // A cancelled share screen fails with a user cancel.
        assertEquals(MCSUserCancelException.class, screen(og, true).getClass());
    }

    /**
     * One callback object for every interface in these tests: each onSuccess or onError stores its
     * argument in v.
     */
    static class Got implements MCSocial.LoginCallback, MCSocial.UserCallback, MCSocial.UserIdsCallback, MCSocial.UserListCallback,
            MCSocial.PostOnWallCallback, MCSocial.InviteCallback, MCSocial.GiftCallback, MCSocial.GiftCheckCallback,
            MCSocial.DeleteRequestCallback, MCSFacebook.OpenGraphCallback {
        Object v;

        public void onError(MCSocial s, MCSocialException e) { v = e; }
        public void onError(MCSocialException e) { v = e; }
        public void onSuccess(MCSocial s) { v = s; }
        public void onSuccess(MCSocial s, MCSUser u) { v = u; }
        /**
         * With a raw List, this one method implements both the UserIds and the UserList callbacks,
         * whose methods erase to the same signature.
         */
        public void onSuccess(MCSocial s, List list) { v = list; }
        public void onSuccess(MCSocial s, MCSPost p) { v = p; }
        public void onSuccess(MCSocial s, MCSInvite i) { v = i; }
        public void onSuccess(MCSGift g) { v = g; }
        /**
         * Serves both the gift-check and the delete-request callbacks.
         */
        public void onSuccess(String r) { v = r; }
        public void onSuccess(MCSOpenGraphRequest r) { v = r; }

        /**
         * Waits through Host.await until some callback has filled v, so the result is read only
         * after it arrives.
         */
        Object get() throws InterruptedException {
            Host.await(() -> v != null);
            return v;
        }
    }
}
