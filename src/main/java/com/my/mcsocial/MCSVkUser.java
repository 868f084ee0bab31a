/*
 * Turns a VKontakte API user into the library's user record, and picks avatar URLs from the four
 * photo sizes it keeps. Those sizes are matched by index to PHOTO_SIZES.
 */
package com.my.mcsocial;

import com.vk.sdk.api.model.VKApiUserFull;

/**
 * A VKontakte user, filled from the users.get fields that MCSVKontakte asks for.
 */
class MCSVkUser extends MCSUser {
    /**
     * Index-aligned with mPhotos; the last slot, Integer.MAX_VALUE, lets photo_max serve any size
     * above 200.
     */
    private static final int[] PHOTO_SIZES = {50, 100, 200, Integer.MAX_VALUE};

    /** photo_50, photo_100, photo_200 and photo_max; "" where the user has none. */
    private String[] mPhotos;

    MCSVkUser() {
        super(5);
    }

    /**
     * The nick is the nickname, or the screen name without one. bdate "4.7.1990" gives
     * new MCSDate(4, 7, 1990), "4.7" gives new MCSDate(4, 7). The location is "city, country".
     */
    static MCSVkUser fromVKUser(VKApiUserFull vk) {
        MCSVkUser u = new MCSVkUser();
        u.setId(String.valueOf(vk.id));
        u.setName(vk.nickname.length() > 0 ? vk.nickname : vk.screen_name,
                (vk.first_name + " " + vk.last_name).trim(), vk.first_name, vk.last_name, "");

        // An empty bdate splits into one empty part, so no birth date is set; only two or three
        // parts set one.
        String[] bs = vk.bdate.split("\\.");
        if (bs.length == 2) {
            u.setBirthDate(new MCSDate(Integer.parseInt(bs[0]), Integer.parseInt(bs[1])));
        } else if (bs.length == 3) {
            u.setBirthDate(new MCSDate(Integer.parseInt(bs[0]), Integer.parseInt(bs[1]), Integer.parseInt(bs[2])));
        }
        // An empty city gives just the country, and an empty country gives just the city, so no
        // stray comma appears.
        u.setLocation(vk.city.length() == 0 ? vk.country
                : vk.country.length() == 0 ? vk.city : vk.city + ", " + vk.country);
        // Any sex value other than 1 or 2 leaves the gender empty.
        u.setGender(vk.sex == 1 ? "female" : vk.sex == 2 ? "male" : "");
        u.mPhotos = new String[] {vk.photo_50, vk.photo_100, vk.photo_200, vk.photo_max};
        return u;
    }

    /**
     * The smallest photo that covers the asked size, e.g. 80x80 gives photo_100; "" when the user
     * has none that large.
     */
    @Override
    public String getAvatarUrl(int width, int height) {
        for (int i = 0; i < PHOTO_SIZES.length; i++) {
            // Compares against the larger side, so 80x120 needs photo_200; an empty URL moves on
            // to the next size up.
            if (PHOTO_SIZES[i] >= Math.max(width, height) && mPhotos[i].length() > 0) {
                return mPhotos[i];
            }
        }
        return "";
    }
}
