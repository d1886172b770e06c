package app.asset.fetch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * URLs a caller wants together; its listener hears once all are cached or one fails.
 */
public final class PendingGroup {

    /**
     * Insertion-ordered, so the requests keep the order given. Duplicates are judged by identity,
     * since GroupRequest has no equals.
     */
    final Set<GroupRequest> requests = new LinkedHashSet<GroupRequest>();
    /** The cache entries of the group's URLs, filled as they arrive. */
    public final List<FetchEntry> entries = new ArrayList<FetchEntry>();
    final Set<String> urls = new HashSet<String>();
    int doneCount;
    int progress;
    private final GroupListener listener;

    /**
     * The requests are copied into the set, so later changes to the array do not reach the group.
     */
    public PendingGroup(GroupListener listener, GroupRequest... requests) {
        this.listener = listener;
        Collections.addAll(this.requests, requests);
    }

    GroupListener listener() {
        return listener;
    }
}
