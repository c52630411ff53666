package com.zenvebex.proximity.manager;

/**
 * Scheduler for ADV requests.
 */
public interface AdvManager {

    /**
     * Checks if the manager has been started.
     * 
     * @return true if started
     */
    boolean isStarted();

    /**
     * Starts sending ADV requests to the server.
     */
    void refresh();

    /**
     * Removes old cache records (older than an hour).
     */
    void cleanup();

    /**
     * Queues an ADV request to be later sent to server.
     * 
     * @param type
     *            request type
     * @param enter
     *            true if entered the place/area, false if exited from the
     *            place/area
     * @param placeId
     *            identifier of the place related to the event
     * @param areaId
     *            identifier of the area related to the event
     */
    void queue(String type, boolean enter, String placeId, String areaId);
}
