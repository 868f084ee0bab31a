/*
 * Describes a wall post the game wants to publish: text fields, a link, and an image given as a
 * URL or a Bitmap. Package-private setters record the posted id and the network.
 */
package com.my.mcsocial;

import android.graphics.Bitmap;

/**
 * A wall post. The game fills the fields it has; id and socialId are set once it is posted.
 */
public class MCSPost {
    public String message;
    public String name;
    public String caption;
    public String description;
    public String link;
    public String imageURL;
    public Bitmap image;
    String id;
    int socialId;

    void setId(String id) {
        this.id = id;
    }

    void setSocialId(int socialId) {
        this.socialId = socialId;
    }

    public String getId() {
        return id;
    }
}
