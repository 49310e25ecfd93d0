/*
 * Specialises PreviewAdapter to PhotoWithPreview items: it takes each preview URL from the photo
 * and lets other code read the items and the selected index.
 */
package shutter.ui.gallery;

import android.content.Context;
import android.view.View;

import java.util.List;
import java.util.function.Function;

import shutter.client.payloads.PhotoWithPreview;
import shutter.infrastructure.ActivityCallbacks;

public class PhotoPreviewAdapter extends PreviewAdapter<PhotoWithPreview> {

    public PhotoPreviewAdapter(Context context, ActivityCallbacks callbacks, View header, View footer,
                               Function<PhotoPreviewAdapter, View> overlayFactory) {
        // The factory receives the adapter typed as PreviewAdapter. The cast holds because the
        // base passes in this very instance.
        super(context, callbacks, header, footer, adapter -> overlayFactory.apply((PhotoPreviewAdapter) adapter));
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<PhotoWithPreview> getPhotos() {
        return items;
    }

    /**
     * -1 when nothing is selected.
     */
    public int getSelectedIndex() {
        return selected;
    }

    @Override
    protected String previewUrl(PhotoWithPreview photo) {
        return photo.getPreviewUrl();
    }
}
