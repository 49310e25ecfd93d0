/*
 * Position 0 is the header, positions 1 to items.size() show items at position minus one, and any
 * later position is the footer. For items, onCreateViewHolder builds a fixed-height frame holding
 * an ImageView; for the header and footer it reuses the single view it was given. onBindViewHolder
 * loads the preview through the ImageLoader and moves the one shared overlay onto the selected
 * frame. Subclasses supply previewUrl and fill items.
 */
package shutter.ui.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Shows the header, one preview per item and the footer, if there is one. Tapping a preview
 * selects its item and lays the overlay from the factory over it.
 */
public abstract class PreviewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int HEADER = 0;
    private static final int ITEM = 1;
    private static final int FOOTER = 2;

    protected final List<T> items = new ArrayList<>();
    /**
     * Index into items, not an adapter position; -1 means none.
     */
    protected int selected = -1;

    private final Context context;
    private final ImageLoader imageLoader;
    private final View header;
    private final View footer;
    private final Function<PreviewAdapter<T>, View> overlayFactory;
    /**
     * The one overlay view, created lazily and moved from frame to frame.
     */
    private View overlay;

    protected PreviewAdapter(Context context, ImageLoader imageLoader, View header, View footer,
                             Function<PreviewAdapter<T>, View> overlayFactory) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.header = header;
        this.footer = footer;
        this.overlayFactory = overlayFactory;
    }

    protected abstract String previewUrl(T item);

    /**
     * True for the header and the footer, which take the whole width.
     */
    public boolean isFullWidth(int position) {
        return getItemViewType(position) != ITEM;
    }

    @Override
    public int getItemCount() {
        // The header is always counted. With 5 items there are 7 positions when a footer exists
        // and 6 when it does not.
        return items.size() + (footer == null ? 1 : 2);
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 items, 0 is HEADER, 1 to 5 are ITEM and 6 is FOOTER.
        return position == 0 ? HEADER : position > items.size() ? FOOTER : ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == ITEM) {
            FrameLayout frame = new FrameLayout(context);
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // 120dp in pixels; a density of 2.0 gives 240.
            int height = (int) (120 * context.getResources().getDisplayMetrics().density);
            frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            view = frame;
        } else {
            // There is one header view and one footer view, each reused at its single position.
            view = viewType == HEADER ? header : footer;
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header and footer are already complete views, so there is nothing to bind.
        if (getItemViewType(position) != ITEM) {
            return;
        }
        FrameLayout frame = (FrameLayout) holder.itemView;
        // Adapter position 1 is item 0, because the header takes position 0.
        int index = position - 1;
        imageLoader.load(previewUrl(items.get(index)), (ImageView) frame.getChildAt(0));
        // Reads the position at click time, since the position seen at bind time goes stale once
        // items shift.
        frame.setOnClickListener(v -> select(holder.getAdapterPosition() - 1, frame));
        // A recycled frame may still hold the overlay from another item, so binding either shows
        // the overlay here or removes it.
        if (index == selected) {
            showOverlay(frame);
        } else if (overlay != null && overlay.getParent() == frame) {
            frame.removeView(overlay);
        }
    }

    private void select(int index, FrameLayout frame) {
        // The adapter is not notified; the previous frame loses the overlay only because
        // showOverlay moves the single view.
        selected = index;
        showOverlay(frame);
    }

    private void showOverlay(FrameLayout frame) {
        if (overlay == null) {
            // Built on the first selection, or the first bind of the selected item, and reused
            // afterwards.
            overlay = overlayFactory.apply(this);
        }
        // A view can have only one parent, so the overlay is detached from its old frame before it
        // joins this one.
        if (overlay.getParent() != frame) {
            if (overlay.getParent() != null) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
            frame.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
