package app.asset.fetch;

/**
 * Receives a group's outcome, either onGroupDone or a failure status through onGroupProgress.
 */
public interface GroupListener {
    void onGroupDone(PendingGroup group);

    /** A download of the group failed with this status. */
    void onGroupProgress(PendingGroup group, byte status);
}
