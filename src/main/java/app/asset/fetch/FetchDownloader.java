/*
 * Helpers for a finished download: one packs an entry and its saved file into a FetchResponse, and
 * the other logs size and timing.
 */
package app.asset.fetch;

import android.util.Log;

import java.io.File;

final class FetchDownloader {

    static FetchResponse buildResponse(FetchEntry entry, File file, long start, long end) {
        FetchResponse response = new FetchResponse();
        response.url = entry.url;
        response.path = file.getAbsolutePath();
        // The size is the file's length on disk at this moment, and 0 if the file is absent;
        // headers stay null here.
        response.size = file.length();
        response.startMs = start;
        response.endMs = end;
        return response;
    }

    static void logTiming(long start, long bytes, long end) {
        // For example, start 1000 and end 1250 logs 250 ms.
        Log.d(AssetFetcher.TAG, bytes + " bytes in " + (end - start) + " ms");
    }
}
