/*
 * ImageLoader for the gallery adapters. Each load asks the supplier again, so a token replaced
 * between loads is used from the next load on.
 */
package shutter.infrastructure;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.util.function.Supplier;

import shutter.ui.gallery.ImageLoader;

/**
 * Loads images with Glide, sending the token of the moment as a Bearer Authorization header.
 */
public class ImageLoaderFactory implements ImageLoader {
    private final Context context;
    private final Supplier<String> tokenSupplier;

    public ImageLoaderFactory(Context context, Supplier<String> tokenSupplier) {
        this.context = context;
        this.tokenSupplier = tokenSupplier;
    }

    @Override
    public void load(String url, ImageView view) {
        // Calls the supplier once per load. A null token gives the header value "Bearer null".
        LazyHeaders headers = new LazyHeaders.Builder()
                .addHeader("Authorization", String.format("Bearer %s", tokenSupplier.get()))
                .build();
        // GlideUrl carries the headers with the URL; loading the plain string would send none.
        Glide.with(context).load(new GlideUrl(url, headers)).into(view);
    }
}
