/*
 * One URL that a PendingGroup asks to have cached.
 */
package app.asset.fetch;

public final class GroupRequest {

    final String url;

    public GroupRequest(String url) {
        this.url = url;
    }
}
