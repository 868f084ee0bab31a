/*
 * Wraps the Facebook Android SDK behind the MCSocial interface: login, current user and friend
 * lookup, wall posts, app invites, game requests, gifts and Open Graph stories. A lazily created
 * singleton reads APP_ID and the extra permissions, which setParams or the XML ExternalSDK reader
 * must store before the first instance() call. The constructor initialises the SDK and routes
 * login results into this object's own FacebookCallback methods. Graph requests are built with the
 * current access token and run asynchronously, while dialogs are shown through the UI thread
 * helper and report back via a shared CallbackManager. Publishing without the publish permission
 * parks the request in mDelayedRequests until a second login succeeds, fails or is cancelled.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The instance is itself the login callback registered with LoginManager, so onSuccess, onCancel
 * and onError below receive the results of both read-permission logins and publish-permission
 * logins; whether mDelayedRequests is empty decides who gets notified.
 */
public class MCSFacebook extends MCSocial implements FacebookCallback<LoginResult> {

	/**
	 * Created only by instance(), and only while isEnabled() is true; stays null otherwise.
	 */
	private static MCSFacebook mInstance;

	/**
	 * Read by the constructor, so it must be set before the first instance() call; setting it
	 * later does not reconfigure an existing instance.
	 */
	private static String APP_ID;
	/**
	 * Extra read permissions requested at login in addition to the two base permissions added by
	 * getLoginPermissions; may be null.
	 */
	private static String[] APP_ADDITIONAL_PERMISSIONS;

	/**
	 * Shared by the login manager and every dialog, each of which registers its callback on this
	 * same manager; results arrive only when an ActivityResultListener forwards onActivityResult
	 * to it.
	 */
	private CallbackManager mCallbackManager;

	private Context mContext;
	private final MCSUiThreadHelper mUiThread;

	/**
	 * Friend cache keyed by user id; null means not loaded. It is reset at the start of
	 * getFriendsIds and on logout, and filled only after a successful friends response.
	 */
	private Map<String, MCSUser> mFriends;
	/**
	 * Requests waiting for the publish permission, each paired with the callback to notify if that
	 * permission login fails or is cancelled; the login callbacks drain and clear it.
	 */
	private List<Pair<GraphRequest, ErrorCallback>> mDelayedRequests = new LinkedList<Pair<GraphRequest, ErrorCallback>>();

	/**
	 * Callback from the latest login() call; the login callbacks use it only when no delayed
	 * requests are pending.
	 */
	private LoginCallback mLoginCallback;

	private MCSFacebook() {
		mContext = getAppContext();
		mUiThread = new MCSUiThreadHelper(mContext, this);

		// The application id must be set before sdkInitialize so the SDK starts with this app's
		// configuration.
		FacebookSdk.setApplicationId(APP_ID);
		FacebookSdk.sdkInitialize(mContext);

		mCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(mCallbackManager, this);

		MCSLog.v("Facebook instance created");
	}

	public interface OpenGraphCallback {
		void onSuccess(MCSOpenGraphRequest request);

		void onError(MCSocialException error);
	}

	/**
	 * One-shot listener: after forwarding a single activity result to the CallbackManager it
	 * unregisters itself, so every flow that opens a Facebook activity or dialog registers a fresh
	 * instance.
	 */
	private final class ActivityResultListener implements MCSLifecycle.ActivityResultListener {
		@Override
		public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
			mCallbackManager.onActivityResult(requestCode, resultCode, data);
			MCSLifecycle.unregisterResultListener(this);
		}
	}

	/**
	 * Производит GetFriends запрос из кэша, используя массив идентификаторов
	 * @param friendsIds массив идентификаторов друзей
	 * @return массив MCSUser
	 */
	private List<MCSUser> getCachedFriends(List<String> friendsIds) {
		// Keeps the order of friendsIds and silently skips ids missing from the cache; with cache
		// {a, b}, ids [a, x, b] give [a, b], and with no cache the result is empty.
		List<MCSUser> usersList = new ArrayList<MCSUser>(friendsIds.size());
		if (mFriends != null) {
			for (String friendId : friendsIds) {
				if (mFriends.containsKey(friendId)) {
					usersList.add(mFriends.get(friendId));
				}
			}
		}
		return usersList;
	}

	/**
	 * Конвертирует Bitmap из MCSPost.image в массив байтов для последующей загрузки на стену в Facebook
	 * @param bitmap изображение из MCS Post'а
	 * @return массив байтов для загрузки на стену в Facebook
	 */
	private static byte[] getImageBytes(Bitmap bitmap) {
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	/**
	 * Copies the configured permissions into a mutable list and appends the two base ones; with
	 * ["email"] the result is [email, public_profile, user_friends]. Duplicates are not removed.
	 */
	static List<String> getLoginPermissions() {
		List<String> permissions;
		if (APP_ADDITIONAL_PERMISSIONS != null) {
			permissions = new ArrayList<String>(Arrays.asList(APP_ADDITIONAL_PERMISSIONS));
		} else {
			permissions = new ArrayList<String>(2);
		}
		permissions.add("public_profile");
		permissions.add("user_friends");
		return permissions;
	}

	private static ShareContent<?, ?> getPostContent(MCSPost post, String toUserWall) {
		// Only the link and the optional target user id go into the share content; message, texts
		// and images of the post are not used here.
		ShareLinkContent.Builder builder = new ShareLinkContent.Builder();

		if (post.link != null) {
			builder.setContentUrl(Uri.parse(post.link));
		}

		if (toUserWall != null) {
			// Идентификатор другого пользователя передаётся списком из 1 элемента
			builder.setPeopleIds(new ArrayList<String>() {{
				add(toUserWall);
			}});
		}

		return builder.build();
	}

	/**
	 * Maps each non-null post field to a Graph feed parameter name; a bitmap is PNG-encoded under
	 * the "photo" key and the target user goes under "to".
	 */
	private static Bundle getPostParameters(MCSPost post, String toUserWall) {
		final Bundle parameters = new Bundle();

		if (post.message != null) {
			parameters.putString("message", post.message);
		}
		if (post.name != null) {
			parameters.putString("name", post.name);
		}
		if (post.caption != null) {
			parameters.putString("caption", post.caption);
		}
		if (post.description != null) {
			parameters.putString("description", post.description);
		}
		if (post.link != null) {
			parameters.putString("link", post.link);
		}
		if (post.imageURL != null) {
			parameters.putString("picture", post.imageURL);
		}
		if (post.image != null) {
			parameters.putByteArray("photo", getImageBytes(post.image));
		}

		if (toUserWall != null) {
			parameters.putString("to", toUserWall);
		}

		return parameters;
	}

	// Формирует GraphRequest для загрузки изображения на стену с пользовательским сообщением.
	// GraphRequest не executed.
	private GraphRequest getPostWithImageRequest(final AccessToken accessToken, MCSPost post, final GraphRequest.Callback callback) {
		// Only the message and the PNG-encoded image (under "picture") are sent to /me/photos;
		// link, name, caption and description are dropped for image posts.
		final Bundle parameters = new Bundle();

		if (post.message != null) {
			parameters.putString("message", post.message);
		}
		if (post.image != null) {
			parameters.putByteArray("picture", getImageBytes(post.image));
		}

		return new GraphRequest(accessToken,
				"/me/photos",
				parameters,
				HttpMethod.POST,
				callback);
	}

	// Формирует GraphRequest для размещении поста на своей стене.
	// GraphRequest не executed.
	private GraphRequest getPostWithUrlRequest(AccessToken accessToken, MCSPost post, GraphRequest.Callback callback) {
		// Sends every non-null post field to /me/feed of the current user, with no target user.
		Bundle parameters = getPostParameters(post, null);
		return new GraphRequest(accessToken,
				"/me/feed",
				parameters,
				HttpMethod.POST,
				callback);
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance; returns null while no
	 * application id is configured, so callers must handle null.
	 */
	public static synchronized MCSFacebook instance() {
		if (mInstance == null && isEnabled()) {
			mInstance = new MCSFacebook();
		}

		return mInstance;
	}

	private void invokeOpenGraphErrorUIIfNeeded(final OpenGraphCallback callback, final MCSocialException ex) {
		// Always delivers the error through the UI helper, whatever thread the caller is on.
		mUiThread.invokeCustom(new Runnable() {
			public void run() {
				callback.onError(ex);
			}
		});
	}

	static boolean isEnabled() {
		// A null or empty application id disables the whole integration.
		return APP_ID != null && APP_ID.length() > 0;
	}

	/**
	 * Разбирает идентификаторы пользователей из ответа с окна с приглашениями
	 * @param params ответ с окна с приглашениями
	 * @return список идентификаторов пользователей, которых пригласили
	 */
	private static List<String> parseInvitedUserIds(Bundle params) {
		// Reads keys to[0], to[1], ... and stops at the first missing index; for {to[0]=a,
		// to[1]=b, to[3]=c} the result is [a, b], and an empty bundle yields an empty list.
		final List<String> invitedIds = new ArrayList<String>();

		for (;;) {
			final String param = "to[" + invitedIds.size() + "]";
			String userId = params.getString(param);
			if (userId == null) {
				break;
			} else {
				invitedIds.add(userId);
			}
		}

		return invitedIds;
	}

	public static void setParams(String applicationId, String[] additionalPermissions) {
		// additionalPermissions must be non-null because its length is read; the array is copied
		// so later changes by the caller have no effect. Overwrites values read from XML.
		MCSLog.v("MCSFacebook.setParams('%s', %s)", applicationId, additionalPermissions);
		MCSFacebook.APP_ID = applicationId;
		MCSFacebook.APP_ADDITIONAL_PERMISSIONS = Arrays.copyOf(additionalPermissions, additionalPermissions.length);
	}

	@Override
	public void checkGifts(final GiftCheckCallback callback) {

		// isLoggedIn may log out as a side effect when the token has expired; the error is posted
		// through the UI helper.
		if( !isLoggedIn()){
			mUiThread.invokeCustom(new Runnable() {
				public void run() {
					callback.onError(new MCSNotLoggedInException());
				}
			});
			return ;
		}

		// GET /me/apprequests with the current token; on success the callback receives the whole
		// response JSON as text. With no error and no JSON body, neither callback is called.
		new GraphRequest(AccessToken.getCurrentAccessToken()
				,"/me/apprequests"
				,null
				,HttpMethod.GET
				,new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				FacebookRequestError error = response.getError();
				if (error != null) {
					callback.onError(MCSocialException.fromFacebook(error));
				} else {
					if (response.getJSONObject() != null) {
						callback.onSuccess(response.getJSONObject().toString());
					}
				}
			}
		}).executeAsync();
	}

	public void deleteRequestByRequestId(final String requestId,final  DeleteRequestCallback callback) {

		if( !isLoggedIn()){
			mUiThread.invokeCustom(new Runnable() {
				public void run() {
					callback.onError(new MCSNotLoggedInException());
				}
			});
			return ;
		}

		// DELETE on the request object's path; success reports the requestId passed in, not a
		// value from the response. Started directly on the caller's thread.
		new GraphRequest(AccessToken.getCurrentAccessToken()
				,"/" + requestId
				,null
				,HttpMethod.DELETE
				,new GraphRequest.Callback() {

			@Override
			public void onCompleted(GraphResponse response) {
				FacebookRequestError error = response.getError();
				if (error != null) {
					callback.onError(MCSocialException.fromFacebook(error));
				} else {
					if (response.getJSONObject() != null) {
						callback.onSuccess(requestId);
					}
				}
			}
		}).executeAsync();
	}

	@Override
	public MCSAuthInfo getAuthInfo() {
		MCSAuthInfo authInfo = null;
		// Returns null when there is no current token; unlike isLoggedIn, an expired token still
		// yields auth info.
		AccessToken accessToken = getAccessToken();
		if (accessToken != null) {
			// Converts milliseconds to whole seconds by truncating division: 1,700,000,000,500 ms
			// becomes 1,700,000,000.
			long expiry = accessToken.getExpires().getTime() / 1000;
			authInfo = new MCSAuthInfo(socialId(),
					accessToken.getToken(),
					null, // secret token
					expiry);
		}
		return authInfo;
	}

	private AccessToken getAccessToken() {
		return AccessToken.getCurrentAccessToken();
	}

	@Override
	public void getCurrentUser(final UserCallback callback) {

		if (!isLoggedIn()) {
			// Errors before the request go through the UI helper; later results come from the SDK
			// callback.
			mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
			return;
		}

		GraphRequest request = GraphRequest.newMeRequest(getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
			public void onCompleted(JSONObject userResult, GraphResponse response) {
				FacebookRequestError error = response.getError();
				if (error != null) {
					// Ошибка получения данных пользователя
					callback.onError(MCSFacebook.this, MCSocialException.fromFacebook(error));
				} else {
					// Данные пользователя получены
					if (userResult != null) {
						MCSFbUser user = MCSFbUser.fromGraphUser(userResult);
						callback.onSuccess(MCSFacebook.this, user);
						// The user is forwarded to the tracker only after the caller's success
						// callback has run.
						MCSocialTracker.instance().sendUserInfo(MCSFacebook.this, user);
					}
				}
			}
		});
		Bundle params = new Bundle();
		// Restricts the /me response to these fields, which MCSFbUser.fromGraphUser then reads.
		params.putString("fields", "id,name,birthday,gender,location");
		request.setParameters(params);
		executeRequestUiIfNeeded(request);
	}

	@Override
	public void getFriendsIds(final UserIdsCallback callback) {
		// The cache is cleared before the login check, so a failed or rejected call leaves it null
		// and the next getUsers fetches again.
		mFriends = null;

		if (!isLoggedIn()) {
			mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
			return;
		}

		GraphRequest request = GraphRequest.newMyFriendsRequest(getAccessToken(),
				new GraphRequest.GraphJSONArrayCallback() {
					public void onCompleted(JSONArray jsonArray, GraphResponse response) {
						FacebookRequestError error = response.getError();
						if (error != null) {
							// Ошибка получения списка друзей
							callback.onError(MCSFacebook.this, MCSocialException.fromFacebook(error));
						} else {
							// Список друзей получен
							if (jsonArray != null) {
								final List<String> friendIds = new ArrayList<String>(jsonArray.length());
								// A fresh table replaces the cache only on success; a duplicate
								// user id overwrites the earlier entry but still appears twice in
								// friendIds.
								mFriends = new Hashtable<String, MCSUser>();
								for (int i = 0; i < jsonArray.length(); ++i) {
									MCSFbUser user = MCSFbUser.fromGraphUser(jsonArray.optJSONObject(i));
									mFriends.put(user.userId(), user);
									friendIds.add(user.userId());
								}
								callback.onSuccess(MCSFacebook.this, friendIds);
								MCSocialTracker.instance().sendFriends(MCSFacebook.this, friendIds.size(), null);
							}
						}
					}
				});

		Bundle params = new Bundle();
		params.putString("fields", "name, first_name, last_name, middle_name, gender, birthday, location");
		// A limit of 5000 asks for the friend list in a single page, since no further pages are
		// followed.
		params.putString("limit", "5000"); // request friends in a single page
		request.setParameters(params);
		executeRequestUiIfNeeded(request);
	}

	@Override
	public void getUser(final String userId, final UserCallback callback) {
		if (isLoggedIn()) {
			GraphRequest request = new GraphRequest(getAccessToken(),
					"/" + userId,
					null, //parameters
					HttpMethod.GET,
					new GraphRequest.Callback() {
						public void onCompleted(GraphResponse response) {
							FacebookRequestError error = response.getError();
							if (error != null) {
								// Ошибка получения данных пользователя
								if (error.getRequestStatusCode() == 400 && error.getErrorCode() == 100) {
									// user not found
									callback.onError(MCSFacebook.this, new MCSNotFoundException("user", userId));
								} else {
									callback.onError(MCSFacebook.this, MCSocialException.fromFacebook(error));
								}
							} else {
								// Данные пользователя получены
								if (response.getJSONObject() != null) {

									// A failure while building the user from the JSON is logged
									// and reported as an error instead of escaping the SDK
									// callback.
									try {
										callback.onSuccess(MCSFacebook.this, MCSFbUser.fromGraphUser(response.getJSONObject()));
									} catch (Exception ex) {
										MCSLog.error("Fail to cast GraphObject to GraphUser inside getUser()", ex);
										callback.onError(MCSFacebook.this, new MCSocialException("Не удалось получить пользователя", ex));
									}
								}
							}
						}
					});
			executeRequestUiIfNeeded(request);
		} else {
			mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
		}
	}

	@Override
	public void getUsers(List<String> userIds, final UserListCallback callback) {
		if (isLoggedIn()) {
			// A loaded cache answers without a network call; requested ids that are not cached
			// friends are left out of the result.
			if (mFriends != null) {
				List<MCSUser> usersList = getCachedFriends(userIds);
				mUiThread.invokeUserListSuccess(callback, usersList);
				return;
			}
			// On a cache miss, loads the friend list first, which fills the cache, and then builds
			// the result from it.
			getFriendsIds(new UserIdsCallback() {
				@Override
				public void onError(MCSocial social, MCSocialException error) {
					callback.onError(social, error);
				}

				@Override
				public void onSuccess(MCSocial social, List<String> usersIds) {
					List<MCSUser> usersList = getCachedFriends(usersIds);
					callback.onSuccess(social, usersList);
				}
			});
		} else {
			mUiThread.invokeUserListError(callback, new MCSNotLoggedInException());
		}
	}

	@Override
	public void isGroupMember(String groupId, MCSGroupMemberCallback callback) {
		// Not supported for Facebook
	}

	@Override
	public boolean isLoggedIn() {
		// True only for a non-null, unexpired token; an expired token triggers logout, which also
		// clears the friend cache.
		boolean loggedIn = false;
		AccessToken token = getAccessToken();
		if (token != null) {
			if (token.isExpired()) {
				// expired token: log out
				logout();
			} else {
				// only here we have full success
				loggedIn = true;
			}
		}
		return loggedIn;
	}

	@Override
	public void joinGroup(String groupId, MCSOperationCallback callback) {
		// Not supported for Facebook
	}

	@Override
	public void leaveGroup(String groupId, MCSOperationCallback callback) {
		// Not supported for Facebook
	}

	@Override
	public void login(LoginCallback callback) {
		// Stored before branching so the asynchronous login results can reach it; an existing
		// session reports success synchronously on the caller's thread.
		mLoginCallback = callback;
		if (isLoggedIn()) {
			MCSLog.v("Facebook login success");
			mLoginCallback.onSuccess(this);
		} else {
			MCSLog.v("Facebook login async");
			// The listener is registered before the login activity starts so its result is
			// forwarded to mCallbackManager.
			MCSLifecycle.registerResultListener(new ActivityResultListener());
			LoginManager.getInstance().logInWithReadPermissions(MCSLifecycle.currentActivity(), getLoginPermissions());
		}
	}

	@Override
	public void logout() {
		LoginManager.getInstance().logOut();
		// Clears the cache so friends from a previous session are never returned after a new
		// login.
		mFriends = null;
	}

	@Override
	public void onCancel() {
		// on "cancel" login action in Facebook.SDK:
		MCSLog.v("Facebook login canceled");

		// With pending publish requests, every pending callback gets a cancel error and the queue
		// is emptied; the plain login callback is then not notified.
		if (mDelayedRequests.isEmpty()) {
			mLoginCallback.onError(this, new MCSUserCancelException());
		} else {
			for (Pair<GraphRequest, ErrorCallback> requestAndCallback : mDelayedRequests) {
				requestAndCallback.second.onError(this, new MCSUserCancelException());
			}
			mDelayedRequests.clear();
		}
	}

	@Override
	public void onError(FacebookException exception) {
		MCSLog.v("Facebook login error" + exception);
		exception.printStackTrace();
		// Cancellation exceptions become MCSUserCancelException, anything else a generic
		// MCSocialException, for both the login callback and each pending request.
		if (mDelayedRequests.isEmpty()) {
			mLoginCallback.onError(this, (exception instanceof FacebookOperationCanceledException)
							? new MCSUserCancelException(exception)
							: new MCSocialException(exception));
		} else {
			for (Pair<GraphRequest, ErrorCallback> requestAndCallback : mDelayedRequests) {
				requestAndCallback.second.onError(this, (exception instanceof FacebookOperationCanceledException)
								? new MCSUserCancelException(exception)
								: new MCSocialException(exception));
			}
			mDelayedRequests.clear();
		}
	}

	@Override
	public void onSuccess(LoginResult loginResult) {
		MCSLog.v("Facebook login success" + loginResult);
		// After a publish-permission login, each parked request is started and reports through its
		// own callback; mLoginCallback is notified only for a plain login.
		if (mDelayedRequests.isEmpty()) {
			mLoginCallback.onSuccess(this);
		} else {
			for (Pair<GraphRequest, ErrorCallback> requestAndCallback : mDelayedRequests) {
				requestAndCallback.first.executeAsync();
			}
			mDelayedRequests.clear();
		}
	}

	@Override
	public void postOnUserWall(final MCSPost post, String toUserWall, final PostOnWallCallback callback) {
			if (!isLoggedIn()) {
				mUiThread.invokePostError(callback, new MCSNotLoggedInException());
			} else {
				// Dialog, listener and callback are set up on the caller's thread; only canShow
				// and show are posted to the UI helper.
				final ShareDialog shareDialog = new ShareDialog(MCSLifecycle.currentActivity());
				MCSLifecycle.registerResultListener(new ActivityResultListener());
				final ShareContent content = getPostContent(post, toUserWall);
				shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
					@Override public void onSuccess(Sharer.Result result) {
						String postId = result.getPostId();
						// A success without a post id is treated as a cancellation.
						if (postId != null) {
							post.setId(postId);
							post.setSocialId(socialId());
							callback.onSuccess(MCSFacebook.this, post);
							MCSocialTracker.instance().trackPost(MCSFacebook.this, post);
						} else {
							callback.onError(MCSFacebook.this, new MCSUserCancelException());
						}
					}
					@Override public void onCancel() {
						callback.onError(MCSFacebook.this, new MCSUserCancelException());
					}
					@Override public void onError(FacebookException error) {
						if (error instanceof FacebookOperationCanceledException) {
							callback.onError(MCSFacebook.this, new MCSUserCancelException());
						} else {
							callback.onError(MCSFacebook.this, new MCSocialException("Не удалось отправить пост. Возможно возникли проблемы с сетью.", error));
						}
					}
				});
				mUiThread.invokeCustom(new Runnable() {
					@Override public void run() {
						if (shareDialog.canShow(content)) {
							shareDialog.show(content);
						} else {
							// The dialog cannot present this content, so the caller gets an error
							// with code -1 instead of a dialog.
							callback.onError(MCSFacebook.this, new MCSocialException(-1, "Не удалось показать диалог публикации"));
						}
					}
				});
			}
	}

	@Override
	public void postOnWall(final MCSPost post, final PostOnWallCallback callback) {
		if (!isLoggedIn()) {
			mUiThread.invokePostError(callback, new MCSNotLoggedInException());
		} else {
			final GraphRequest.Callback requestCallback = new GraphRequest.Callback() {
				public void onCompleted(GraphResponse response) {
					FacebookRequestError error = response.getError();
					if (error != null) {
						// Пост не отправлен
						callback.onError(MCSFacebook.this, MCSocialException.fromFacebook(error));
					} else {
						// Пост отправлен
						if (response.getJSONObject() != null) {
							post.setId(response.getJSONObject().optString("id"));
							post.setSocialId(socialId());
							callback.onSuccess(MCSFacebook.this, post);
							MCSocialTracker.instance().trackPost(MCSFacebook.this, post);
						}
					}
				}
			};

			// The request is built and the permission checked in the background; execution then
			// happens on the main thread, directly or after the permission login.
			MCSThreadUtil.invokeInBackground(new Runnable() {
				public void run() {
					GraphRequest request;
					// picture case requires different call technique
					if (post.image != null) {
						request = getPostWithImageRequest(getAccessToken(), post, requestCallback);
					} else {
						request = getPostWithUrlRequest(getAccessToken(), post, requestCallback);
					}
					// Перед публикацией необходимо проверить разрешения, если пользователь залогинился без разрешения на публикацию.
					if (getAccessToken().getPermissions().contains("publish_actions")) {
						executeRequestUiIfNeeded(request);
					} else {
						executeRequestWithPublishPermission(request, callback);
					}
				}
			});
		}
	}

	/**
	 * Запрашивает разрешение на публикацию; переданный GraphRequest становится отложенным
	 * и выполняется после получения разрешения.
	 * @param request GraphRequest для публикации поста, который будет выполнен после получения разрешения
	 * @param callback колбэк, на случай если пользователь отказался давать разрешение на публикацию
	 */
	private void executeRequestWithPublishPermission(GraphRequest request, ErrorCallback callback) {
		// Queued before the login starts so the login callbacks find it; several calls made before
		// the login finishes are all run together on success.
		mDelayedRequests.add(
				new Pair<GraphRequest, ErrorCallback>(request, callback));

		LoginManager.getInstance().logInWithPublishPermissions(
				MCSLifecycle.currentActivity(),
				// permission to publish wall messages
				Arrays.asList("publish_actions"));
		MCSLifecycle.registerResultListener(new ActivityResultListener());
	}

	private void executeRequestUiIfNeeded(final GraphRequest request) {
		// On the main thread the request starts at once; from any other thread it is posted
		// through the UI helper.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			request.executeAsync();
		} else {
			mUiThread.invokeCustom(new Runnable() {
				@Override
				public void run() {
					request.executeAsync();
				}
			});
		}
	}

	@Override
	public void postOnWallDialog(MCSPost post, PostOnWallCallback callback) {
		// Same share dialog flow as postOnUserWall, with no target user.
		postOnUserWall(post, null, callback);
	}

	public void publishOpenGraphTimeline(MCSOpenGraphRequest request, final OpenGraphCallback callback) {
		// Validation runs in order namespace, action, login; the first failure is reported through
		// the UI helper and stops the call.
		if (request.namespace == null || request.namespace.length() == 0) {
			invokeOpenGraphErrorUIIfNeeded(callback, new MCSIncompleteDataException(MCSOpenGraphRequest.class.getSimpleName(), "namespace"));
			return;
		}
		if (request.action == null || request.action.length() == 0) {
			invokeOpenGraphErrorUIIfNeeded(callback, new MCSIncompleteDataException(MCSOpenGraphRequest.class.getSimpleName(), "action"));
			return;
		}
		// call callback with error if user not logged in
		if (!isLoggedIn()) {
			invokeOpenGraphErrorUIIfNeeded(callback, new MCSNotLoggedInException());
			return;
		}

		// build object
		ShareOpenGraphObject.Builder builder = new ShareOpenGraphObject.Builder();
		// request.params must be non-null; each entry becomes a string property of the Open Graph
		// object, which is attached to the action under the key "gift".
		for (Map.Entry<String, String> pair : request.params.entrySet()) {
			builder.putString(pair.getKey(), pair.getValue());
		}
		ShareOpenGraphObject object = builder.build();

		// build action
		ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
			.setActionType(request.action)
			.putObject("gift", object)
			.build();

		// build content
		final ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
			.setAction(action)
			.build();

		final ShareDialog dialog = new ShareDialog(MCSLifecycle.currentActivity());
		MCSLifecycle.registerResultListener(new ActivityResultListener());
		dialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
			@Override public void onSuccess(Sharer.Result result) {
				callback.onSuccess(request);
			}
			@Override public void onCancel() {
				callback.onError(new MCSUserCancelException());
			}
			@Override public void onError(FacebookException error) {
				callback.onError(MCSocialException.fromFacebook(error));
			}
		});
		mUiThread.invokeCustom(new Runnable() {
			@Override
			public void run() {
				// Shown without a canShow check; failures come back through the registered dialog
				// callback.
				dialog.show(content);
			}});
	}

	@Override
	public void sendGameRequest(final MCSInvite invite, final InviteCallback callback) {
		// The message is checked before the login state, so an empty message fails even when
		// logged out.
		if (invite.message == null || invite.message.length() == 0) {
			mUiThread.invokeInviteError(callback, new MCSIncompleteDataException(MCSInvite.class.getSimpleName(), "message"));
			return;
		}

		if (!isLoggedIn()) {
			mUiThread.invokeInviteError(callback, new MCSNotLoggedInException());
			return;
		}

		GameRequestContent.Builder builder = new GameRequestContent.Builder();
		builder.setMessage(invite.message);
		builder.setData(invite.data);
		builder.setRecipients(invite.userIdsToInvite());
		// With nonUsers set, the dialog only offers people who do not use the app yet.
		if (invite.nonUsers) {
			builder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
		}
		final GameRequestContent content = builder.build();

		final GameRequestDialog dialog = new GameRequestDialog(MCSLifecycle.currentActivity());
		MCSLifecycle.registerResultListener(new ActivityResultListener());
		dialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {

			@Override
			public void onSuccess(GameRequestDialog.Result result) {
				invite.setInviteId(result.getRequestId());
				invite.setInvitedUserIds(result.getRequestRecipients());
				callback.onSuccess(MCSFacebook.this, invite);
			}

			@Override
			public void onCancel() {
				callback.onError(MCSFacebook.this, new MCSUserCancelException());
			}

			@Override
			public void onError(FacebookException error) {
				callback.onError(MCSFacebook.this, MCSocialException.fromFacebook(error));
			}

		});

		mUiThread.invokeCustom(new Runnable() {
			@Override
			public void run() {
				dialog.show(content);
			}
		});

	}

	@Override
	public void sendGift(MCSGift gift, final GiftCallback giftCallback) {
		// No login check is made here; the request is sent as a SEND action for gift.objectId with
		// the fixed data string "frictionless:1".
		final GameRequestContent content = new GameRequestContent.Builder()
			.setMessage(gift.message)
			.setTitle(gift.title)
			.setActionType(GameRequestContent.ActionType.SEND)
			.setRecipients(gift.userList)
			.setObjectId(gift.objectId)
			.setData("frictionless:1")
			.build();

		final GameRequestDialog dialog = new GameRequestDialog(MCSLifecycle.currentActivity());
		MCSLifecycle.registerResultListener(new ActivityResultListener());
		dialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {

			@Override public void onSuccess(GameRequestDialog.Result result) {
				// The request id returned by the dialog is stored on the gift before the callback
				// runs.
				gift.requestId = result.getRequestId();
				giftCallback.onSuccess(gift);
			}

			@Override public void onCancel() {
				giftCallback.onError(new MCSUserCancelException());
			}

			@Override
			public void onError(FacebookException error) {
				giftCallback.onError(MCSocialException.fromFacebook(error));
			}

		});

		mUiThread.invokeCustom(new Runnable() {
			@Override
			public void run() {
				dialog.show(content);
			}
		});
	}

	@Override
	public void sendInvite(final MCSInvite invite, final InviteCallback callback) {
		if (!isLoggedIn()) {
			mUiThread.invokeInviteError(callback, new MCSNotLoggedInException());
		} else {
			AppInviteContent.Builder builder = new AppInviteContent.Builder();
			// invite.data is used as the app link URL of the invitation.
			builder.setApplinkUrl(invite.data);
			builder.setPreviewImageUrl(invite.previewImageUrl);
			final AppInviteDialog dialog;
			final AppInviteContent preparedContent = builder.build();
			dialog = new AppInviteDialog(MCSLifecycle.currentActivity());
			MCSLifecycle.registerResultListener(new ActivityResultListener());
			dialog.registerCallback(mCallbackManager, new FacebookCallback<AppInviteDialog.Result>() {
				@Override
				public void onSuccess(AppInviteDialog.Result result) {
					Bundle params = result.getData();
					String requestId = params.getString("request");
					// Success requires a "request" key in the result data; without it the invite
					// is treated as cancelled. Invited ids are read from the to[n] keys.
					if (requestId != null) {
						invite.setInviteId(requestId);
						invite.setInvitedUserIds(parseInvitedUserIds(params));
						invite.setSocialId(socialId());
						callback.onSuccess(MCSFacebook.this, invite);
						MCSocialTracker.instance().trackInvite(MCSFacebook.this, invite);
					} else {
						callback.onError(MCSFacebook.this, new MCSUserCancelException());
					}
				}
				@Override
				public void onCancel() {
					callback.onError(MCSFacebook.this, new MCSUserCancelException());
				}
				@Override
				public void onError(FacebookException error) {
					if (error instanceof FacebookOperationCanceledException) {
						callback.onError(MCSFacebook.this, new MCSUserCancelException(error));
					} else {
						callback.onError(MCSFacebook.this, new MCSocialException("Ошибка сети", error));
					}
				}
			});
			mUiThread.invokeCustom(new Runnable() {
				@Override
				public void run() {
					dialog.show(preparedContent);
				}
			});
		}
	}

	@Override
	public int socialId() {
		// Fixed identifier stamped on posts and invites and passed into MCSAuthInfo.
		return 1;
	}

	/**
	 * Reads one element named after getSdkName(), for example <Facebook AppId="..."
	 * AdditionalPermissions="email,user_likes"/>; the parser must be on its start tag, and any
	 * child element makes the final require fail.
	 */
	static class ExternalSDK implements MCSConfig.ExternalSDK {
		@Override
		public String getSdkName() {
			return "Facebook";
		}
		@Override
		public void readSettings(XmlPullParser parser) throws XmlPullParserException, IOException {
			String sdkName = getSdkName();
			parser.require(XmlPullParser.START_TAG, null, sdkName);

			int attrCount = parser.getAttributeCount();
			for (int i = 0; i < attrCount; ++i) {
				String attrName = parser.getAttributeName(i);
				String attrValue = parser.getAttributeValue(i);
				if ("AppId".equals(attrName)) {
					MCSFacebook.APP_ID = attrValue;
				}
				if ("AdditionalPermissions".equals(attrName)) {
					// Split on commas without trimming, so "email, user_likes" gives "email" and "
					// user_likes"; attributes other than these two are ignored.
					MCSFacebook.APP_ADDITIONAL_PERMISSIONS = attrValue.split(",");
				}
			}

			parser.nextTag();
			parser.require(XmlPullParser.END_TAG, null, sdkName);
		}
	}

}
