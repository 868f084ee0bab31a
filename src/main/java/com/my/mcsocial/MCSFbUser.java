/*
 * Builds a user from a Graph API user JSON object and derives avatar links for it. fromGraphUser
 * requires "id", and every other field is optional. Without "id", the JSONException is logged and
 * a user with nothing set is returned.
 */
package com.my.mcsocial;

import com.facebook.internal.ImageRequest;

import org.json.JSONException;
import org.json.JSONObject;

class MCSFbUser extends MCSUser {

    public MCSFbUser() {
        super(1);
    }
    
    static MCSFbUser fromGraphUser(JSONObject json) {
        MCSFbUser u = new MCSFbUser();
        try {
            u.setId(json.getString("id"));
            u.setName(json.optString(""), json.optString("name"), json.optString("first_name"),
                    json.optString("last_name"), json.optString("middle_name"));
            
            String birthday = json.optString("birthday");
            if ((birthday!=null) && (birthday.length()>0)) {
                // The birthday is split on "/". Two parts, such as "07/15", pass the second then
                // the first to MCSDate. Three parts, such as "07/15/1990", add the third. Any
                // other count leaves the birth date unset.
                String[] bs = birthday.split("/");
                if (bs.length==2)
                    u.setBirthDate(new MCSDate(Integer.parseInt(bs[1]), Integer.parseInt(bs[0])));
                else
                    if (bs.length==3)
                        u.setBirthDate(new MCSDate(Integer.parseInt(bs[1]), Integer.parseInt(bs[0]), Integer.parseInt(bs[2])));
            }
            JSONObject location = json.optJSONObject("location");
            if (location!=null) {
                u.setLocation(location.optString("name"));
            }
            u.setGender(json.optString("gender"));        
        } catch (JSONException e) {
            MCSLog.error("Can not parse Facebook User JSON", e);
        } 
        
        return u;
    }
    
    @Override
    public String getAvatarUrl(int width, int height) {
        String avatarUrl = "";
        try {
            // Any failure building the URI is logged and yields an empty string.
            avatarUrl = ImageRequest.getProfilePictureUri(this.userId(), width, height).toString();
        } catch (Exception e) {
            MCSLog.i("Fail to create avatar url for Facebook", e);
        }
        return avatarUrl;
    }
    
}
