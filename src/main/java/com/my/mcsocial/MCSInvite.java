/*
 * Carries an invite in both directions. The game sets the message, data, image URL, nonUsers flag
 * and recipients, and network code writes back the invite id, the invited users and the social id
 * through package-private setters.
 */
package com.my.mcsocial;

import java.util.ArrayList;
import java.util.List;

/**
 * An invite or game request. The game fills message, data and the users to invite; the network
 * sets the invite id and the users who were invited.
 */
public class MCSInvite {
    public String message;
    public String data;
    public String previewImageUrl;
    public boolean nonUsers;
    /**
     * The recipients asked for. userIdsToInvite returns this same list, so later addUser calls
     * change what it returned.
     */
    List<String> userIds = new ArrayList<String>();
    String inviteId;
    List<String> invitedUserIds;
    int socialId;

    public void addUser(String userId) {
        userIds.add(userId);
    }

    List<String> userIdsToInvite() {
        return userIds;
    }

    void setInviteId(String inviteId) {
        this.inviteId = inviteId;
    }

    void setInvitedUserIds(List<String> invitedUserIds) {
        this.invitedUserIds = invitedUserIds;
    }

    void setSocialId(int socialId) {
        this.socialId = socialId;
    }

    public String getInviteId() {
        return inviteId;
    }

    public List<String> getInvitedUserIds() {
        return invitedUserIds;
    }
}
