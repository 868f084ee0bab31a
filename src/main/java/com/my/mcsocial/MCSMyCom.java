/*
 * Connects the library to a social network whose login runs in an in-app dialog and whose session
 * lives in a stored MCSMyComAuthInfo. The static client id, secret and redirect URL are filled by
 * setParams or by ExternalSDK.readSettings, and instance() creates the singleton only once all
 * three are non-empty. The constructor loads the saved auth info; login replaces and saves it,
 * logout clears it. isLoggedIn, getAuthInfo and getCurrentUser all read that one object.
 */
package com.my.mcsocial;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MCSMyCom extends MCSocial {
    private static String CLIENT_ID;
    private static String CLIENT_SECRET;
    private static String REDIRECT_URL;

    private static MCSMyCom mInstance;

    /**
     * Returns null while the configuration is incomplete, and each later call tries again.
     * Synchronization keeps two concurrent first calls from building two instances.
     */
    public static synchronized MCSMyCom instance() {
        if (mInstance == null && isEnabled()) {
            mInstance = new MCSMyCom();
        }
        return mInstance;
    }

    /**
     * An empty string counts the same as a missing value, so configuration with blank attributes
     * keeps the network disabled.
     */
    static boolean isEnabled() {
        return CLIENT_ID != null && CLIENT_ID.length() > 0 &&
                CLIENT_SECRET != null && CLIENT_SECRET.length() > 0 &&
                REDIRECT_URL != null && REDIRECT_URL.length() > 0;
    }

    /**
     * Values are stored without checks, so a null or empty argument just leaves isEnabled false.
     * The secret is replaced by a fixed mask in the log line.
     */
    public static void setParams(String clientId, String clientSecret, String redirectUrl) {
        MCSLog.v("MCSMyCom.setParams('%s', '%s', '%s')", clientId, "***", redirectUrl);
        CLIENT_ID = clientId;
        CLIENT_SECRET = clientSecret;
        REDIRECT_URL = redirectUrl;
    }

    private MCSMyComAuthInfo mAuthInfo;

    private final MCSUiThreadHelper mUiThread;

    private MCSMyCom() {
        // Restores the previously saved session, so isLoggedIn can be true as soon as the instance
        // exists.
        mAuthInfo = MCSMyComAuthInfo.load(getAppContext());
        mUiThread = new MCSUiThreadHelper(getAppContext(), this);
    }

    @Override
    public void checkGifts(final GiftCheckCallback callback) {
        MCSLog.w("MCSMyCom.checkGift does nothing!");
    }

    @Override
    public MCSAuthInfo getAuthInfo() {
        // Returns null for an invalid session rather than an object holding empty tokens.
        return mAuthInfo.isValid() ? new MCSAuthInfo(socialId(), mAuthInfo.accessToken(), mAuthInfo.refreshToken(),
                mAuthInfo.expirationDate()) : null;
    }

    @Override
    public void getCurrentUser(final UserCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
        } else {
            // The user is built from the stored session, with no network request, and only the
            // first name argument is filled.
            MCSUser user = new MCSUser(socialId());
            user.setId(mAuthInfo.userId());
            user.setName(mAuthInfo.userName(), "", "", "", "");

            mUiThread.invokeUserSuccess(callback, user);
            MCSocialTracker.instance().sendUserInfo(this, user);
        }
    }

    @Override
    public void getFriendsIds(final UserIdsCallback callback) {
    }

    @Override
    public void getUser(final String id, final UserCallback callback) {
    }

    @Override
    public void getUsers(final List<String> ids, final UserListCallback callback) {
    }

    @Override
    public void isGroupMember(String groupId, final MCSGroupMemberCallback callback) {
    }

    @Override
    public boolean isLoggedIn() {
        return mAuthInfo.isValid();
    }

    @Override
    public void joinGroup(String groupId, final MCSOperationCallback callback) {
    }

    @Override
    public void leaveGroup(String groupId, MCSOperationCallback callback) {
    }

    @Override
    public void login(final LoginCallback callback) {
        // The dialog takes the configuration values as they are at call time and is attached to
        // the current activity.
        MCSMyComDialog dialog = new MCSMyComDialog(MCSLifecycle.currentActivity(), CLIENT_ID, CLIENT_SECRET, REDIRECT_URL);
        dialog.setListener(new MCSMyComDialog.LoginListener() {
            @Override
            public void onError(MCSocialException error) {
                callback.onError(MCSMyCom.this, error);
            }

            @Override
            public void onSuccess(MCSMyComAuthInfo info) {
                // The new session is stored and saved before the callback runs, so code in
                // onSuccess already sees isLoggedIn as true.
                mAuthInfo = info;
                mAuthInfo.save(getAppContext());
                callback.onSuccess(MCSMyCom.this);
                MCSocialTracker.instance().trackLogin(MCSMyCom.this);
            }
        });
        dialog.show();
    }

    @Override
    public void logout() {
        // Both the in-memory and the saved copy must be cleared. Otherwise the next construction
        // would load the old session again.
        mAuthInfo.clear();
        MCSMyComAuthInfo.clearSaved(getAppContext());
    }

    @Override
    public void postOnUserWall(final MCSPost post, final String userId, final PostOnWallCallback callback) {
    }

    @Override
    public void postOnWall(final MCSPost post, final PostOnWallCallback callback) {
    }

    @Override
    public void postOnWallDialog(final MCSPost post, final PostOnWallCallback callback) {
    }

    @Override
    public void sendGameRequest(final MCSInvite invite, final InviteCallback callback) {
        MCSLog.w("MCSMyCom.sendGameRequest does nothing!");
    }

    @Override
    public void sendGift(final MCSGift gift, final GiftCallback callback) {
        MCSLog.w("MCSMyCom.sendGift does nothing!");
    }

    @Override
    public void sendInvite(final MCSInvite invite, final InviteCallback callback) {
    }

    @Override
    public int socialId() {
        return 8;
    }

    static class ExternalSDK implements MCSConfig.ExternalSDK {
        @Override
        public String getSdkName() {
            return "MyCom";
        }

        @Override
        public void readSettings(XmlPullParser parser) throws XmlPullParserException, IOException {
            // The parser must sit on the start tag named after the SDK. Attribute names match
            // case-sensitively, unknown ones are ignored, and absent ones keep their earlier
            // value. nextTag must then land on the matching end tag, so the element may hold only
            // whitespace. An element written as MyCom with ClientId, ClientSecret and RedirectURL
            // attributes and no children passes, while a child element makes require throw.
            String name = getSdkName();
            parser.require(XmlPullParser.START_TAG, null, name);
            int num = parser.getAttributeCount();
            for (int i = 0; i < num; i++) {
                String attrName = parser.getAttributeName(i);
                String attrValue = parser.getAttributeValue(i);

                if (attrName.equals("ClientId")) {
                    CLIENT_ID = attrValue;
                } else if (attrName.equals("ClientSecret")) {
                    CLIENT_SECRET = attrValue;
                } else if (attrName.equals("RedirectURL")) {
                    REDIRECT_URL = attrValue;
                }
            }
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, null, name);
        }

    }
}
