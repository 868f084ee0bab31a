/*
 * Connects a game activity to Google Play Games through a GoogleApiClient held by an
 * MCSGoogleQueue, and serves login, logout, sign-in checks, player lookups and an OAuth token
 * through the MCSocial interface. attachGameActivity must run first: it stores the activity and
 * initialises the queue with a client builder. Until then, login, the user lookups, the token
 * request and the sign-in check log an error and return without ever calling their callback. Each
 * request is queued as an operation; the queue then calls its execute with a client, or its
 * onConnectionFailed or onError. Sign-in and token consent screens are started with
 * RESOLUTION_REQUEST, and their results come back through a listener registered with MCSLifecycle.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.stats.Stats;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class MCSGoogleGames extends MCSocial {
	private static MCSGoogleGames mInstance = null;
	
	/**
	 * Creates the singleton lazily, and only while MCSGooglePlus.isEnabled() is true. Otherwise it
	 * returns null, and a later call tries again.
	 */
	public static synchronized MCSGoogleGames instance() {
		if (mInstance == null && MCSGooglePlus.isEnabled()) {
			mInstance = new MCSGoogleGames();
		}
	
		return mInstance;		
	}

	/**
	 * One request code is shared by the login resolution and the token consent screen, and their
	 * result listeners filter on it.
	 */
	private static final int RESOLUTION_REQUEST = 12354;

	private MCSGoogleGamesAchievements mAchievements;
	private MCSGoogleGamesLeaderboards mLeaderboards;
	
	private Activity mGameActivity;
	
	/**
	 * Set by logout and cleared by each outcome of the queued sign-out, whether success,
	 * connection failure or error; isLoggedInAsync reads it to answer false while a sign-out is
	 * pending.
	 */
	private volatile boolean mLoggingOut;

	private boolean mConnected = false;

	/**
	 * Used only by isLoggedInAsync, to deliver its immediate false answer while logging out.
	 */
	private final MCSUiThreadHelper mUiThread = new MCSUiThreadHelper(getAppContext(), this);

	private final MCSGoogleQueue mQueue;
	
	private MCSGoogleGames() {
		mQueue = new MCSGoogleQueue();		
	}

	/**
	 * Callers return at once when this is false, so their callbacks are never invoked without an
	 * attached activity.
	 */
	private boolean checkGameActivityAttached() {
		if (mGameActivity==null){
			MCSLog.error("Game activity is not attached to MCSGoogleGames. Did you call attachGameActivity() method?");	
		}
		
		return mGameActivity!=null;
	}

	/**
	 * A null context falls back to the application context. A null or empty account name uses the
	 * default account, so createApiClientBuilder(activity, "") behaves like passing null. The
	 * Games connecting popup is turned off.
	 */
	static GoogleApiClient.Builder createApiClientBuilder(Context context, String accountName) {
		if (context==null){
			context = getAppContext();
		}

		Games.GamesOptions gso = Games.GamesOptions.builder().setShowConnectingPopup(false).build();
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context)
				.addApi(Games.API, gso)
				.addScope(Games.SCOPE_GAMES);

		if (accountName!=null && accountName.length()>0){
			builder.setAccountName(accountName);
		}else{
			builder.useDefaultAccount();
		}

		return builder;
	}

	/**
	 * Returns null until an activity is attached; after that it creates one instance that shares
	 * this object's queue and keeps it for later calls.
	 */
	public MCSGoogleGamesAchievements achievements() {
		if (checkGameActivityAttached() && mAchievements==null){
			mAchievements = new MCSGoogleGamesAchievements(mQueue);
		}

		return mAchievements;
	}
		
	/**
	 * Reinitialises the queue with a builder bound to this activity and the default account. A
	 * login with an explicit email replaces that builder later.
	 */
	public void attachGameActivity(Activity gameActivity) {		
		mGameActivity = gameActivity;

		mQueue.init(createApiClientBuilder(mGameActivity, null));
	}
	
	@Override
	public void checkGifts(GiftCheckCallback callback) {
		MCSLog.w("MCSGoogleGames.checkGift does nothing!");		
	}
	
	/**
	 * Stops the queue and disconnects its client before dropping the activity; afterwards the
	 * guarded operations return early until an activity is attached again.
	 */
	public void detachGameActivity() {
		mQueue.stop();
		mQueue.disconnectApiClient();
		mGameActivity = null;
	}
	
	@Override
	public MCSAuthInfo getAuthInfo() {
		return null;
	}

	public void getAuthInfoAsync(final MCSGooglePlus.GetAuthInfoCallback callback){
		if (!checkGameActivityAttached()){
			return;
		}

		// Queued as a background operation because getToken blocks; every result is posted to the
		// main handler before the callback runs.
		mQueue.add(new MCSGoogleQueue.GoogleBackgroundOperation() {
			@Override
			public void execute(final GoogleApiClient client, final Handler mainHandler) {
				try {
					final String accessToken = GoogleAuthUtil.getToken(getAppContext(),
							Games.getCurrentAccountName(client),
							"oauth2:https://www.googleapis.com/auth/games");

					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onResult(new MCSAuthInfo(socialId(), accessToken, null, 0));
						}
					});
				} catch (final UserRecoverableAuthException e) {
					// The listener is registered before the consent screen starts so that its
					// result cannot be missed. It removes itself on the first activity result it
					// receives, whatever that result's request code.
					MCSLifecycle.registerResultListener(new MCSLifecycle.ActivityResultListener() {
						@Override
						public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
							MCSLifecycle.unregisterResultListener(this);

							// The result code is not checked: the token is requested again after
							// any RESOLUTION_REQUEST result, and a failure then yields a null
							// result.
							if (requestCode == RESOLUTION_REQUEST) {
								// getToken blocks, so it is asked again off the main thread.
								MCSThreadUtil.invokeInBackground(new Runnable() {
									@Override
									public void run() {
										try {
											final String accessToken = GoogleAuthUtil.getToken(getAppContext(),
													Games.getCurrentAccountName(client),
													"oauth2:https://www.googleapis.com/auth/games");

											mainHandler.post(new Runnable() {
												@Override
												public void run() {
													callback.onResult(new MCSAuthInfo(socialId(), accessToken, null, 0));
												}
											});
										}catch (Exception e1){
											Log.e("MCSGoogleGames", "MCSGoogleGames getAuthInfo after resolution", e1);
											postNullResult(mainHandler, callback);
										}
									}
								});
							}
						}
					});
					mGameActivity.startActivityForResult(e.getIntent(), RESOLUTION_REQUEST);
				}catch (Exception e){
					Log.e("MCSGoogleGames", "MCSGoogleGames getAuthInfo", e);
					postNullResult(mainHandler, callback);
				}
			}

			// Unlike the execute path, this failure and onError below call the callback directly
			// instead of posting to the main handler.
			@Override
			public void onConnectionFailed(ConnectionResult result) {
				Log.e("MCSGoogleGames", "MCSGoogleGames getAuthInfo onConnectionFailed");
				callback.onResult(null);
			}

			@Override
			public void onError(MCSocialException ex) {
				Log.e("MCSGoogleGames", "MCSGoogleGames getAuthInfo onError", ex);
				callback.onResult(null);
			}
		});
	}

	/**
	 * Posts the null result so the callback runs on the main handler's thread, like the success
	 * path.
	 */
	private static void postNullResult(Handler mainHandler, final MCSGooglePlus.GetAuthInfoCallback callback) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(null);
			}
		});
	}

	@Override
	public void getCurrentUser(final UserCallback callback) {
		if (!checkGameActivityAttached()){
			return;
		}

		mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
			@Override
			public void execute(GoogleApiClient client) {
				// A null player is reported as a MCSocialException with code -1; a found player is
				// also sent to the tracker after the callback.
				Player player = Games.Players.getCurrentPlayer(client);
				if (player != null){
					MCSGoogleGamesUser user = MCSGoogleGamesUser.fromPlayer(player);
					callback.onSuccess(MCSGoogleGames.this, user);

					// Track successfully returned user info
					MCSocialTracker.instance().sendUserInfo(MCSGoogleGames.this, user);
				}else{
					callback.onError(MCSGoogleGames.this, new MCSocialException(-1, "Не удалось получить текущего пользователя"));
				}
			}

			@Override
			public void onConnectionFailed(ConnectionResult result) {
				// SIGN_IN_REQUIRED and RESOLUTION_REQUIRED are reported as not logged in; any
				// other failure is wrapped with its ConnectionResult.
				if (result.getErrorCode()==ConnectionResult.SIGN_IN_REQUIRED || result.getErrorCode()==ConnectionResult.RESOLUTION_REQUIRED){
					callback.onError(MCSGoogleGames.this, new MCSNotLoggedInException());
				}else{
					callback.onError(MCSGoogleGames.this, new MCSGoogleConnectionException(result));
				}
			}

			@Override
			public void onError(MCSocialException ex) {
				callback.onError(MCSGoogleGames.this, ex);
			}
		});
	}
	
	@Override
	public void getFriendsIds(UserIdsCallback callback) {
		MCSLog.w("MCSGoogleGames.getFriendsIds does nothing!");						
	}
	
	/**
	 * This value is the social id placed into the MCSAuthInfo built by getAuthInfoAsync.
	 */
	@Override
	public int socialId() {
		return 7;
	}
	
	@Override
	public void getUser(final String id, final UserCallback callback) {
		if (!checkGameActivityAttached()){
			return;
		}

		mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
			@Override
			public void execute(GoogleApiClient client) {
				// Loads the player asynchronously; the result handler below decides between
				// success and not found.
				Games.Players.loadPlayer(client, id).setResultCallback(new ResultCallback<Players.LoadPlayersResult>() {
					@Override
					public void onResult(Players.LoadPlayersResult loadPlayersResult) {
						// Success needs exactly one non-null player in the buffer. For example, a
						// buffer of 0 or 2 players leaves isNotFound true and yields
						// MCSNotFoundException for the id.
						boolean isNotFound = true;
						PlayerBuffer players = loadPlayersResult.getPlayers();
						if (players != null && players.getCount() == 1){
							Player player = players.get(0);
							if (player != null) {
								isNotFound = false;
								callback.onSuccess(MCSGoogleGames.this, MCSGoogleGamesUser.fromPlayer(player));
							}
						}
						// The buffer is closed after fromPlayer has run and before any not-found
						// error is reported.
						if (players != null) {
							players.close();
						}
						if (isNotFound){
							callback.onError(MCSGoogleGames.this, new MCSNotFoundException("user", id));
						}
					}
				});
			}

			@Override
			public void onConnectionFailed(ConnectionResult result) {
				if (result.getErrorCode()==ConnectionResult.SIGN_IN_REQUIRED || result.getErrorCode()==ConnectionResult.RESOLUTION_REQUIRED){
					callback.onError(MCSGoogleGames.this, new MCSNotLoggedInException());
				}else{
					callback.onError(MCSGoogleGames.this, new MCSGoogleConnectionException(result));
				}
			}

			@Override
			public void onError(MCSocialException ex) {
				callback.onError(MCSGoogleGames.this, ex);
			}
		});
	}
	
	@Override
	public void getUsers(List<String> id, UserListCallback callback) {		
		MCSLog.w("MCSGoogleGames.getUsers does nothing!");
	}

	@Override
	public boolean isLoggedIn() {
		// The synchronous answer is always false; isLoggedInAsync gives the queued answer.
		return false;
	}

	public void isLoggedInAsync(final MCSGooglePlus.IsLoggedInCallback callback){
		if (!checkGameActivityAttached()){
			return;
		}

		// While a sign-out is pending, false is returned through mUiThread without queueing
		// anything.
		if (mLoggingOut){
			mUiThread.invokeCustom(new Runnable() {
				@Override
				public void run() {
					callback.onResult(false);
				}
			});
		}else{
			mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
				@Override
				public void execute(GoogleApiClient client) {
					// Forces a reload of player stats with a 3-second limit and counts only a
					// successful status as signed in. A timeout or a failed status answers false,
					// and so do a connection failure and an error.
					Games.Stats.loadPlayerStats(client, true).setResultCallback(new ResultCallback<Stats.LoadPlayerStatsResult>() {
						@Override
						public void onResult(@NonNull Stats.LoadPlayerStatsResult loadPlayerStatsResult) {
							if (loadPlayerStatsResult.getStatus().isSuccess()) {
								callback.onResult(true);
							} else {
								callback.onResult(false);
							}
						}
					}, 3, TimeUnit.SECONDS);
				}

				@Override
				public void onConnectionFailed(ConnectionResult result) {
					callback.onResult(false);
				}

				@Override
				public void onError(MCSocialException ex) {
					callback.onResult(false);
				}
			});
		}
	}

	@Override
	public void joinGroup(String groupId, MCSOperationCallback callback) {
	}

	/**
	 * Same lazy pattern as achievements(): null before attach, then one shared instance.
	 */
	public MCSGoogleGamesLeaderboards leaderboards() {
		if (checkGameActivityAttached() && mLeaderboards==null){
			mLeaderboards = new MCSGoogleGamesLeaderboards(mQueue);
		}

		return mLeaderboards;
	}

	@Override
	public void leaveGroup(String groupId, MCSOperationCallback callback) {
	}

	@Override
	public void login(LoginCallback callback) {
		login(null, callback);
	}
	
	public void login(String userEmail, LoginCallback callback) {
		login(userEmail, true, callback);
	}
		
	/**
	 * With shouldResolve false, a connection failure is reported as MCSGoogleConnectionException
	 * without showing any UI.
	 */
	public void login(final String userEmail, final boolean shouldResolve, final LoginCallback callback) {
		if (!checkGameActivityAttached()){
			return;
		}

		// An explicit email reinitialises the queue with that account before the operation is
		// queued, so the operation uses the new builder.
		if (userEmail!=null && userEmail.length()>0) {
			MCSLog.w("Avoid to login in Google Games with an explicit account. Use login(callback) method.");
			mQueue.init(createApiClientBuilder(mGameActivity, userEmail));
		}

		mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
			@Override
			public void execute(GoogleApiClient client) {
				MCSLog.w("MCSGoogleGames:login execute");

				// A disconnected client is only asked to connect here; success is reported right
				// after, without waiting for the connection.
				if (!client.isConnected()) {
					mQueue.connectApiClient();
				}

				callback.onSuccess(MCSGoogleGames.this);
				// Track successfully login
				MCSocialTracker.instance().trackLogin(MCSGoogleGames.this);
			}

			@Override
			public void onConnectionFailed(ConnectionResult connResult) {
				MCSLog.w("MCSGoogleGames:login onConnectionFailed");

				// The listener is registered before the resolution starts and ignores results with
				// other request codes. RESULT_OK connects the client and reports success; any
				// other code reports MCSUserCancelException.
				if (connResult.hasResolution() && shouldResolve) {
					try {
						MCSLifecycle.registerResultListener(new MCSLifecycle.ActivityResultListener() {
							@Override
							public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
								if (requestCode == RESOLUTION_REQUEST) {
									MCSLifecycle.unregisterResultListener(this);

									if (resultCode == Activity.RESULT_OK) {
										mQueue.connectApiClient();
										callback.onSuccess(MCSGoogleGames.this);
										mConnected = true;
										// Track successfully login
										MCSocialTracker.instance().trackLogin(MCSGoogleGames.this);
									} else {
										callback.onError(MCSGoogleGames.this, new MCSUserCancelException());
									}
								}
							}
						});
						connResult.startResolutionForResult(mGameActivity, RESOLUTION_REQUEST);
					} catch (IntentSender.SendIntentException e) {// The intent was canceled before it was sent.
						callback.onError(MCSGoogleGames.this, new MCSocialException(e));
					}
				} else {
					callback.onError(MCSGoogleGames.this, new MCSGoogleConnectionException(connResult));
				}
			}


			@Override
			public void onError(MCSocialException ex) {
				MCSLog.w("MCSGoogleGames:login onError");
				callback.onError(MCSGoogleGames.this, ex);
			}
		});
	}
	
	@Override
	public void logout() {
		// Set before the sign-out is queued, so isLoggedInAsync answers false at once from here
		// on. It is cleared when the sign-out result arrives or the sign-out fails.
		mLoggingOut = true;

		mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
			@Override
			public void execute(final GoogleApiClient client) {
				// The queue is stopped before the sign-out call. Whatever the sign-out status, the
				// client is then disconnected and the flag cleared.
				mQueue.stop();
				Games.signOut(client).setResultCallback(new ResultCallback<Status>() {
					@Override
					public void onResult(@NonNull Status status) {
						if (status.isSuccess()) {
							MCSLog.i("Successfully logout from Google Play Games");
						} else {
							MCSLog.error("Fail to logout from Google Play Games");
						}
						client.disconnect();
						mLoggingOut = false;
					}
				});
			}

			// A connection failure here is treated as already being logged out, so the flag is
			// cleared just as on success.
			@Override
			public void onConnectionFailed(ConnectionResult result) {
					MCSLog.i("Already logged out from Google Play Games");
					mLoggingOut = false;
			}

			@Override
			public void onError(MCSocialException ex) {
				MCSLog.error("Fail to logout from Google Play Games", ex);
				mLoggingOut = false;
			}
		});
	}

	@Override
	public void postOnUserWall(MCSPost post, String userId, PostOnWallCallback callback) {
		MCSLog.w("MCSGoogleGames.postOnUserWall does nothing!");
	}

	@Override
	public void postOnWall(MCSPost post, PostOnWallCallback callback) {
		MCSLog.w("MCSGoogleGames.postOnWall does nothing!");
	}

	@Override
	public void postOnWallDialog(MCSPost post, PostOnWallCallback callback) {
		MCSLog.w("MCSGoogleGames.postOnWallDialog does nothing!");
	}
	
	@Override
	public void sendGameRequest(MCSInvite invite, InviteCallback callback) {		
		MCSLog.w("MCSGoogleGames.sendGameRequest does nothing!");						
	}
	
	@Override
	public void sendGift(MCSGift gift, GiftCallback callback) {
		MCSLog.w("MCSGoogleGames.sendGift does nothing!");						
	}
	
	@Override
	public void sendInvite(MCSInvite invite, InviteCallback callback) {
		MCSLog.w("MCSGoogleGames.sendInvite does nothing!");						
	}

	@Override
	public void isGroupMember(String groupId, MCSGroupMemberCallback callback) {
	}
}
