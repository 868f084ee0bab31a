// Stand-in for the VK SDK's request answer: the API's JSON and, for requests that parse it, the
// model.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public JSONObject json;
    public Object parsedModel;
}
