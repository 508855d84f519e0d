/*
 * Puts images into an ImageView through Picasso. Every load variant ends in the three-argument
 * load. A blank or whitespace-only address cancels the view's pending request and shows the
 * placeholder, or clears the view when the placeholder is 0. Otherwise Picasso fetches the address
 * and shows the placeholder while loading and on error.
 */
package image2;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Loads images into views through Picasso. Without an address the view shows the placeholder.
 */
public class ImageLoader {

    public static void load(ImageView view, String uri) {
        load(view, uri, 0);
    }

    public static void load(ImageView view, String uri, int placeholder) {
        Picasso picasso = Picasso.with(view.getContext());
        if (uri == null || uri.trim().isEmpty()) {
            picasso.cancelRequest(view);
            if (placeholder != 0)
                view.setImageResource(placeholder);
            else
                view.setImageDrawable(null);
            return;
        }
        RequestCreator request = picasso.load(uri);
        if (placeholder != 0)
            request.placeholder(placeholder).error(placeholder);
        request.into(view);
    }

    public static void loadImage(ImageView view, String uri, int placeholder) {
        load(view, uri, placeholder);
    }

    public static void loadWithPlaceholder(ImageView view, String uri, int placeholder) {
        load(view, uri, placeholder);
    }

    public static void display(ImageView view, String uri, int placeholder) {
        load(view, uri, placeholder);
    }

    public static void setImage(ImageView view, Bitmap bitmap) {
        // Cancel first so that a download still pending for this view cannot later replace the
        // bitmap set here.
        Picasso.with(view.getContext()).cancelRequest(view);
        view.setImageBitmap(bitmap);
    }
}
