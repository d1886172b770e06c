/*
 * Receives an action name and the identifier of the pack it applies to.
 */
package com.example.samplestickerapp;

public interface StickerPackActionListener {
    void onStickerPackAction(String action, String stickerPackIdentifier);
}
