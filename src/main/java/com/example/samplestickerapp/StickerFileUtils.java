/*
 * Decodes pack images from the app's assets into bitmaps; the tray image is the file tray.png in
 * the pack's folder.
 */
package com.example.samplestickerapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/** Images of the sticker packs that ship with the app, in assets/<identifier>/. */
final class StickerFileUtils {

    static Bitmap loadTrayImage(Context context, String identifier) {
        return loadImage(context, identifier, "tray.png");
    }

    static Bitmap loadImage(Context context, String identifier, String file) {
        try (InputStream in = context.getAssets().open(identifier + "/" + file)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // A missing file gives null instead of an exception, as does data that BitmapFactory
            // can't decode, so callers must accept a null bitmap.
            return null;
        }
    }
}
