/*
 * Shows previews of session materials through PreviewAdapter. It builds each preview URL from the
 * current API base and the material id, and it exposes the base class's items list and selected
 * position. The constructor passes null in the fourth slot and wraps the overlay factory so that
 * the factory receives a GalleryAdapter.
 */
package shutter.ui.photographer;

import android.content.Context;
import android.view.View;

import java.util.List;
import java.util.function.Function;

import shutter.client.payloads.photographer.SessionMaterialData;
import shutter.infrastructure.Environment2;
import shutter.ui.gallery.ImageLoader;
import shutter.ui.gallery.PreviewAdapter;

public class GalleryAdapter extends PreviewAdapter<SessionMaterialData> {

    public GalleryAdapter(Context context, ImageLoader imageLoader, View header,
                          Function<GalleryAdapter, View> overlayFactory) {
        // The lambda casts the adapter that PreviewAdapter hands it, so overlay factories can call
        // getItems and getSelectedPosition.
        super(context, imageLoader, header, null, adapter -> overlayFactory.apply((GalleryAdapter) adapter));
    }

    public List<SessionMaterialData> getItems() {
        // Returns the base class's own list reference, not a copy.
        return items;
    }

    public int getSelectedPosition() {
        return selected;
    }

    @Override
    protected String previewUrl(SessionMaterialData material) {
        // The base is read on every call, so a changed apiBaseUrl applies to later previews.
        // Example: base B and id 42 give B/api/v1/platform/photos/42/preview.
        return String.format("%s/api/v1/platform/photos/%s/preview", Environment2.apiBaseUrl, material.getId());
    }
}
