// Stand-in for the VK SDK's request parameters: names to values.
package com.vk.sdk.api;

import java.util.HashMap;

public class VKParameters extends HashMap<String, Object> {
}
