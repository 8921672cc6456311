/*
 * Holds one image URL with its position as public mutable fields.
 */
package com.bridero.services.carousel;

public final class ImageItem {

    public int position;
    public String url;

    /**
     * The URL comes first here, before the position.
     */
    public ImageItem(String imageUrl, int imagePosition) {
        url = imageUrl;
        position = imagePosition;
    }
}
