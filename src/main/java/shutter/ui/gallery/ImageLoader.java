/*
 * Loads the image at a URL into a view; each implementation chooses how.
 */
package shutter.ui.gallery;

import android.widget.ImageView;

public interface ImageLoader {
    void load(String url, ImageView view);
}
