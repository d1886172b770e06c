/*
 * Launches the pack list as a user would, lays it out 480 pixels wide and prints the title and
 * entry count, then one line per bound row: a pack's title with its preview image count, or a
 * banner's text.
 */
package com.example.samplestickerapp;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric (mvn -q test -Dtest=RunApp) and prints what the pack list shows. */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() {
        StickerPackListActivity activity = StickerPackListActivityTest.launch();
        RecyclerView list = StickerPackListActivityTest.layOut(activity, 480);
        System.out.println(activity.getTitle() + ": " + list.getAdapter().getItemCount() + " entries");
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            // Rows below the 3000-pixel layout height are not bound, so the call returns null and
            // those entries print nothing.
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder instanceof StickerPackViewHolder) {
                StickerPackViewHolder row = (StickerPackViewHolder) holder;
                System.out.println("  " + row.titleView.getText() + " (" + row.previewView.getChildCount() + " preview images)");
            } else if (holder != null) {
                // Any holder that is not a pack row is treated as a banner whose first child is
                // the ad view.
                System.out.println("  [banner: " + ((AdView) ((android.view.ViewGroup) holder.itemView).getChildAt(0)).getText() + "]");
            }
        }
    }
}
