package shutter.infrastructure;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The application under Robolectric, which takes it by its name. It does the host's part that
 * Robolectric leaves out: each test starts like a new process (Glide and FileProvider keep no
 * state from an earlier test's files), and the manifest's Picasso provider is created at start.
 */
public class TestAppVisibility extends AppVisibility {
    @Override
    public void onCreate() {
        super.onCreate();
        // Drops the Glide singleton so this test builds a new one.
        Glide.tearDown();
        try {
            // Clears FileProvider's private static cache by reflection; start fails with
            // IllegalStateException if the field is not there.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The authority must be packageName + ".com.squareup.picasso" to match the manifest's
        // provider.
        Robolectric.setupContentProvider(PicassoProvider.class, getPackageName() + ".com.squareup.picasso");
    }
}
