/*
 * Turns social events into log lines. One eagerly created instance formats each event with the
 * network's socialId and the event's ids, and passes the line to MCSLog.i.
 */
package com.my.mcsocial;

/**
 * Tracks the game's social events. There is no analytics service here: each event is logged.
 */
class MCSocialTracker {
    /**
     * Created when the class loads, so instance() needs no locking and always returns this same
     * tracker.
     */
    private static final MCSocialTracker mInstance = new MCSocialTracker();

    static MCSocialTracker instance() {
        return mInstance;
    }

    void trackLogin(MCSocial social) {
        MCSLog.i(String.format("track login: social %d", social.socialId()));
    }

    void trackPost(MCSocial social, MCSPost post) {
        MCSLog.i(String.format("track post: social %d, post %s", social.socialId(), post.id));
    }

    void trackInvite(MCSocial social, MCSInvite invite) {
        MCSLog.i(String.format("track invite: social %d, invite %s, users %s", social.socialId(), invite.inviteId, invite.invitedUserIds));
    }

    void sendUserInfo(MCSocial social, MCSUser user) {
        MCSLog.i(String.format("track user: social %d, user %s", social.socialId(), user.userId()));
    }

    void sendFriends(MCSocial social, int count, String appFriendsIds) {
        MCSLog.i(String.format("track friends: social %d, count %d, app friends %s", social.socialId(), count, appFriendsIds));
    }
}
