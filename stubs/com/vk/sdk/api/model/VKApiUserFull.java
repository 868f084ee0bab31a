// Stand-in for the VK SDK's user model, read from the API's user object; country and city are
// their titles, "" when absent.
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKApiUserFull {
    public long id;
    public String first_name;
    public String last_name;
    public String nickname;
    public String screen_name;
    /** 1 female, 2 male, 0 not given. */
    public int sex;
    /** "D.M" or "D.M.YYYY"; "" when hidden. */
    public String bdate;
    /**
     * These are plain title strings here; the VK SDK's model holds country and city as objects.
     */
    public String country;
    public String city;
    public String photo_50;
    public String photo_100;
    public String photo_200;
    public String photo_max;

    public VKApiUserFull(JSONObject json) {
        id = json.optLong("id");
        first_name = json.optString("first_name");
        last_name = json.optString("last_name");
        nickname = json.optString("nickname");
        screen_name = json.optString("screen_name");
        sex = json.optInt("sex");
        bdate = json.optString("bdate");
        country = title(json, "country");
        city = title(json, "city");
        photo_50 = json.optString("photo_50");
        photo_100 = json.optString("photo_100");
        photo_200 = json.optString("photo_200");
        photo_max = json.optString("photo_max");
    }

    private static String title(JSONObject json, String key) {
        JSONObject place = json.optJSONObject(key);
        return place != null ? place.optString("title") : "";
    }
}
