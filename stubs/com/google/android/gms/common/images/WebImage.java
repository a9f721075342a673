/*
 * Stand-in for com.google.android.gms.common.images.WebImage (Google Play services, not to be had here): the address
 * of an image, such as a track's album art, as data.
 */
package com.google.android.gms.common.images;

import android.net.Uri;

/**
 * No width or height, unlike the real WebImage.
 */
public class WebImage {

    private final Uri mUrl;

    public WebImage(Uri url) {
        mUrl = url;
    }

    public Uri getUrl() {
        return mUrl;
    }
}
