package image;

/**
 * The same loader under the name these callers import.
 */
public class ImageLoader extends image2.ImageLoader {
}
