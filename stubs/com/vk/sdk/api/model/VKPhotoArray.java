// Stand-in for the VK SDK's list of photos.
package com.vk.sdk.api.model;

public class VKPhotoArray extends VKList<VKApiPhoto> {
}
