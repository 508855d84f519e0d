/*
 * Checks the placeholder path of both image loaders: an empty path given to
 * imageloader.ImageLoader.load, or a null given to image.ImageLoader.loadImage, leaves the view
 * with a drawable created from the given resource, as the shadow reports.
 */
package image2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.torlemex.musicbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    @Test
    public void anItemWithoutArtShowsThePlaceholder() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        imageloader.ImageLoader.load(view, "", R.drawable.album);
        assertEquals(R.drawable.album, shadowOf(view.getDrawable()).getCreatedFromResId());
        image.ImageLoader.loadImage(view, null, R.drawable.artist);
        assertEquals(R.drawable.artist, shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
