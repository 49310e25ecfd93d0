package shutter.ui.gallery;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * A grid of previews under a header and above a footer that take the whole width.
 */
public class GalleryLayoutManager extends GridLayoutManager {
    private static final int COLUMNS = 3;

    public GalleryLayoutManager(Context context, PreviewAdapter<?> adapter) {
        super(context, COLUMNS);
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The header and footer span all three columns; each preview takes one.
                return adapter.isFullWidth(position) ? COLUMNS : 1;
            }
        });
    }
}
