package com.torlemex.musicbox.MediaView.image2;

/**
 * The same loader under the name these callers import.
 */
public class ImageLoader extends image2.ImageLoader {
}
