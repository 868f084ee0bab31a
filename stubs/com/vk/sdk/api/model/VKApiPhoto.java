// Stand-in for the VK SDK's photo model, read from the API's photo object.
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKApiPhoto {
    public long owner_id;
    public long id;

    public VKApiPhoto(JSONObject json) {
        owner_id = json.optLong("owner_id");
        id = json.optLong("id");
    }
}
