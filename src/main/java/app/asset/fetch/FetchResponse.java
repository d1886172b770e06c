/*
 * Plain record of one finished download: URL, saved path, headers, size and timestamps.
 */
package app.asset.fetch;

import java.util.List;
import java.util.Map;

final class FetchResponse {
    Map<String, List<String>> headers;
    String url;
    String path;
    long size;
    long startMs;
    long endMs;
}
