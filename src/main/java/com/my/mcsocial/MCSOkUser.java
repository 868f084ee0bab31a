/*
 * Reads an Odnoklassniki user from its JSON answer: id, name, birthday, city, gender and up to
 * four picture URLs, then picks an avatar by size. The user is created with social id 3.
 */
package com.my.mcsocial;

import org.json.JSONException;
import org.json.JSONObject;

class MCSOkUser extends MCSUser {
    // Picture fields of USER_FIELDS, smallest first.
    private static final String[] PICTURES = {"pic50x50", "pic128x128", "pic190x190", "pic640x480"};

    private final String[] mPictures = new String[PICTURES.length];

    MCSOkUser() {
        super(3);
    }

    /**
     * A missing "uid" throws. Birthday is "YYYY-MM-DD" or "MM-DD", so "1990-07-04" yields
     * new MCSDate(4, 7, 1990); the location is its city.
     */
    static MCSOkUser fromJsonObject(JSONObject json) throws JSONException {
        MCSOkUser u = new MCSOkUser();
        u.setId(json.getString("uid"));
        // The nick and middle name are empty strings, and missing name fields become "" through
        // optString.
        u.setName("", json.optString("name"), json.optString("first_name"), json.optString("last_name"), "");
        String[] b = json.optString("birthday").split("-");
        int n = b.length;
        // Counting from the end lets both birthday forms share one path: "07-04" gives n = 2, so
        // day 4, month 7 and year 0. An empty or missing birthday gives n = 1 and is skipped.
        if (n > 1) {
            u.setBirthDate(new MCSDate(Integer.parseInt(b[n - 1]), Integer.parseInt(b[n - 2]), n > 2 ? Integer.parseInt(b[0]) : 0));
        }
        JSONObject location = json.optJSONObject("location");
        if (location != null) {
            u.setLocation(location.optString("city"));
        }
        u.setGender(json.optString("gender"));
        for (int i = 0; i < PICTURES.length; i++) {
            // A missing picture stays null, which getAvatarUrl skips.
            u.mPictures[i] = json.optString(PICTURES[i], null);
        }
        return u;
    }

    /**
     * The smallest picture that covers width x height; else the largest there is; "" when none.
     */
    @Override
    public String getAvatarUrl(int width, int height) {
        String url = "";
        for (int i = 0; i < PICTURES.length; i++) {
            if (mPictures[i] == null) continue;
            url = mPictures[i];
            // The size comes from the field name: "pic128x128" without "pic" is "128x128", which
            // splits into 128 and 128.
            String[] size = PICTURES[i].substring(3).split("x");
            // With all four pictures, a request for 100x100 stops at pic128x128. A request for
            // 800x800 never breaks and returns pic640x480's URL.
            if (Integer.parseInt(size[0]) >= width && Integer.parseInt(size[1]) >= height) break;
        }
        return url;
    }
}
