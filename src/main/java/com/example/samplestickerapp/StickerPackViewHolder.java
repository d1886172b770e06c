/*
 * Looks up a pack row's title, tray image and preview container once for each inflated row, so
 * binding does not search the view tree again; an ID missing from the layout leaves its field
 * null.
 */
package com.example.samplestickerapp;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tochie.naijastickerapp.R;

class StickerPackViewHolder extends RecyclerView.ViewHolder {

    final TextView titleView;
    final ImageView trayView;
    final LinearLayout previewView;

    StickerPackViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.sticker_pack_title);
        trayView = itemView.findViewById(R.id.tray_image);
        previewView = itemView.findViewById(R.id.sticker_packs_list_item_image_list_container);
    }
}
