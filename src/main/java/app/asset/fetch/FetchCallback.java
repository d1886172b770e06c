/*
 * Reports the outcome of one download: either the response with its saved path, or a failure.
 */
package app.asset.fetch;

interface FetchCallback {
    void onSuccess(FetchResponse response, String localPath, FetchEntry entry);

    void onFailure(FetchEntry entry);
}
