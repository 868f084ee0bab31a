// Stand-in for the VK SDK's API method builders: each makes a VKRequest named "<section>.<method>".
package com.vk.sdk.api;

import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.photo.VKUploadImage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.function.Function;

public class VKApi {
    private final String mSection;

    private VKApi(String section) {
        mSection = section;
    }

    public static VKApi users() {
        return new VKApi("users.");
    }

    public static VKApi groups() {
        return new VKApi("groups.");
    }

    public static VKApi wall() {
        return new VKApi("wall.");
    }

    /** Parsed into a VKList of VKApiUserFull. */
    public VKRequest get(VKParameters parameters) {
        VKRequest request = new VKRequest(mSection + "get", parameters);
        request.mParser = a -> fill(new VKList<VKApiUserFull>(), a, VKApiUserFull::new);
        return request;
    }

    public VKRequest isMember(VKParameters parameters) {
        return new VKRequest(mSection + "isMember", parameters);
    }

    public VKRequest join(VKParameters parameters) {
        return new VKRequest(mSection + "join", parameters);
    }

    public VKRequest leave(VKParameters parameters) {
        return new VKRequest(mSection + "leave", parameters);
    }

    public VKRequest post(VKParameters parameters) {
        return new VKRequest(mSection + "post", parameters);
    }

    /** "photos.saveWallPhoto" with the image as "photo"; parsed into a VKPhotoArray. */
    public static VKRequest uploadWallPhotoRequest(VKUploadImage image, long userId, int groupId) {
        VKParameters parameters = new VKParameters();
        // This is one request here; the VK SDK first fetches an upload server, posts the image
        // there and only then calls photos.saveWallPhoto.
        parameters.put("photo", image);
        parameters.put("user_id", userId);
        parameters.put("group_id", groupId);
        VKRequest request = new VKRequest("photos.saveWallPhoto", parameters);
        request.mParser = a -> fill(new VKPhotoArray(), a, VKApiPhoto::new);
        return request;
    }

    private static <T> VKList<T> fill(VKList<T> list, JSONArray items, Function<JSONObject, T> item) {
        for (int i = 0; i < items.length(); i++) {
            list.add(item.apply(items.optJSONObject(i)));
        }
        return list;
    }
}
