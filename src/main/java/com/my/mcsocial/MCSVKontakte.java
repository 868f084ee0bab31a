/*
 * Adapts the VK Android SDK to the MCSocial interface as a lazily created singleton, which exists
 * only once an application id has been set from XML settings or setParams. On construction it
 * restores a saved access token, initialises the SDK and keeps the token field in step through a
 * token tracker. Each public operation first calls isLoggedIn, which also refreshes the cached
 * token from the SDK, and reports not-logged-in through the UI thread helper. Otherwise it builds
 * a VKRequest, starts it on the main thread via executeRequestUiIfNeeded, and maps the parsed
 * model or raw JSON into MCS objects and callbacks. Wall posts with an image upload the photo from
 * a background thread first, then post with a photo attachment. Login registers an activity-result
 * listener before starting the SDK login, and stores the returned token under the same preference
 * key.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MCSVKontakte extends MCSocial {

    /**
     * Shared-preferences key under which the token is saved and restored; the constructor, the
     * tracker, login and logout all use it, so changing it loses access to tokens already stored
     * under the old key.
     */
    private static final String TOKEN_PREFERENCE_NAME = "com.my.mcsocial.vk.token";
    /**
     * Comma-separated field list sent with each users.get call made by getUsers, and so by getUser
     * and getCurrentUser; MCSVkUser.fromVKUser converts the users returned with these fields.
     */
    private static final String USER_FIELDS = "id,first_name,last_name,sex,bdate,country,city," +
                                              "photo_50,photo_100,photo_200,photo_max," +
                                              "nickname,screen_name";

    /**
     * Singleton created by instance(); stays null while no application id is set.
     */
    private static MCSVKontakte mInstance = null;

    /**
     * Application id handed to the SDK in the constructor; zero means disabled. It must be set by
     * readSettings or setParams before the first instance() call, because an existing instance
     * never reads it again.
     */
    private static int APP_ID = 0;

    /**
     * Reads this SDK's settings from an XML config element whose tag equals getSdkName().
     */
    final static class ExternalSDK implements MCSConfig.ExternalSDK {

        @Override
        public String getSdkName() {
            return "VKontakte";
        }

        /**
         * Requires the parser on the start tag, copies an AppId attribute into APP_ID, then
         * requires the matching end tag right after, so the element must be empty. For example an
         * empty VKontakte element with AppId 123 sets APP_ID to 123 and enables the class; a
         * non-numeric AppId throws NumberFormatException from Integer.valueOf.
         */
        @Override
        public void readSettings(XmlPullParser parser) throws XmlPullParserException, IOException {
            String sdk = getSdkName();
            parser.require(XmlPullParser.START_TAG, null, sdk);
            for (int i = 0, count = parser.getAttributeCount(); i < count; ++ i) {
                String name = parser.getAttributeName(i);
                String value = parser.getAttributeValue(i);

                if ("AppId".equals(name)) {
                    APP_ID = Integer.valueOf(value);
                    MCSLog.i("Init VK");
                }
            }
            // nextTag skips only whitespace, so text or a child element inside the element makes
            // this step or the following require throw XmlPullParserException.
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, null, sdk);
        }
    }

    /**
     * Keeps mAccessToken equal to the SDK's current token and persists each non-null new token; a
     * null new token clears the field but leaves the saved copy in preferences as it was.
     */
    private final VKAccessTokenTracker mVKAccessTokenTracker = new VKAccessTokenTracker() {

        @Override
        public void onVKAccessTokenChanged(@Nullable VKAccessToken oldToken,
                                           @Nullable VKAccessToken newToken) {
            mAccessToken = newToken;
            if (mAccessToken != null) {
                mAccessToken.saveTokenToSharedPreferences(mContext, TOKEN_PREFERENCE_NAME);
            }
        }
    };

    /**
     * Application context, used for preferences, SDK initialisation and the UI thread helper.
     */
    private final Context              mContext;
    /**
     * Cached token; read by getAuthInfo, getUser, getCurrentUser, isGroupMember and the photo
     * upload, and replaced by isLoggedIn, the tracker, login and logout.
     */
    private       VKAccessToken        mAccessToken;
    /**
     * Delivers error callbacks and deferred requests on the UI thread.
     */
    private final MCSUiThreadHelper    mUiThread;

    /**
     * The saved token is loaded and tracking started before the SDK is initialised, so any token
     * change reported during customInitialize is already caught by the tracker and persisted.
     */
    private MCSVKontakte() {
        mContext = getAppContext();

        //// Obtain Access Token
        mAccessToken = VKAccessToken.tokenFromSharedPreferences(mContext, TOKEN_PREFERENCE_NAME);
        mVKAccessTokenTracker.startTracking();

        //// Initialize VK SDK
        VKSdk.customInitialize(mContext, APP_ID, null);

        mUiThread = new MCSUiThreadHelper(mContext, this);
    }

    /**
     * Starts the request directly when already on the main thread, otherwise wraps it in a
     * Runnable for mUiThread.invokeCustom, so every request built here is started from the main
     * looper thread.
     */
    private void executeRequestUiIfNeeded(final VKRequest request,
                                          final VKRequest.VKRequestListener listener) {
        // The current thread is compared with the main looper's thread rather than checking a
        // flag, so this works from any caller.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            request.executeWithListener(listener);
        } else {
            mUiThread.invokeCustom(new Runnable() {
                public void run() {
                    request.executeWithListener(listener);
                }
            });
        }
    }

    /**
     * Owner id and photo id of an uploaded wall photo, kept only to build its attachment string.
     */
    private static class MediaInfo {
        final long ownerId;
        final long mediaId;

        MediaInfo(VKApiPhoto photo) {
            ownerId = photo.owner_id;
            mediaId = photo.id;
        }

    }

    /**
     * Builds the attachments value: a photo reference when both ids are positive, then the post
     * link, joined by a comma. For example owner 42, photo 7 and link L give photo42_7,L; no media
     * and an empty or null link give an empty string, which postOnWallInternal then leaves out.
     */
    private String getAttachmentsParameter(MCSPost post, MediaInfo media) {
        String param = "";
        String sep = "";
        // A zero or negative id skips the photo, leaving only the link if any.
        if (media != null && media.ownerId > 0 && media.mediaId > 0) {
            param += String.format("photo%d_%d", media.ownerId, media.mediaId);
            sep = ",";
        }
        if (null != post.link && post.link.length() > 0) {
            param += sep + post.link;
        }

        return param;
    }

    /**
     * Enabled means a nonzero application id; instance() returns null otherwise.
     */
    static boolean isEnabled() {
        return 0 != APP_ID;
    }

    /**
     * Must run before the first instance() call to take effect, since the id is read only in the
     * constructor.
     */
    public static void setParams(int appId) {
        MCSLog.v("MCSVKontakte.setParams('%s')", appId);
        APP_ID = appId;
    }

    /**
     * Synchronized so concurrent first calls create at most one instance; returns null while
     * disabled, and once created keeps returning the same object even if APP_ID later changes.
     */
    public static synchronized MCSVKontakte instance() {
        if (null == mInstance && isEnabled()) {
                mInstance = new MCSVKontakte();
        }
        return mInstance;
    }

    @Override
    public int socialId() {
        // Fixed network id of this adapter; also stamped on each MCSPost posted successfully.
        return 5;
    }

    /**
     * Returns null when no token is cached. Expiry is absolute seconds: created is in
     * milliseconds, so created 1,000,000 with expiresIn 3600 gives 1000 + 3600 = 4600; expiresIn 0
     * gives 0. It does not call isLoggedIn, so it reflects the last cached token.
     */
    @Override
    public MCSAuthInfo getAuthInfo() {
        MCSAuthInfo info = null;
        if (null == mAccessToken) {
        } else {
            long expires = 0;
            if (0 != mAccessToken.expiresIn) {
                expires = (mAccessToken.created / 1000) + mAccessToken.expiresIn;
            }
            info = new MCSAuthInfo(socialId(), mAccessToken.accessToken, mAccessToken.secret, expires);
        }
        return info;
    }

    /**
     * Fetches one user through getUsers. Exactly one result is success; zero or several results,
     * and VK error code 113, become a not-found error for user_id. When the id equals the cached
     * token's user id the profile is also sent to the tracker, after the caller's callback.
     */
    @Override
    public void getUser(final String user_id, final UserCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
        } else {
            getUsers(Arrays.asList(user_id), new UserListCallback() {
                @Override
                public void onSuccess(MCSocial social, List<MCSUser> users) {
                    if (1 == users.size()) {
                        MCSUser user = users.get(0);
                        callback.onSuccess(social, user);

                        // A plain string comparison, so ids that differ only in format do not
                        // count as the current user.
                        if (user_id.equals(mAccessToken.userId)) {
                            MCSocialTracker.instance().sendUserInfo(social, user);
                        }

                    } else {
                        callback.onError(social, new MCSNotFoundException("user", user_id));
                    }
                }

                @Override
                public void onError(MCSocial social, MCSocialException e) {
                    if (e.getCode() == 113) {
                        callback.onError(social, new MCSNotFoundException("user", user_id));
                    } else {
                        callback.onError(social, e);
                    }
                }
            });
        }
    }

    /**
     * Joins the ids with commas into one users.get request with USER_FIELDS. Success converts each
     * VKApiUserFull in response order; SDK errors are mapped through
     * MCSocialException.fromVKontakte.
     */
    @Override
    public void getUsers(List<String> user_ids, final UserListCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserListError(callback, new MCSNotLoggedInException());
        } else {
            VKParameters  parameters = new VKParameters();
            parameters.put("user_ids", MCSUtils.listToString(user_ids, ","));
            parameters.put("fields", USER_FIELDS);

            VKRequest request = VKApi.users().get(parameters);

            VKRequest.VKRequestListener listener = new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    // The cast relies on the users.get request parsing its response into a list of
                    // full user models.
                    VKList<VKApiUserFull> userFulls = (VKList<VKApiUserFull>)response.parsedModel;
                    List<MCSUser> users = new ArrayList<MCSUser>(userFulls.size());
                    for (int i = 0; i < userFulls.size(); i++) {
                        users.add(MCSVkUser.fromVKUser(userFulls.get(i)));
                    }
                    callback.onSuccess(MCSVKontakte.this, users);
                }

                @Override
                public void onError(VKError error) {
                    callback.onError(MCSVKontakte.this, MCSocialException.fromVKontakte(error));
                }
            };

            // As with every request in this class, the request is flagged to use the device's
            // system language.
            request.useSystemLanguage = true;
            executeRequestUiIfNeeded(request, listener);
        }
    }

    /**
     * Delegates to getUser with the cached token's user id, so the tracker also receives this
     * user's profile.
     */
    @Override
    public void getCurrentUser(UserCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
        } else {
            getUser(mAccessToken.userId, callback);
        }
    }

    /**
     * Calls friends.get with no parameters and reads response.items as strings, with optString
     * giving an empty string for a null entry. After the caller's callback the friend count is
     * sent to the tracker. A missing response or items key yields a generic error with the
     * JSONException as its cause.
     */
    @Override
    public void getFriendsIds(final UserIdsCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
        } else {
            VKRequest request = new VKRequest("friends.get");
            request.useSystemLanguage = true;
            executeRequestUiIfNeeded(request, new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse res) {
                    try {
                        JSONArray friends = res.json.getJSONObject("response")
                                                    .getJSONArray("items");
                        List<String> friendIds = new ArrayList<String>(friends.length());

                        for (int i = 0; i < friends.length(); i++)
                            friendIds.add(friends.optString(i));

                        callback.onSuccess(MCSVKontakte.this, friendIds);
                        MCSocialTracker.instance().sendFriends(MCSVKontakte.this, friendIds.size(), null);
                    } catch (JSONException e) {
                        // Fixed user-facing message, reused by each JSON-parsing failure in this
                        // class.
                        callback.onError(MCSVKontakte.this, new MCSocialException("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u044b\u0439 \u043e\u0442\u0432\u0435\u0442 \u043e\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430", e));
                    }
                }

                @Override
                public void onError(VKError error) {
                    callback.onError(MCSVKontakte.this, MCSocialException.fromVKontakte(error));
                }
            });
        }
    }

    /**
     * Asks groups.isMember about the cached user's id; a response of 1 means member and any other
     * integer means not a member. An error object inside a completed response becomes an exception
     * carrying its error_code.
     */
    @Override
    public void isGroupMember(final String groupId, final MCSGroupMemberCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeCustom(new Runnable() {
                public void run() {
                    callback.onError(new MCSNotLoggedInException());
                }
            });
        } else {
            VKParameters parameters = new VKParameters();
            parameters.put("group_id", groupId);
            parameters.put("user_id", mAccessToken.userId);

            VKRequest request = VKApi.groups().isMember(parameters);
            request.useSystemLanguage = true;
            executeRequestUiIfNeeded(request, new VKRequest.VKRequestListener() {
                @Override
                public void onError(VKError error) {
                    callback.onError(MCSocialException.fromVKontakte(error));
                }

                @Override
                public void onComplete(VKResponse response) {
                    if (!response.json.has("error")) {
                        try {
                            int is_member = response.json.getInt("response");
                            callback.onSuccess(1 == is_member);
                        } catch (JSONException e) {
                            callback.onError(new MCSocialException("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u044b\u0439 \u043e\u0442\u0432\u0435\u0442 \u043e\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430", e));
                        }
                    } else {
                        try {
                            // error_code is read as a long and narrowed to int for the exception
                            // code.
                            int error_code = (int)response.json.getJSONObject("error")
                                                               .getLong("error_code");
                            callback.onError(new MCSocialException(error_code, "Can not join group"));
                        } catch (JSONException e) {
                            callback.onError(new MCSocialException("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u044b\u0439 \u043e\u0442\u0432\u0435\u0442 \u043e\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430", e));
                        }
                    }
                }
            });
        }
    }

    /**
     * Defers to the SDK's login state and, when logged in, replaces the cached token with the
     * SDK's current one; when logged out the cached token is left as is. Each operation calls this
     * first, so the code after it reads a fresh mAccessToken.
     */
    @Override
    public boolean isLoggedIn() {
        boolean ret = false;
        if (VKSdk.isLoggedIn()) {
            mAccessToken = VKAccessToken.currentToken();
            ret = true;
        }
        return ret;
    }

    /**
     * Sends groups.join for the group; only a response of 1 is success, and any other value is
     * passed to the error as its code.
     */
    @Override
    public void joinGroup(final String groupId, final MCSOperationCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeCustom(new Runnable() {
                public void run() {
                    callback.onError(new MCSNotLoggedInException());
                }
            });
        } else {
            VKParameters parameters = new VKParameters();
            parameters.put("group_id", groupId);

            VKRequest request = VKApi.groups().join(parameters);
            request.useSystemLanguage = true;
            executeRequestUiIfNeeded(request, new VKRequest.VKRequestListener() {
                @Override
                public void onError(VKError error) {
                    callback.onError(MCSocialException.fromVKontakte(error));
                }

                @Override
                public void onComplete(VKResponse response) {
                    //{"response":1}

                    if (!response.json.has("error")) {
                        try {
                            int is_membership_request_sent = response.json.getInt("response");
                            if (is_membership_request_sent == 1) {
                                callback.onSuccess();
                            } else {
                                callback.onError(new MCSocialException(is_membership_request_sent, "Can not join group"));
                            }
                        } catch (JSONException e) {
                            callback.onError(new MCSocialException("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u044b\u0439 \u043e\u0442\u0432\u0435\u0442 \u043e\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430", e));
                        }
                    } else {
                        try {
                            int error_code = (int)response.json.getJSONObject("error")
                                                               .getLong("error_code");
                            callback.onError(new MCSocialException(error_code, "Can not join group"));
                        } catch (JSONException e) {
                            callback.onError(new MCSocialException("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u044b\u0439 \u043e\u0442\u0432\u0435\u0442 \u043e\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430", e));
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends groups.leave and handles the reply like joinGroup: 1 is success, other values and
     * error objects become MCSocialException codes.
     */
    @Override
    public void leaveGroup(final String groupId, final MCSOperationCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeCustom(new Runnable() {
                public void run() {
                    callback.onError(new MCSNotLoggedInException());
                }
            });
        } else {
            VKParameters parameters = new VKParameters();
            parameters.put("group_id", groupId);

            VKRequest request = VKApi.groups().leave(parameters);
            request.useSystemLanguage = true;
            executeRequestUiIfNeeded(request, new VKRequest.VKRequestListener() {
                @Override
                public void onError(VKError error) {
                    callback.onError(MCSocialException.fromVKontakte(error));
                }

                @Override
                public void onComplete(VKResponse response) {
                    if (!response.json.has("error")) {
                        try {
                            int result = response.json.getInt("response");
                            if (result == 1) {
                                callback.onSuccess();
                            } else {
                                callback.onError(new MCSocialException(result, "Can not join group"));
                            }
                        } catch (JSONException e) {
                            callback.onError(new MCSocialException("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u044b\u0439 \u043e\u0442\u0432\u0435\u0442 \u043e\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430", e));
                        }
                    } else {
                        try {
                            int error_code = (int)response.json.getJSONObject("error")
                                                               .getLong("error_code");
                            callback.onError(new MCSocialException(error_code, "Can not join group"));
                        } catch (JSONException e) {
                            callback.onError(new MCSocialException("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u044b\u0439 \u043e\u0442\u0432\u0435\u0442 \u043e\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430", e));
                        }
                    }
                }
            });
        }
    }

    /**
     * When already logged in, calls back at once on the calling thread. Otherwise registers an
     * activity-result listener, then starts the SDK login from the current activity with the wall,
     * photos, groups and friends scopes; registering first ensures the listener is in place when
     * the result arrives.
     */
    @Override
    public void login(final LoginCallback callback) {
        if (isLoggedIn()) {
            mAccessToken = VKAccessToken.currentToken();
            callback.onSuccess(this);
        } else {
            final MCSLifecycle.ActivityResultListener listener = new MCSLifecycle.ActivityResultListener() {
                @Override
                public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                    // Captures the listener so the nested VKCallback, where this means the
                    // callback, can unregister it.
                    final MCSLifecycle.ActivityResultListener self = this;
                    VKSdk.onActivityResult(requestCode, resultCode, data,
                                                new VKCallback<VKAccessToken>() {
                                                    @Override
                                                    public void onResult(VKAccessToken res) {
                                                        // The listener is unregistered on both outcomes so
                                                        // it does not handle a later activity result.
                                                        MCSLifecycle.unregisterResultListener(self);
                                                        mAccessToken = res;
                                                        // A null token, like an SDK error below, is reported
                                                        // to the caller as MCSUserCancelException.
                                                        if (null != mAccessToken) {
                                                            mAccessToken.saveTokenToSharedPreferences(mContext, TOKEN_PREFERENCE_NAME);

                                                            MCSocialTracker.instance().trackLogin(MCSVKontakte.this);
                                                            callback.onSuccess(MCSVKontakte.this);
                                                        } else
                                                            callback.onError(MCSVKontakte.instance(), new MCSUserCancelException());
                                                    }

                                                    @Override
                                                    public void onError(VKError error) {
                                                        MCSLifecycle.unregisterResultListener(self);
                                                        callback.onError(MCSVKontakte.instance(), new MCSUserCancelException());
                                                    }
                                                });
                }
            };
            MCSLifecycle.registerResultListener(listener);
            VKSdk.login(MCSLifecycle.currentActivity(), "wall", "photos", "groups", "friends");
        }
    }

    /**
     * The stored token is marked with -1 for created and expiresIn and saved again before the
     * field is cleared. This step is what replaces the persisted copy, so it comes before the SDK's
     * logout, whose tracker call clears the field.
     */
    @Override
    public void logout() {
        // With no cached token the overwrite is skipped, but the SDK logout still runs.
        if (null != mAccessToken) {
            mAccessToken.created = -1;
            mAccessToken.expiresIn = -1;
            mAccessToken.saveTokenToSharedPreferences(mContext, TOKEN_PREFERENCE_NAME);
            mAccessToken = null;
        }
        VKSdk.logout();
    }

    /**
     * userId is parsed as a long and becomes the target wall's owner_id, so a non-numeric id
     * throws NumberFormatException on the caller's thread before any request. With an image the
     * photo is uploaded first.
     */
    @Override
    public void postOnUserWall(final MCSPost post, String userId, final PostOnWallCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokePostError(callback, new MCSNotLoggedInException());
        } else {
            if (null != post.image) {
                uploadWallImageAndPost(post, callback, Long.parseLong(userId));
            } else {
                postOnWallInternal(post, callback, null, Long.parseLong(userId));
            }
        }
    }

    /**
     * Passes 0 as the wall, which postOnWallInternal omits, so VK uses the current user's own
     * wall.
     */
    @Override
    public void postOnWall(final MCSPost post, final PostOnWallCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokePostError(callback, new MCSNotLoggedInException());
        } else {
            if (null != post.image) {
                uploadWallImageAndPost(post, callback, 0);
            } else {
                postOnWallInternal(post, callback, null, 0);
            }
        }
    }

    /**
     * Builds wall.post with the message, an optional owner_id and optional attachments. On success
     * the post_id is stored on the same MCSPost together with this network's id, the callback
     * receives that object, and then the tracker records the post.
     */
    private void postOnWallInternal(final MCSPost post, final MCSocial.PostOnWallCallback callback, MediaInfo media, long owner_id) {
        VKParameters parameters = new VKParameters();
        parameters.put("message", post.message);
        // Only positive owner ids are sent; 0 or a negative id is dropped and the default wall is
        // used.
        if (owner_id > 0) {
            parameters.put("owner_id", owner_id);
        }
        String  attachments   = getAttachmentsParameter(post, media);
        if (attachments.length() > 0) {
            parameters.put("attachments", attachments);
        }

        VKRequest request = VKApi.wall().post(parameters);
        request.useSystemLanguage = true;
        final VKRequest.VKRequestListener listener = new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    // {"response":{"post_id":422}}
                    long postId = response.json.getJSONObject("response")
                                               .getLong("post_id");

                    post.setId(String.valueOf(postId));
                    post.setSocialId(socialId());
                    callback.onSuccess(MCSVKontakte.this, post);
                    MCSocialTracker.instance().trackPost(MCSVKontakte.this, post);
                } catch (JSONException e) {
                    callback.onError(MCSVKontakte.this, new MCSocialException("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u044b\u0439 \u043e\u0442\u0432\u0435\u0442 \u043e\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430", e));
                }
            }

            @Override
            public void onError(VKError error) {
                callback.onError(MCSVKontakte.this, MCSocialException.fromVKontakte(error));
            }
        };

        executeRequestUiIfNeeded(request, listener);
    }

    /**
     * Runs the upload request from a background thread, uploading to the cached user's id with
     * group id 0, then posts with the first returned photo attached to wallId. The follow-up wall
     * post still goes through executeRequestUiIfNeeded.
     */
    private void uploadWallImageAndPost(final MCSPost post, final PostOnWallCallback callback, final long wallId) {
        MCSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                VKRequest uploadRequest = VKApi.uploadWallPhotoRequest(new VKUploadImage(post.image,
                                                                                         new VKImageParameters()),
                                                                       Long.parseLong(mAccessToken.userId),
                                                                       0);

                uploadRequest.useSystemLanguage = true;
                uploadRequest.executeWithListener(new VKRequest.VKRequestListener() {

                    @Override
                    public void onComplete(VKResponse response) {
                        VKPhotoArray photos = (VKPhotoArray)response.parsedModel;
                        // Only the first photo of the upload result is attached.
                        VKApiPhoto   photo  = photos.get(0);

                        postOnWallInternal(post, callback, new MediaInfo(photo), wallId);
                    }

                    @Override
                    public void onError(VKError error) {
                        callback.onError(MCSVKontakte.this, MCSocialException.fromVKontakte(error));
                    }

                });
            }
        });
    }

    /**
     * Only logs a warning; the callback is never invoked.
     */
    @Override
    public void postOnWallDialog(MCSPost post, PostOnWallCallback callback) {
        MCSLog.w("MCSVKontakte.postOnWallDialog does nothing!");
    }

    /**
     * Only logs a warning; the callback is never invoked.
     */
    @Override
    public void sendGift(MCSGift gift, GiftCallback callback) {
        MCSLog.w("MCSVKontakte.sendGift does nothing!");
    }

    /**
     * Only logs a warning; the callback is never invoked.
     */
    @Override
    public void checkGifts(GiftCheckCallback callback) {
        MCSLog.w("MCSVKontakte.checkGifts does nothing!");
    }

    /**
     * Sends apps.sendRequest of type invite to the first id of userIdsToInvite only, with separate
     * set to 1; the list must not be empty, since get(0) throws on an empty list. The returned
     * request id becomes the invite id and the whole list is recorded as invited.
     */
    @Override
    public void sendGameRequest(final MCSInvite invite, final InviteCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeCustom(new Runnable() {
                public void run() {
                    callback.onError(MCSVKontakte.this, new MCSNotLoggedInException());
                }
            });
        } else {
            VKParameters parameters = new VKParameters();
            parameters.put("user_id", invite.userIdsToInvite().get(0));
            parameters.put("type", "invite");
            parameters.put("text", invite.message);
            parameters.put("separate", 1);

            VKRequest request = new VKRequest("apps.sendRequest", parameters);
            request.useSystemLanguage = true;
            executeRequestUiIfNeeded(request, new VKRequest.VKRequestListener() {
                @Override
                public void onError(VKError error) {
                    callback.onError(MCSVKontakte.this, MCSocialException.fromVKontakte(error));
                }

                @Override
                public void onComplete(VKResponse response) {
                    // {"response":<request_id>}
                    if (!response.json.has("error")) {
                        try {
                            int inviteId = response.json.getInt("response");
                            invite.setInviteId(String.valueOf(inviteId));
                            invite.setInvitedUserIds(invite.userIdsToInvite());
                            callback.onSuccess(MCSVKontakte.this, invite);
                        } catch (JSONException e) {
                            callback.onError(MCSVKontakte.this, new MCSocialException("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u044b\u0439 \u043e\u0442\u0432\u0435\u0442 \u043e\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430", e));
                        }
                    } else {
                        try {
                            int error_code = (int)response.json.getJSONObject("error")
                                                               .getLong("error_code");
                            callback.onError(MCSVKontakte.this, new MCSocialException(error_code, "Can not send invite"));
                        } catch (JSONException e) {
                            callback.onError(MCSVKontakte.this, new MCSocialException("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u044b\u0439 \u043e\u0442\u0432\u0435\u0442 \u043e\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430", e));
                        }
                    }
                }
            });
        }
    }

    /**
     * Only logs a warning; the callback is never invoked.
     */
    @Override
    public void sendInvite(MCSInvite invite, InviteCallback callback) {
        MCSLog.w("MCSVKontakte.sendInvite does nothing!");
    }

}
