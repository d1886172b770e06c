/* Stand-in for the Google Mobile Ads SDK (not served here; no ad service is reached). */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    final int height;

    /**
     * Stub drops width; the SDK keeps it.
     */
    public AdSize(int width, int height) {
        this.height = height;
    }
}
