/*
 * Feeds a RecyclerView from one mixed list: each AdView item becomes a banner row, and every other
 * item is cast to StickerPack, so no other type may appear. Pack rows show the name, the tray
 * bitmap and as many sticker previews as the span count allows, and tapping a row reports "open"
 * through the Listener. Banner rows reuse the AdView object itself, moving it into whichever row
 * container binds it.
 */
package com.example.samplestickerapp;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.tochie.naijastickerapp.R;

import java.util.List;

/** The pack list: StickerPack rows, and AdView entries shown as banner rows. */
public class StickerPackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    interface Listener {
        void onPackAction(String action, StickerPack pack);
    }

    private static final int TYPE_PACK = 0;
    private static final int TYPE_BANNER = 1;

    private List<Object> items;
    private final Listener listener;
    private int spanCount = 1;

    StickerPackAdapter(List<Object> items, Listener listener) {
        this.items = items;
        this.listener = listener;
    }

    void setItems(List<Object> items) {
        // No change notification is sent here, so the rows on screen update only when the caller
        // notifies the adapter.
        this.items = items;
    }

    void setSpanCount(int spanCount) {
        // All rows are rebound only when the count actually changes, because the span count sets
        // how many previews each row draws.
        if (this.spanCount != spanCount) {
            this.spanCount = spanCount;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof AdView ? TYPE_BANNER : TYPE_PACK;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_BANNER) {
            // An anonymous holder is enough here; binding casts its root view to FrameLayout, so
            // the banner layout's root must be one.
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.ad_list_item, parent, false)) { };
        }
        return new StickerPackViewHolder(inflater.inflate(R.layout.sticker_packs_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        if (item instanceof AdView) {
            AdView adView = (AdView) item;
            // A view can have only one parent, so the AdView is detached from any earlier row
            // before it is added here.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            FrameLayout container = (FrameLayout) holder.itemView;
            // Clears whatever a recycled holder showed before.
            container.removeAllViews();
            container.addView(adView);
            return;
        }
        StickerPack pack = (StickerPack) item;
        StickerPackViewHolder packHolder = (StickerPackViewHolder) holder;
        packHolder.titleView.setText(pack.name);
        packHolder.trayView.setImageBitmap(pack.previewImage);
        // A new listener is set on each bind, so a recycled row reports the pack it shows now.
        packHolder.itemView.setOnClickListener(v -> listener.onPackAction("open", pack));
        LinearLayout previewView = packHolder.previewView;
        // The previews are rebuilt on each bind, because the holder may have last shown another
        // pack.
        previewView.removeAllViews();
        int size = previewView.getResources().getDimensionPixelSize(R.dimen.sticker_pack_list_item_preview_image_size);
        // For example, spanCount 4 with 3 stickers draws 3 previews, and spanCount 1 draws only
        // the first.
        for (int i = 0; i < Math.min(spanCount, pack.stickers.size()); i++) {
            ImageView image = new ImageView(previewView.getContext());
            // Each preview is decoded from assets on every bind, on the calling thread; a failed
            // load gives a null bitmap and an empty image.
            image.setImageBitmap(StickerFileUtils.loadImage(previewView.getContext(), pack.identifier, pack.stickers.get(i)));
            previewView.addView(image, new LinearLayout.LayoutParams(size, size));
        }
    }
}
