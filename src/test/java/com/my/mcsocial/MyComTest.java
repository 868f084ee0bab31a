/*
 * Drives MCSMyCom's web-dialog login by taking the WebView from the latest dialog and feeding URLs
 * to its WebViewClient, as the page would on navigation. The token comes from the fragment of the
 * redirect URL; the tests check it is saved, survives a fresh Host.start and is gone after logout,
 * and that cancel, an error parameter or a zero lifetime leave the user logged out. mGot collects
 * every callback result in order, so each test reads it by index.
 */
package com.my.mcsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyComTest {
    /**
     * The same address appears, percent-encoded, as redirect_uri in the first page the dialog
     * loads.
     */
    private static final String REDIRECT = "https://localhost/oauth/success";

    /** What the callbacks got: isLoggedIn inside login's onSuccess, a user, or an error. */
    private final List<Object> mGot = new ArrayList<Object>();

    /**
     * One object serves both login and user callbacks so all results land in one ordered list.
     */
    private final Got mCallback = new Got();

    private class Got implements MCSocial.LoginCallback, MCSocial.UserCallback {
        /**
         * Records isLoggedIn at the moment login reports success, so a token that is already
         * expired shows up as false.
         */
        public void onSuccess(MCSocial social) {
            mGot.add(social.isLoggedIn());
        }

        public void onSuccess(MCSocial social, MCSUser user) {
            mGot.add(user);
        }

        public void onError(MCSocial social, MCSocialException error) {
            mGot.add(error);
        }
    }

    /** Starts login and returns the dialog's page. */
    private WebView login(MCSMyCom my) {
        my.login(mCallback);
        // The dialog's content view holds the WebView as its first child.
        return (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    private boolean load(WebView web, String url) {
        // Calls the client directly; true means the client took the URL itself instead of letting
        // the WebView load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void loginSavesSessionRestoredUntilLogout() throws Exception {
        Host.start();
        WebView web = login(MCSMyCom.instance());
        // The first page is AUTH_URL with an implicit-grant query: response_type=token, a client
        // id and the percent-encoded redirect address.
        assertEquals(MCSMyComDialog.AUTH_URL + "?response_type=token&client_id=700001&redirect_uri="
                + "https%3A%2F%2Flocalhost%2Foauth%2Fsuccess", shadowOf(web).getLastLoadedUrl());
        // A URL that is not the redirect address is let through, so the user can move between
        // login pages.
        assertFalse(load(web, MCSMyComDialog.AUTH_URL + "?step=2"));
        // The redirect is intercepted and its fragment parsed; login then reports success with
        // isLoggedIn already true.
        assertTrue(load(web, REDIRECT + "#access_token=T&refresh_token=R&expires_in=3600&user_id=42&user_name=Ann"));
        assertEquals(true, mGot.get(0));

        // The fresh instance must restore the session saved by the login: refresh_token is kept as
        // secret, and expires is now plus expires_in, in seconds.
        Host.start();
        MCSMyCom my = MCSMyCom.instance();
        MCSAuthInfo info = my.getAuthInfo();
        assertEquals("T", info.token);
        assertEquals("R", info.secret);
        // Allows a minute of slack around now + 3600 seconds.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 + 3600 - info.expires) < 60);
        // user_id becomes the user id and user_name the nick; the callback is seen only after the
        // looper runs.
        my.getCurrentUser(mCallback);
        Host.idle();
        MCSUser user = (MCSUser) mGot.get(1);
        assertEquals("42", user.userId());
        assertEquals("Ann", user.nick);

        // logout also clears what was saved, since a fresh instance after it has no auth info.
        my.logout();
        assertFalse(my.isLoggedIn());
        Host.start();
        assertNull(MCSMyCom.instance().getAuthInfo());
    }

    @Test
    public void cancelErrorAndExpiredTokenAreNotLoggedIn() throws Exception {
        Host.start();
        MCSMyCom my = MCSMyCom.instance();
        login(my);
        // Cancelling the dialog reports MCSUserCancelException once the looper runs.
        ShadowDialog.getLatestDialog().cancel();
        Host.idle();
        assertTrue(mGot.get(0) instanceof MCSUserCancelException);

        // An error parameter in the redirect query becomes the exception's message.
        load(login(my), REDIRECT + "?error=access_denied");
        assertEquals("access_denied", ((MCSocialException) mGot.get(1)).getMessage());

        // expires_in=0 gives a token that has already expired: login still reports success, but
        // isLoggedIn is false and getCurrentUser then fails with MCSNotLoggedInException.
        load(login(my), REDIRECT + "#access_token=T&expires_in=0&user_id=42");
        assertEquals(false, mGot.get(2));
        my.getCurrentUser(mCallback);
        Host.idle();
        assertTrue(mGot.get(3) instanceof MCSNotLoggedInException);
    }
}
