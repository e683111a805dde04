package com.draronex.appcore.datastreamplay;

public interface IDataStreamPlayerListener {
    /**
     * The notification object is reused by the player: read it during the call only.
     */
    void onDataStreamPlayNotify(DataStreamPlayerNotification notification);
}
