package shutter.infrastructure;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import shutter.ui.gallery.ImageLoader;

/**
 * Loads the gallery's previews for the activity; their URLs need no token.
 */
public class ActivityCallbacks implements ImageLoader {
    private final Activity activity;

    public ActivityCallbacks(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void load(String url, ImageView view) {
        // Glide ties the load to the activity, so it stops when the activity is destroyed.
        Glide.with(activity).load(url).into(view);
    }
}
