/*
 * Checks the pack list's rows, banners, preview sizing and exit dialog, and holds the helpers the
 * other test classes reuse. launch() goes through EntryActivity as a user would, while launch(int)
 * builds numbered packs and passes them straight in through the "sticker_pack_list" extra.
 * Robolectric draws no frames, so layOut measures and lays the list out by hand before rows are
 * read. await polls for work that finishes off the main thread.
 */
package com.example.samplestickerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.tochie.naijastickerapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StickerPackListActivityTest {

    /** Starts the launcher as a user does and returns the intent it opens the pack list with. */
    static Intent launcherIntent() {
        // setup() runs EntryActivity to resume; the intent it starts is captured instead of run,
        // so callers build the list activity themselves.
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        return shadowOf(entry).getNextStartedActivity();
    }

    /** Starts the launcher as a user does and follows it into the pack list. */
    static StickerPackListActivity launch() {
        return Robolectric.buildActivity(StickerPackListActivity.class, launcherIntent()).setup().get();
    }

    static StickerPackListActivity launch(int packCount) {
        ArrayList<StickerPack> packs = new ArrayList<>();
        for (int i = 0; i < packCount; i++) {
            // Identifiers cycle through 1, 2, 3 (pack 4 gets "2"), and each pack has four sticker
            // files.
            packs.add(new StickerPack(String.valueOf(i % 3 + 1), "Pack " + i, Arrays.asList("01.png", "02.png", "03.png", "04.png")));
        }
        Intent intent = new Intent().putParcelableArrayListExtra("sticker_pack_list", packs);
        return Robolectric.buildActivity(StickerPackListActivity.class, intent).setup().get();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper so
        // posted results arrive; the final assertTrue fails if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lays the list out at the given width and runs its global layout listener, as a frame does. */
    static RecyclerView layOut(StickerPackListActivity activity, int width) {
        RecyclerView list = activity.findViewById(R.id.sticker_pack_list);
        // The second pass lays out again after the listener has run, so any changes it made appear
        // in the bound rows.
        for (int pass = 0; pass < 2; pass++) {
            // The height is fixed at 3000 pixels; rows below it stay unbound and their holders
            // come back null.
            list.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(3000, MeasureSpec.EXACTLY));
            list.layout(0, 0, width, 3000);
            list.getViewTreeObserver().dispatchOnGlobalLayout();
        }
        return list;
    }

    static StickerPackViewHolder row(RecyclerView list, int position) {
        // A banner position makes this cast throw ClassCastException.
        return (StickerPackViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void launcherOpensTheShippedPacks() throws Exception {
        StickerPackListActivity activity = launch();
        RecyclerView list = layOut(activity, 480);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Naija Vibes", row(list, 0).titleView.getText().toString());
        assertEquals("Jollof Wars", row(list, 2).titleView.getText().toString());
        // The tray icon loads asynchronously, so the test polls until it is a bitmap.
        await(() -> row(list, 0).trayView.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void bannersFollowEveryNinthEntryAndLoadInTurn() throws Exception {
        StickerPackListActivity activity = launch(20);
        RecyclerView list = layOut(activity, 480);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // 20 packs plus 2 banners give 22 entries.
        assertEquals(22, adapter.getItemCount());
        for (int position = 0; position < 22; position++) {
            // Banners take positions 9 and 18, so packs fill 0–8, 10–17 and 19–21; no banner
            // follows the last three packs.
            assertEquals(position == 9 || position == 18 ? 1 : 0, adapter.getItemViewType(position));
        }
        // The banner at 9 shifts pack 9 down to position 10.
        assertEquals("Pack 9", row(list, 10).titleView.getText().toString());
        AdView lastBanner = (AdView) ((ViewGroup) list.findViewHolderForAdapterPosition(18).itemView).getChildAt(0);
        assertEquals("Ad", lastBanner.getText().toString());
    }

    @Test
    public void previewImagesFollowTheRowWidth() {
        StickerPackListActivity activity = launch(3);
        int size = activity.getResources().getDimensionPixelSize(R.dimen.sticker_pack_list_item_preview_image_size);
        assertEquals(1, row(layOut(activity, size), 0).previewView.getChildCount());
        assertEquals(2, row(layOut(activity, 3 * size), 0).previewView.getChildCount());
        assertEquals(4, row(layOut(activity, 20 * size), 0).previewView.getChildCount());
    }

    @Test
    public void aBannerOnTopAndASecondOpeningKeepTheListWhole() {
        StickerPackListActivity activity = launch(40);
        RecyclerView list = layOut(activity, 480);
        LinearLayoutManager layoutManager = (LinearLayoutManager) list.getLayoutManager();
        // Putting the first banner at the top and laying out again must leave it as the first
        // visible entry.
        layoutManager.scrollToPositionWithOffset(9, 0);
        layOut(activity, 480);
        assertEquals(9, layoutManager.findFirstVisibleItemPosition());

        StickerPackListActivity again = launch(12);
        // 12 packs give 13 entries, with one banner at 9, so nothing from the earlier 40-pack list
        // is carried into this launch.
        assertEquals(13, ((RecyclerView) again.findViewById(R.id.sticker_pack_list)).getAdapter().getItemCount());
    }

    @Test
    public void backAsksBeforeExiting() {
        StickerPackListActivity activity = launch();
        for (int round = 0; round < 2; round++) {
            activity.onBackPressed();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            LinearLayout adWrapper = dialog.findViewById(R.id.adWrapper);
            // Every showing of the dialog must hold an ad view in its wrapper.
            assertTrue(adWrapper.getChildAt(0) instanceof AdView);
            // The cancel button first, then the back key: either way the next dialog shows the ad.
            if (round == 0) dialog.findViewById(R.id.btnCancel).performClick(); else dialog.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            assertFalse(activity.isFinishing());
        }
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSave).performClick();
        // Only the save button confirms the exit and finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
