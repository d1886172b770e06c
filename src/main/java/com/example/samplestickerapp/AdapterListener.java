package com.example.samplestickerapp;

/** Hands the pack list's row actions to the activity. */
class AdapterListener implements StickerPackAdapter.Listener {

    private final StickerPackListActivity activity;

    AdapterListener(StickerPackListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPackAction(String action, StickerPack pack) {
        // Only the pack's identifier reaches the activity, not the StickerPack itself.
        activity.onStickerPackAction(action, pack.identifier);
    }
}
