/*
 * Holds a gift request's ids, message, title and recipient list, and prints them as a readable
 * summary.
 */
package com.my.mcsocial;

import java.util.ArrayList;
import java.util.List;

public class MCSGift {
	String requestId;
    String objectId;
    String message;
    String title;
	List<String> userList;
	/**
	 * The list is created lazily, so userList stays null until the first recipient is added.
	 */
	public void addUser(String user){
		if(userList == null){
			userList = new ArrayList<String>();
		}
		userList.add(user);
	}
	public String getRequestId() {
		return requestId;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
	public void setTitle(String title) {
        this.title = title;
    }
	@Override
	public String toString() {
		return "MCSGift{" +
				", requestId='" + requestId + '\'' +
				", objectId=" + objectId +
				", message=" + message +
				", title=" + title +
				", userList=" + userList +
				'}';
	}
    /**
     * Keeps the caller's list object itself, so later changes to it show here.
     */
    public void toUsers(List<String> userIds){
        this.userList = userIds;
    }
}
