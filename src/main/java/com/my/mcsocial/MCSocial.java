/*
 * Defines the API that every social network implements, and holds the process-wide setup they
 * share. init stores the application context and loads the network settings once; networks and
 * other code then read that context through getAppContext. Each operation is asynchronous: it
 * takes a callback and reports either a success value or an MCSocialException through it.
 */
package com.my.mcsocial;

import android.content.Context;

import java.util.List;

/**
 * Base of the social networks. The game calls init once with a Context; each network is then
 * reached through its own instance().
 */
public abstract class MCSocial {

    /**
     * Null until init runs; keeping the application context rather than the passed one avoids
     * holding on to an activity.
     */
    private static Context mAppContext;

    /**
     * Keeps the application context, registers the settings readers of every network and reads
     * MCSocial.xml from the assets.
     */
    public static synchronized void init(Context context) {
        // The method is synchronized, so concurrent calls register and load one after another
        // rather than interleaved.
        mAppContext = context.getApplicationContext();
        // Every network's reader is registered before loadFromFile, so each network's part of the
        // file has a reader waiting when it is read.
        MCSConfig config = MCSConfig.instance();
        config.registerExternalSDK(new MCSFacebook.ExternalSDK());
        config.registerExternalSDK(new MCSVKontakte.ExternalSDK());
        config.registerExternalSDK(new MCSOdnoklassniki.ExternalSDK());
        config.registerExternalSDK(new MCSMyCom.ExternalSDK());
        config.registerExternalSDK(new MCSGooglePlus.ExternalSDK());
        config.loadFromFile(mAppContext);
        MCSLog.i("MCSocial " + MCSVersion.LIB_VERSION + " (" + MCSVersion.LIB_BUILD + ") initialized");
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    /**
     * The shared failure half of the callbacks below, which also pass back the network that
     * answered.
     */
    public interface ErrorCallback {
        void onError(MCSocial social, MCSocialException error);
    }

    public interface LoginCallback extends ErrorCallback {
        void onSuccess(MCSocial social);
    }

    public interface UserCallback extends ErrorCallback {
        void onSuccess(MCSocial social, MCSUser user);
    }

    public interface UserListCallback extends ErrorCallback {
        void onSuccess(MCSocial social, List<MCSUser> users);
    }

    public interface UserIdsCallback extends ErrorCallback {
        void onSuccess(MCSocial social, List<String> userIds);
    }

    public interface PostOnWallCallback extends ErrorCallback {
        void onSuccess(MCSocial social, MCSPost post);
    }

    public interface InviteCallback extends ErrorCallback {
        void onSuccess(MCSocial social, MCSInvite invite);
    }

    /**
     * The gift and request callbacks stand apart: they do not extend ErrorCallback, and their
     * onError gets no MCSocial.
     */
    public interface GiftCallback {
        void onSuccess(MCSGift gift);
        void onError(MCSocialException error);
    }

    public interface GiftCheckCallback {
        void onSuccess(String requests);
        void onError(MCSocialException error);
    }

    public interface DeleteRequestCallback {
        void onSuccess(String requestId);
        void onError(MCSocialException error);
    }

    /**
     * The number each network identifies itself by; MCSocialTracker puts it in every log line.
     */
    public abstract int socialId();

    public abstract void login(LoginCallback callback);

    public abstract void logout();

    public abstract boolean isLoggedIn();

    public abstract MCSAuthInfo getAuthInfo();

    public abstract void getCurrentUser(UserCallback callback);

    public abstract void getUser(String userId, UserCallback callback);

    public abstract void getUsers(List<String> userIds, UserListCallback callback);

    public abstract void getFriendsIds(UserIdsCallback callback);

    public abstract void postOnWall(MCSPost post, PostOnWallCallback callback);

    public abstract void postOnUserWall(MCSPost post, String userId, PostOnWallCallback callback);

    public abstract void postOnWallDialog(MCSPost post, PostOnWallCallback callback);

    public abstract void sendInvite(MCSInvite invite, InviteCallback callback);

    public abstract void sendGameRequest(MCSInvite invite, InviteCallback callback);

    public abstract void sendGift(MCSGift gift, GiftCallback callback);

    public abstract void checkGifts(GiftCheckCallback callback);

    /**
     * Group operations take callbacks of their own types rather than the ones declared here.
     */
    public abstract void isGroupMember(String groupId, MCSGroupMemberCallback callback);

    public abstract void joinGroup(String groupId, MCSOperationCallback callback);

    public abstract void leaveGroup(String groupId, MCSOperationCallback callback);
}
