// Stand-in for the VK SDK's image upload parameters (format and quality); the defaults are used.
package com.vk.sdk.api.photo;

public class VKImageParameters {
}
