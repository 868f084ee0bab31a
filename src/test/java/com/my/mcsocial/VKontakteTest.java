/*
 * Tests MCSVKontakte against VKRequest.responder, which returns the JSON set for a method and
 * records the parameters it was asked with. answer and fail build success and error envelopes, got
 * runs one call and waits for its callback, and asked prints the last parameters sorted by name so
 * they compare as one string. Login is played out through the screen it starts, after which the
 * tests check users, friends, groups, wall posts with an uploaded image, and game requests.
 */
package com.my.mcsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.photo.VKUploadImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class VKontakteTest {
    /** The responder's answers by method, and the parameters each method was last asked with. */
    private final Map<String, String> mAnswers = new HashMap<String, String>();
    /**
     * Filled by the responder; a later call to the same method replaces its entry.
     */
    private final Map<String, VKParameters> mAsked = new HashMap<String, VKParameters>();
    /**
     * One receiver for every callback type, cleared by got before each call.
     */
    private final Got mGot = new Got();
    private Activity mGame;
    private MCSVKontakte mVk;

    /** Keeps what a callback got last: the result (true for a plain success) or the error. */
    private static class Got implements MCSocial.LoginCallback, MCSocial.UserCallback, MCSocial.UserListCallback,
            MCSocial.UserIdsCallback, MCSocial.PostOnWallCallback, MCSocial.InviteCallback,
            MCSGroupMemberCallback, MCSOperationCallback {
        /**
         * got resets this to null and polls until it is non-null, so every callback must store a
         * non-null value.
         */
        Object value;

        public void onSuccess(MCSocial social) {
            value = true;
        }

        public void onSuccess(MCSocial social, MCSUser user) {
            value = user;
        }

        /**
         * The raw List parameter implements both the user-list and the id-list callback, whose
         * methods erase to the same signature.
         */
        public void onSuccess(MCSocial social, List users) {
            value = users;
        }

        public void onSuccess(MCSocial social, MCSPost post) {
            value = post;
        }

        public void onSuccess(MCSocial social, MCSInvite invite) {
            value = invite;
        }

        /**
         * Stored boxed, so false is still non-null and ends the wait.
         */
        public void onSuccess(boolean isMember) {
            value = isMember;
        }

        public void onSuccess() {
            value = true;
        }

        public void onError(MCSocial social, MCSocialException error) {
            value = error;
        }

        public void onError(MCSocialException error) {
            value = error;
        }
    }

    @Before
    public void start() throws Exception {
        // A method with no answer set gets null.
        VKRequest.responder = (method, parameters) -> {
            mAsked.put(method, parameters);
            return mAnswers.get(method);
        };
        mGame = Host.start().get();
        mVk = MCSVKontakte.instance();
    }

    @After
    public void stop() {
        VKRequest.responder = null;
    }

    private void answer(String method, String response) {
        // Wraps a result in the response envelope, e.g. answer("groups.join", "1") stores
        // {"response":1}.
        mAnswers.put(method, "{\"response\":" + response + "}");
    }

    private void fail(String method, int code) {
        // Builds an error envelope with the given code and the message no.
        mAnswers.put(method, "{\"error\":{\"error_code\":" + code + ",\"error_msg\":\"no\"}}");
    }

    private String asked(String method) {
        // The TreeMap orders parameters by name, e.g. {group_id=33, user_id=7}, so the string is
        // stable.
        return new TreeMap<String, Object>(mAsked.get(method)).toString();
    }

    /** Makes the call and returns what its callback got. */
    private Object got(Runnable call) throws Exception {
        // Cleared first so a value from an earlier call cannot end the wait.
        mGot.value = null;
        call.run();
        Host.await(() -> mGot.value != null);
        return mGot.value;
    }

    private static int code(Object error) {
        return ((MCSocialException) error).getCode();
    }

    /** Logs in as user 7 through the login screen. */
    private void login() throws Exception {
        // The authorization answer: token T, secret S, user 7 and a lifetime of 3600 seconds.
        mAnswers.put("oauth.authorize", "{\"access_token\":\"T\",\"secret\":\"S\",\"user_id\":\"7\",\"expires_in\":3600}");
        mVk.login(mGot);
        Host.answerScreen(mGame);
        // The screen's result is forwarded before answerScreen returns, so success is already
        // recorded as true.
        assertEquals(true, mGot.value);
    }

    @Test
    public void loginSavesTokenRestoredByNextInstanceUntilLogout() throws Exception {
        mVk.login(mGot);
        // A canceled result with no data reports MCSUserCancelException.
        Host.forwardResult(mGame, Activity.RESULT_CANCELED, null);
        assertTrue(mGot.value instanceof MCSUserCancelException);
        assertFalse(mVk.isLoggedIn());

        login();
        // Authorization asks with the app id and four scopes.
        assertEquals("{client_id=5000001, scope=wall,photos,groups,friends}", asked("oauth.authorize"));
        assertTrue(mVk.isLoggedIn());
        MCSAuthInfo info = mVk.getAuthInfo();
        assertEquals("S", info.secret);
        // expires is about now + 3600 seconds, within a minute.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 + 3600 - info.expires) < 60);

        // A fresh instance restores the saved token and is logged in; logout removes it from that
        // instance and from what the next instance restores.
        Host.start();
        MCSVKontakte next = MCSVKontakte.instance();
        assertEquals("T", next.getAuthInfo().token);
        assertTrue(next.isLoggedIn());
        next.logout();
        assertFalse(next.isLoggedIn());
        assertNull(next.getAuthInfo());
        Host.start();
        assertNull(MCSVKontakte.instance().getAuthInfo());
    }

    @Test
    public void usersAreReadAnd113IsNotFound() throws Exception {
        // Before login getCurrentUser fails with MCSNotLoggedInException.
        assertTrue(got(() -> mVk.getCurrentUser(mGot)) instanceof MCSNotLoggedInException);
        login();
        answer("users.get", "[{\"id\":7,\"first_name\":\"Ivan\",\"last_name\":\"Petrov\",\"screen_name\":\"ivan\","
                + "\"sex\":2,\"bdate\":\"4.7.1990\",\"city\":{\"title\":\"Tver\"},\"country\":{\"title\":\"Russia\"},"
                + "\"photo_50\":\"p50\",\"photo_100\":\"p100\",\"photo_200\":\"\",\"photo_max\":\"pmax\"}]");
        MCSUser user = (MCSUser) got(() -> mVk.getCurrentUser(mGot));
        // getCurrentUser asks users.get for the logged-in user's id, 7.
        assertEquals("7", mAsked.get("users.get").get("user_ids"));
        // The name joins first and last name, the location joins the city and country titles, sex
        // 2 maps to male, and the middle name stays empty.
        assertEquals("MCSUser{socialId=5, id='7', nick='ivan', name='Ivan Petrov', firstName='Ivan', lastName='Petrov', "
                + "middleName='', birthDate=4.7.1990, location='Tver, Russia', gender='male'}", user.toString());
        // An 80x60 request gets photo_100; 150x150 passes over the empty photo_200 and gets
        // photo_max.
        assertEquals("p100 pmax", user.getAvatarUrl(80, 60) + " " + user.getAvatarUrl(150, 150));

        answer("users.get", "[{\"id\":1},{\"id\":2}]");
        assertEquals(2, ((List<?>) got(() -> mVk.getUsers(Arrays.asList("1", "2"), mGot))).size());
        // Several ids go in one request, comma-joined.
        assertEquals("1,2", mAsked.get("users.get").get("user_ids"));

        // Error 113 becomes MCSNotFoundException; another code, such as 6, is kept as the
        // exception's code.
        fail("users.get", 113);
        assertTrue(got(() -> mVk.getUser("9", mGot)) instanceof MCSNotFoundException);
        fail("users.get", 6);
        assertEquals(6, code(got(() -> mVk.getUser("9", mGot))));

        answer("friends.get", "{\"count\":2,\"items\":[3,4]}");
        // The numeric friend ids come back as strings.
        assertEquals(Arrays.asList("3", "4"), got(() -> mVk.getFriendsIds(mGot)));
    }

    @Test
    public void groupAnswersOtherThanOneAreReported() throws Exception {
        login();
        // 0 means not a member; the check also sends the logged-in user's id.
        answer("groups.isMember", "0");
        assertEquals(false, got(() -> mVk.isGroupMember("33", mGot)));
        assertEquals("{group_id=33, user_id=7}", asked("groups.isMember"));
        answer("groups.join", "1");
        assertEquals(true, got(() -> mVk.joinGroup("33", mGot)));
        fail("groups.join", 15);
        assertEquals(15, code(got(() -> mVk.joinGroup("33", mGot))));
        // A leave answer of 0 instead of 1 is reported as an error whose code is 0.
        answer("groups.leave", "0");
        assertEquals(0, code(got(() -> mVk.leaveGroup("33", mGot))));
    }

    @Test
    public void postUploadsImageFirstAndAttachesIt() throws Exception {
        login();
        // The saved photo's owner 7 and id 456 form the attachment photo7_456, listed before the
        // link.
        answer("photos.saveWallPhoto", "[{\"id\":456,\"owner_id\":7}]");
        answer("wall.post", "{\"post_id\":422}");
        MCSPost post = new MCSPost();
        post.message = "hi";
        post.link = "http://l";
        post.image = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        assertEquals("422", ((MCSPost) got(() -> mVk.postOnWall(post, mGot))).getId());
        // The same Bitmap object is handed to the upload.
        assertSame(post.image, ((VKUploadImage) mAsked.get("photos.saveWallPhoto").get("photo")).image);
        assertEquals("{attachments=photo7_456,http://l, message=hi}", asked("wall.post"));

        // Without image and link only the message is sent; postOnUserWall adds the target user as
        // owner_id.
        post.image = null;
        post.link = null;
        got(() -> mVk.postOnUserWall(post, "9", mGot));
        assertEquals("{message=hi, owner_id=9}", asked("wall.post"));
    }

    @Test
    public void gameRequestGoesToTheFirstUser() throws Exception {
        login();
        MCSInvite invite = new MCSInvite();
        invite.message = "play";
        invite.addUser("9");
        // One request goes to user 9 with the message as text, and the answer 77 becomes the
        // invite id.
        answer("apps.sendRequest", "77");
        assertEquals("77", ((MCSInvite) got(() -> mVk.sendGameRequest(invite, mGot))).getInviteId());
        assertEquals("{separate=1, text=play, type=invite, user_id=9}", asked("apps.sendRequest"));
        // The invite still lists only 9 as invited.
        assertEquals(Arrays.asList("9"), invite.getInvitedUserIds());
    }
}
