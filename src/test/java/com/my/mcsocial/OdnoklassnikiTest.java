/*
 * Tests MCSOdnoklassniki against Odnoklassniki.responder, a hook that answers each API method by
 * name through the answer method below. mAuth and mFriends let a test change what authorization
 * and friends.get return, and mCalls records every method asked, so tests can count requests or
 * show one was never sent. Login plays out the started screen through Host.answerScreen; other
 * calls finish on background work, so tests wait with Host.await or Rec.await.
 */
package com.my.mcsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import example.GameActivity;
import ru.ok.android.sdk.Odnoklassniki;

@RunWith(RobolectricTestRunner.class)
public class OdnoklassnikiTest {
    private ActivityController<GameActivity> mGame;
    private MCSOdnoklassniki mOk;
    /**
     * What oauth.authorize returns; null makes the login screen report a cancel.
     */
    private String mAuth = "A";
    private String mFriends = "[\"7\",\"8\"]";
    /**
     * Synchronized because the responder adds to it from background work while the test reads and
     * clears it.
     */
    private final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        mGame = Host.start();
        mOk = MCSOdnoklassniki.instance();
        // Installed before each test and cleared after it, so no later test sees this responder.
        Odnoklassniki.responder = this::answer;
    }

    @After
    public void tearDown() {
        Odnoklassniki.responder = null;
    }

    /**
     * Answers the fixed methods by name; any other method is treated as a user lookup over the
     * comma-separated uids.
     */
    private String answer(String method, Map<String, String> p) throws IOException {
        mCalls.add(method);
        switch (method) {
            case "oauth.authorize": return mAuth;
            // Refresh appends B to the current token, so a refreshed A reads AB.
            case "auth.refresh": return p.get("token") + "B";
            case "friends.get": return mFriends;
            case "users.getCurrentUser": return user("me");
            // object_id is linkUrl followed by comment, so the post id shows both parameters.
            case "share.addLink": return "{\"object_id\":\"" + p.get("linkUrl") + p.get("comment") + "\"}";
            // uids z gets an error object with code 102; any other uids get count 2 with an error
            // entry for b.
            case "friends.appInvite": return p.get("uids").equals("z") ? "{\"error_code\":102,\"error_msg\":\"limit\"}"
                    : "{\"count\":2,\"errors\":[{\"uid\":\"b\"}]}";
        }
        List<String> users = new ArrayList<String>();
        for (String id : p.get("uids").split(",")) {
            // bad makes the whole request throw; nobody is left out of the answer.
            if (id.equals("bad")) throw new IOException("down");
            if (!id.equals("nobody")) users.add(user(id));
        }
        // List.toString joins the JSON objects with commas inside brackets, which forms a JSON
        // array.
        return users.toString();
    }

    private static String user(String id) {
        // The birthday is in year-month-day form, the city nested under location, with two avatar
        // sizes.
        return "{\"uid\":\"" + id + "\",\"birthday\":\"1990-07-04\",\"location\":{\"city\":\"Omsk\"},"
                + "\"pic50x50\":\"s\",\"pic190x190\":\"m\"}";
    }

    /**
     * Starts login, plays out the screen it opens and returns the first callback result: the
     * network on success, otherwise the error.
     */
    private Object login() throws Exception {
        Rec r = new Rec();
        mOk.login(r);
        Host.answerScreen(mGame.get());
        return r.got.get(0);
    }

    @Test
    public void loginRefreshLogoutAndQueueRunsWhileActivityIsCurrent() throws Exception {
        // With no responder the authorization fails and login reports an MCSocialException itself,
        // not a subclass.
        Odnoklassniki.responder = null;
        assertEquals(MCSocialException.class, login().getClass());
        Odnoklassniki.responder = this::answer;
        // A null authorization answer counts as a user cancel and leaves the user logged out.
        mAuth = null;
        assertTrue(login() instanceof MCSUserCancelException);
        assertFalse(mOk.isLoggedIn());
        mAuth = "A";
        assertEquals(mOk, login());
        assertEquals("A", mOk.getAuthInfo().token);

        // A second login while logged in opens no screen; it refreshes the token instead, A
        // becoming AB, and reports success before returning.
        Rec r = new Rec();
        mOk.login(r);
        assertNull(shadowOf(mGame.get()).getNextStartedActivityForResult());
        assertEquals(mOk, r.got.get(0));
        assertEquals("AB", mOk.getAuthInfo().token);

        // With the activity stopped the queued friends.get is not sent; starting the activity
        // again lets the queue run and deliver the ids.
        mGame.stop();
        Ids ids = new Ids();
        mOk.getFriendsIds(ids);
        Thread.sleep(300); // a running queue answers within this; a stopped one must not ask at all
        assertFalse(mCalls.contains("friends.get"));
        mGame.start();
        Host.await(() -> ids.ids != null);
        assertEquals(Arrays.asList("7", "8"), ids.ids);
        // An object where an array is expected is reported as an error with no ids.
        mFriends = "{}";
        Ids none = new Ids();
        mOk.getFriendsIds(none);
        Host.await(() -> none.error != null);
        assertNull(none.ids);

        // After logout getAuthInfo still returns an object, but its token is null.
        mOk.logout();
        assertFalse(mOk.isLoggedIn());
        assertNull(mOk.getAuthInfo().token);
    }

    @Test
    public void usersArriveWholeOrAsOneError() throws Exception {
        Rec r = new Rec();
        mOk.getCurrentUser(r);
        // Before login getCurrentUser fails with MCSNotLoggedInException.
        assertTrue(r.await() instanceof MCSNotLoggedInException);
        login();

        r = new Rec();
        mOk.getCurrentUser(r);
        MCSUser me = (MCSUser) r.await();
        // socialId is 3 for users from this network.
        assertEquals(3, me.socialId());
        assertEquals("me", me.userId());
        // The year-month-day birthday is split into separate day, month and year fields.
        assertEquals("4.7.1990", me.birthDate.day + "." + me.birthDate.month + "." + me.birthDate.year);
        assertEquals("Omsk", me.location);
        // A 50x50 request gets pic50x50; anything larger gets pic190x190, even beyond that size.
        assertEquals("s", me.getAvatarUrl(50, 50));
        assertEquals("m", me.getAvatarUrl(100, 100));
        assertEquals("m", me.getAvatarUrl(640, 480));

        r = new Rec();
        mOk.getUser("x", r);
        assertEquals("x", ((MCSUser) r.await()).userId());
        r = new Rec();
        mOk.getUser("nobody", r);
        // A lookup whose answer holds no user reports MCSNotFoundException.
        assertTrue(r.await() instanceof MCSNotFoundException);

        List<String> ids = new ArrayList<String>();
        // 250 ids take three requests, so the ids are sent in batches and the users joined back in
        // order.
        for (int i = 0; i < 250; i++) ids.add("u" + i);
        mCalls.clear();
        r = new Rec();
        mOk.getUsers(ids, r);
        List<?> users = (List<?>) r.await();
        assertEquals(3, mCalls.size());
        assertEquals(250, users.size());
        assertEquals("u249", ((MCSUser) users.get(249)).userId());

        // The ids at 150 and 249 break two of the requests, yet the callback runs once, with an
        // error whose cause is the IOException.
        ids.set(150, "bad");
        ids.set(249, "bad");
        r = new Rec();
        mOk.getUsers(ids, r);
        // This friends.get queues behind getUsers, so once its ids arrive the user requests are
        // done and any second callback would already have been recorded.
        Ids after = new Ids();
        mOk.getFriendsIds(after);
        Host.await(() -> after.ids != null);
        assertEquals(1, r.got.size());
        assertEquals("down", ((MCSocialException) r.got.get(0)).getCause().getMessage());

        r = new Rec();
        // An empty id list succeeds with an empty list.
        mOk.getUsers(new ArrayList<String>(), r);
        assertEquals(Collections.emptyList(), r.await());
    }

    @Test
    public void postNeedsLinkAndInviteDropsFailedUids() throws Exception {
        MCSPost post = new MCSPost();
        post.message = "hi";
        Rec r = new Rec();
        // A post without a link fails with MCSIncompleteDataException, even before login.
        mOk.postOnWall(post, r);
        assertTrue(r.await() instanceof MCSIncompleteDataException);

        login();
        post.link = "http://l/";
        r = new Rec();
        mOk.postOnWall(post, r);
        // The post id is the answer's object_id: the link followed by the message.
        assertEquals("http://l/hi", ((MCSPost) r.await()).getId());

        MCSInvite invite = new MCSInvite();
        // b is listed in the answer's errors, so only a and c count as invited.
        for (String id : new String[] {"a", "b", "c"}) invite.addUser(id);
        r = new Rec();
        mOk.sendInvite(invite, r);
        assertEquals(Arrays.asList("a", "c"), ((MCSInvite) r.await()).getInvitedUserIds());

        invite = new MCSInvite();
        invite.addUser("z");
        r = new Rec();
        // An error_code and error_msg answer becomes an MCSocialException with that code and
        // message.
        mOk.sendInvite(invite, r);
        MCSocialException e = (MCSocialException) r.await();
        assertEquals(102, e.getCode());
        assertEquals("limit", e.getMessage());
    }

    /**
     * Records every callback in order; await waits for the first and returns it.
     */
    private static class Rec implements MCSocial.LoginCallback, MCSocial.UserCallback, MCSocial.UserListCallback,
            MCSocial.PostOnWallCallback, MCSocial.InviteCallback {
        final List<Object> got = new ArrayList<Object>();

        public void onError(MCSocial s, MCSocialException e) { got.add(e); }
        public void onSuccess(MCSocial s) { got.add(s); }
        public void onSuccess(MCSocial s, MCSUser u) { got.add(u); }
        public void onSuccess(MCSocial s, List<MCSUser> u) { got.add(u); }
        public void onSuccess(MCSocial s, MCSPost p) { got.add(p); }
        public void onSuccess(MCSocial s, MCSInvite i) { got.add(i); }

        Object await() throws InterruptedException {
            Host.await(() -> !got.isEmpty());
            return got.get(0);
        }
    }

    /**
     * volatile because the callbacks set these from background work while the test polls them.
     */
    private static class Ids implements MCSocial.UserIdsCallback {
        volatile List<String> ids;
        volatile MCSocialException error;

        public void onError(MCSocial s, MCSocialException e) { error = e; }
        public void onSuccess(MCSocial s, List<String> userIds) { ids = userIds; }
    }
}
