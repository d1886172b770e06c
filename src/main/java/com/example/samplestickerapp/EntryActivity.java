/*
 * Parses contents.json from the app's assets into StickerPack objects and passes them to the pack
 * list screen as a parcelable list extra. It then finishes, so back does not return here. Any read
 * or parse error, including a missing key, is rethrown as IllegalStateException, so a broken asset
 * stops the app at launch.
 */
package com.example.samplestickerapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** The launcher: reads the sticker packs that ship with the app and opens the pack list. */
public class EntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<StickerPack> packs = new ArrayList<>();
        try (InputStream in = getAssets().open("contents.json")) {
            // The file must have a top-level object holding a sticker_packs array; each pack needs
            // identifier, name and a stickers array of file names.
            JSONArray array = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("sticker_packs");
            for (int i = 0; i < array.length(); i++) {
                JSONObject pack = array.getJSONObject(i);
                JSONArray files = pack.getJSONArray("stickers");
                ArrayList<String> stickers = new ArrayList<>();
                for (int j = 0; j < files.length(); j++) {
                    stickers.add(files.getString(j));
                }
                packs.add(new StickerPack(pack.getString("identifier"), pack.getString("name"), stickers));
            }
        } catch (Exception e) {
            throw new IllegalStateException("The sticker packs that ship with the app can't be read", e);
        }
        startActivity(new Intent(this, StickerPackListActivity.class).putParcelableArrayListExtra("sticker_pack_list", packs));
        // Removes this screen from the back stack once the list screen has been asked for.
        finish();
    }
}
