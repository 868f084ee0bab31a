// Stand-in for the VK SDK's image to upload: the bitmap, handed to the responder as "photo".
package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

public class VKUploadImage {
    public final Bitmap image;

    /**
     * The parameters are ignored here; the VK SDK encodes the image by them.
     */
    public VKUploadImage(Bitmap image, VKImageParameters parameters) {
        this.image = image;
    }
}
