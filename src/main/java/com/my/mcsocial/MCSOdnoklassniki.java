/*
 * Connects the library to Odnoklassniki through its Android SDK. Each API call is wrapped in an
 * MCSOkQueue.OkOperation: execute sends the request and returns the response text, and the queue
 * passes a JSON object to onSuccess or a failure to onError. Those handlers report to the caller's
 * callback through MCSUiThreadHelper. The queue starts in the constructor and is then started or
 * stopped as the current activity appears or goes away. Login state is whether the SDK holds an
 * access token, and the three static keys come from setParams or ExternalSDK.readSettings.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkTokenRequestListener;

public class MCSOdnoklassniki extends MCSocial {
    private static String APP_ID;
    private static String APP_PUBLIC_KEY;
    private static String APP_SECRET_KEY;

    private static MCSOdnoklassniki mInstance;

    /**
     * The most uids sent in one users.getInfo request. getUsers splits larger lists into slices of
     * this size.
     */
    private static final int USERS_MAX_COUNT = 100;
    /**
     * Profile fields requested by every user lookup, including several picture sizes, so every
     * user is built from the same set of fields.
     */
    private static final String USER_FIELDS = "UID,FIRST_NAME,LAST_NAME,NAME,GENDER,BIRTHDAY,pic50x50,pic128x128,pic190x190,pic640x480,LOCATION";

    public static synchronized MCSOdnoklassniki instance() {
        if (mInstance == null && isEnabled()) {
            mInstance = new MCSOdnoklassniki();
        }
        return mInstance;
    }

    static boolean isEnabled() {
        return APP_ID != null && APP_ID.length() > 0 &&
                APP_PUBLIC_KEY != null && APP_PUBLIC_KEY.length() > 0 &&
                APP_SECRET_KEY != null && APP_SECRET_KEY.length() > 0;
    }

    public static void setParams(String appId, String appPublicKey, String appSecretKey) {
        MCSLog.v("MCSOdnoklassniki.setParams('%s', '%s', '%s')", appId, appPublicKey, "***");

        APP_ID = appId;
        APP_PUBLIC_KEY = appPublicKey;
        APP_SECRET_KEY = appSecretKey;
    }

    private final Context mContext;
    private final Odnoklassniki mOdnoklassniki;
    private final MCSUiThreadHelper mUiThread;
    private final MCSOkQueue mQueue;

    private MCSOdnoklassniki() {
        mContext = getAppContext();
        mUiThread = new MCSUiThreadHelper(mContext, this);
        // The SDK takes the secret key before the public key, which is the reverse of the order
        // used by setParams.
        mOdnoklassniki = Odnoklassniki.createInstance(mContext, APP_ID, APP_SECRET_KEY, APP_PUBLIC_KEY);
        mQueue = new MCSOkQueue(mOdnoklassniki, mContext);
        // The queue runs from the moment the instance exists. The ActivityListener registered next
        // stops it and restarts it as activities come and go.
        mQueue.start();
        MCSLifecycle.registerListener(new ActivityListener());
    }

    @Override
    public void checkGifts(final GiftCheckCallback callback) {
        MCSLog.w("MCSOdnoklassniki.checkGift does nothing!");
    }

    /**
     * Reads the "array" member as strings. On a parse failure it returns null, not an empty list,
     * so the caller can tell a failed parse from a user with no friends.
     */
    private List<String> extractIds(JSONObject json) {
        List<String> friendIds = null;
        try {
            JSONArray array = json.getJSONArray("array");
            friendIds = new ArrayList<String>(array.length());
            for (int i = 0; i < array.length(); ++i)
                friendIds.add(array.getString(i));
        } catch (JSONException e) {
            MCSLog.error("Fail to parse friend id list from Odnoklassniki", e);
        }
        return friendIds;
    }

    @Override
    public MCSAuthInfo getAuthInfo() {
        // Reports only the current access token, with no refresh token and a zero expiration.
        return mOdnoklassniki != null ? new MCSAuthInfo(socialId(), mOdnoklassniki.getCurrentAccessToken(), null, 0L) : null;
    }

    @Override
    public void getCurrentUser(final UserCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
        } else {
            // The request runs inside the queue, not on the calling thread. Its outcome comes back
            // only through onSuccess or onError.
            mQueue.add(new MCSOkQueue.OkOperation() {
                @Override
                public String execute(Odnoklassniki ok) throws IOException {
                    Map<String, String> params = new Hashtable<String, String>();
                    params.put("fields", USER_FIELDS);
                    return ok.request("users.getCurrentUser", params, "get");
                }

                @Override
                public void onError(MCSocialException error) {
                    mUiThread.invokeUserError(callback, error);
                }

                @Override
                public void onSuccess(JSONObject result) throws JSONException {
                    MCSOkUser user = MCSOkUser.fromJsonObject(result);

                    mUiThread.invokeUserSuccess(callback, user);
                    MCSocialTracker.instance().sendUserInfo(MCSOdnoklassniki.this, user);
                }
            });
        }
    }

    @Override
    public void getFriendsIds(final UserIdsCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
        } else {
            mQueue.add(new MCSOkQueue.OkOperation() {
                @Override
                public String execute(Odnoklassniki ok) throws IOException {
                    return ok.request("friends.get", "get");
                }

                @Override
                public void onError(MCSocialException error) {
                    mUiThread.invokeUserIdsError(callback, error);
                }

                @Override
                public void onSuccess(JSONObject result) throws JSONException {
                    // An empty list is a valid answer and is passed on. Only null, meaning the
                    // response could not be read, becomes an error.
                    List<String> ids = extractIds(result);
                    if (ids == null) {
                        // Reaches onError through the queue.
                        throw new JSONException("No friend id list in the answer");
                    }
                    mUiThread.invokeUserIdsSuccess(callback, ids);
                    MCSocialTracker.instance().sendFriends(MCSOdnoklassniki.this, ids.size(), null);
                }
            });
        }
    }

    @Override
    public void getUser(final String id, final UserCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
        } else {
            mQueue.add(new MCSOkQueue.OkOperation() {
                @Override
                public String execute(Odnoklassniki ok) throws IOException {
                    Map<String, String> params = new Hashtable<String, String>();
                    params.put("uids", id);
                    params.put("fields", USER_FIELDS);
                    return ok.request("users.getInfo", params, "get");
                }

                @Override
                public void onError(MCSocialException error) {
                    mUiThread.invokeUserError(callback, error);
                }

                @Override
                public void onSuccess(JSONObject result) throws JSONException {
                    // Exactly one user must come back for the single id. Zero or several results
                    // are both reported as not found for that id.
                    List<MCSUser> users = userListFromApiResponse(result);
                    if (users.size() == 1) {
                        mUiThread.invokeUserSuccess(callback, users.get(0));
                    } else {
                        mUiThread.invokeUserError(callback, new MCSNotFoundException("user", id));
                    }
                }
            });
        }
    }

    @Override
    public void getUsers(final List<String> ids, final UserListCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserListError(callback, new MCSNotLoggedInException());
        } else {
            // Slices are subList views of the caller's list, so the caller must not change that
            // list structurally until every part has run. For example, 250 ids give slices of 100,
            // 100 and 50.
            List<List<String>> partitions = new ArrayList<List<String>>();
            for (int i = 0; i < ids.size(); i += USERS_MAX_COUNT)
                partitions.add(ids.subList(i, Math.min(i + USERS_MAX_COUNT, ids.size())));

            // One buffer is shared by all parts and told how many parts to expect, so the results
            // of the separate requests are gathered in one place for the single callback.
            MCSUserListBuffer buffer = new MCSUserListBuffer(partitions.size(), callback, mUiThread);
            for (List<String> part : partitions)
                mQueue.add(new UserListPartOperation(part, buffer));
        }
    }

    @Override
    public void isGroupMember(String groupId, final MCSGroupMemberCallback callback) {
    }

    @Override
    public boolean isLoggedIn() {
        return mOdnoklassniki.hasAccessToken();
    }

    @Override
    public void joinGroup(String groupId, final MCSOperationCallback callback) {
    }

    @Override
    public void leaveGroup(String groupId, MCSOperationCallback callback) {
    }

    @Override
    public void login(final LoginCallback callback) {
        // The listener is set before authorization starts. Each outcome removes it again, so it
        // cannot answer later token events for an older login call.
        mOdnoklassniki.setTokenRequestListener(new OkTokenRequestListener() {
            @Override
            public void onCancel() {
                mOdnoklassniki.removeTokenRequestListener();
                callback.onError(MCSOdnoklassniki.this, new MCSUserCancelException());
            }

            @Override
            public void onError() {
                mOdnoklassniki.removeTokenRequestListener();
                callback.onError(MCSOdnoklassniki.this, new MCSocialException());
            }

            @Override
            public void onSuccess(String accessToken) {
                mOdnoklassniki.removeTokenRequestListener();
                callback.onSuccess(MCSOdnoklassniki.this);
                MCSocialTracker.instance().trackLogin(MCSOdnoklassniki.this);
            }

        });
        // If a token is already held, it is refreshed instead of opening the authorization screen
        // again.
        if (isLoggedIn()) {
            mOdnoklassniki.refreshToken(mContext);
        } else {
            mOdnoklassniki.requestAuthorization(MCSLifecycle.currentActivity(), false, new String[] { "VALUABLE ACCESS" });
        }
    }

    @Override
    public void logout() {
        // Removing the SDK tokens is what makes isLoggedIn false, since no login state is kept
        // here.
        mOdnoklassniki.clearTokens(mContext);
    }

    @Override
    public void postOnUserWall(final MCSPost post, final String userId, final PostOnWallCallback callback) {
        MCSLog.w("MCSOdnoklassniki.postOnUserWall does nothing!");
    }

    @Override
    public void postOnWall(final MCSPost post, final PostOnWallCallback callback) {
        // The link is checked before login state, so a post without a link fails this way even
        // when no one is logged in.
        if (post.link == null || post.link.length() == 0) {
            mUiThread.invokePostError(callback, new MCSIncompleteDataException(MCSPost.class.getSimpleName(), "link"));
        } else if (!isLoggedIn()) {
            mUiThread.invokePostError(callback, new MCSNotLoggedInException());
        } else {
            mQueue.add(new MCSOkQueue.OkOperation() {
                @Override
                public String execute(Odnoklassniki ok) throws IOException {
                    Map<String, String> params = new Hashtable<String, String>();
                    params.put("linkUrl", post.link);
                    params.put("comment", post.message);
                    return ok.request("share.addLink", params, "get");
                }

                @Override
                public void onError(MCSocialException error) {
                    mUiThread.invokePostError(callback, error);
                }

                @Override
                public void onSuccess(JSONObject result) throws JSONException {
                    post.setSocialId(socialId());
                    // The post id stays null when the response has no object_id.
                    post.setId(result.optString("object_id", null));
                    mUiThread.invokePostSuccess(callback, post);
                }
            });
        }
    }

    @Override
    public void postOnWallDialog(final MCSPost post, final PostOnWallCallback callback) {
        MCSLog.w("MCSOdnoklassniki.postOnWallDialog does nothing!");
    }

    @Override
    public void sendGameRequest(final MCSInvite invite, final InviteCallback callback) {
        MCSLog.w("MCSOdnoklassniki.sendGameRequest does nothing!");
    }

    @Override
    public void sendGift(final MCSGift gift, final GiftCallback callback) {
        MCSLog.w("MCSOdnoklassniki.sendGift does nothing!");
    }

    @Override
    public void sendInvite(final MCSInvite invite, final InviteCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeInviteError(callback, new MCSNotLoggedInException());
        } else {
            mQueue.add(new MCSOkQueue.OkOperation() {
                @Override
                public String execute(Odnoklassniki ok) throws IOException {
                    return ok.inviteFriends(invite.userIdsToInvite(), invite.message, "ANDROID", "IOS", "WEB");
                }

                @Override
                public void onError(MCSocialException error) {
                    mUiThread.invokeInviteError(callback, error);
                }

                @Override
                public void onSuccess(JSONObject result) throws JSONException {
                    /*
                     * "count" - количество отправленных приглашений.
                     * Пользователи, которых не удалось пригласить, перечислены в "errors" по "uid".
                     * Если никого не пригласили, ошибка приходит в "error_code" и "error_msg".
                     */
                    if (result.has("count") && result.getInt("count") > 0) {
                        // Works on a copy so that removing failed uids does not change the
                        // invite's own list. For example, invitees a, b and c with count 2 and an
                        // errors entry for b leave a and c as the invited ids.
                        List<String> uids = new ArrayList<String>(invite.userIdsToInvite());
                        if (result.has("errors")) {
                            JSONArray errArray = result.getJSONArray("errors");
                            for (int i = 0; i < errArray.length(); i++) {
                                JSONObject errObj = errArray.getJSONObject(i);
                                if (errObj.has("uid")) {
                                    String errUid = errObj.getString("uid");
                                    uids.remove(errUid);
                                }
                            }
                        }
                        invite.setSocialId(socialId());
                        invite.setInvitedUserIds(uids);

                        mUiThread.invokeInviteSuccess(callback, invite);
                        MCSocialTracker.instance().trackInvite(MCSOdnoklassniki.this, invite);
                    } else {
                        // Reached when count is missing or zero. A positive error_code from the
                        // response is reported with its message, and anything else becomes code
                        // -1.
                        int error_code = 0;
                        if (result.has("error_code")) {
                            error_code = result.getInt("error_code");
                        }

                        if (error_code > 0) {
                            String error_msg = "";
                            if (result.has("error_msg")) {
                                error_msg = result.getString("error_msg");
                            }
                            mUiThread.invokeInviteError(callback, new MCSocialException(error_code, error_msg));
                        } else {
                            mUiThread.invokeInviteError(callback, new MCSocialException(-1, "Не удалось отправить ни одного приглашения"));
                        }
                    }
                }
            });
        }
    }

    @Override
    public int socialId() {
        return 3;
    }

    /**
     * Unlike extractIds, this throws when "array" is missing, and the queue turns that exception
     * into an onError call.
     */
    private List<MCSUser> userListFromApiResponse(JSONObject result) throws JSONException {
        JSONArray users = result.getJSONArray("array");
        List<MCSUser> usersList = new ArrayList<MCSUser>(users.length());
        for (int i = 0; i < users.length(); ++i)
            usersList.add(MCSOkUser.fromJsonObject(users.getJSONObject(i)));
        return usersList;
    }

    /**
     * Starts the queue when an activity is present and stops it when the current activity becomes
     * null.
     */
    private final class ActivityListener implements MCSLifecycle.ActivityListener {
        @Override
        public void onActivityChanged(Activity activity) {
            if (activity != null) {
                mQueue.start();
            } else {
                mQueue.stop();
            }
        }
    }

    /**
     * Handles one slice of a getUsers call. Its success and its failure both go to the shared
     * buffer, not to a callback.
     */
    private final class UserListPartOperation implements MCSOkQueue.OkOperation {
        private final List<String> mIds;
        private final MCSUserListBuffer mBuffer;

        private UserListPartOperation(List<String> ids, MCSUserListBuffer buffer) {
            mIds = ids;
            mBuffer = buffer;
        }

        @Override
        public String execute(Odnoklassniki ok) throws IOException {
            Map<String, String> params = new Hashtable<String, String>();
            // The slice's uids are sent as one comma-separated string.
            params.put("uids", MCSUtils.listToString(mIds, ","));
            params.put("fields", USER_FIELDS);
            return ok.request("users.getInfo", params, "get");
        }

        @Override
        public void onError(MCSocialException error) {
            mBuffer.onError(error);
        }

        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            mBuffer.addUsers(userListFromApiResponse(result));
        }
    }

    static class ExternalSDK implements MCSConfig.ExternalSDK {
        @Override
        public String getSdkName() {
            return "Odnoklassniki";
        }

        @Override
        public void readSettings(XmlPullParser parser) throws XmlPullParserException, IOException {
            // Works like the other SDK readers: the element must be named Odnoklassniki and be
            // empty. Only the AppId, AppPublicKey and AppSecretKey attributes are read, matched by
            // exact name.
            String name = getSdkName();
            parser.require(XmlPullParser.START_TAG, null, name);
            int num = parser.getAttributeCount();
            for (int i = 0; i < num; i++) {
                String attrName = parser.getAttributeName(i);
                String attrValue = parser.getAttributeValue(i);

                if (attrName.equals("AppId")) {
                    APP_ID = attrValue;
                } else if (attrName.equals("AppPublicKey")) {
                    APP_PUBLIC_KEY = attrValue;
                } else if (attrName.equals("AppSecretKey")) {
                    APP_SECRET_KEY = attrValue;
                }
            }
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, null, name);
        }
    }
}
