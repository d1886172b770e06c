/*
 * Holds one pack's identifier, display name and sticker file names, and carries them between
 * screens as a Parcelable. Only these three values are written, so a pack rebuilt from a parcel
 * has no preview bitmap until one is set again.
 */
package com.example.samplestickerapp;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class StickerPack implements Parcelable {

    final String identifier;
    final String name;
    /** Sticker image files, in the pack's asset folder. */
    final List<String> stickers;
    /** The tray image, loaded by StickerPackListActivity's loader; not parcelled. */
    Bitmap previewImage;

    StickerPack(String identifier, String name, List<String> stickers) {
        this.identifier = identifier;
        this.name = name;
        this.stickers = stickers;
    }

    private StickerPack(Parcel in) {
        // The values are read in the order writeToParcel writes them: identifier, name, then the
        // list.
        this(in.readString(), in.readString(), in.createStringArrayList());
    }

    void setPreviewImage(Bitmap previewImage) {
        this.previewImage = previewImage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(name);
        dest.writeStringList(stickers);
    }

    /**
     * Parcelable needs this public static field named CREATOR; the platform uses it to rebuild
     * packs from an intent extra.
     */
    public static final Creator<StickerPack> CREATOR = new Creator<StickerPack>() {
        @Override
        public StickerPack createFromParcel(Parcel in) {
            return new StickerPack(in);
        }

        @Override
        public StickerPack[] newArray(int size) {
            // The array holds nulls until the platform fills it.
            return new StickerPack[size];
        }
    };
}
