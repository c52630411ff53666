package com.zenvebex.proximity.manager;

import android.location.Location;

import com.zenvebex.proximity.model.adv.Adv;
import com.zenvebex.proximity.model.adv.Content;

/**
 * Scheduler for app/place/area interaction traces.
 */
public interface TracesManager {

    /**
     * Checks if the manager has been started.
     * 
     * @return true if started
     */
    boolean isStarted();

    /**
     * Starts the flush timer to upload traces to Analytics endpoint.
     */
    void refresh();

    /**
     * Stops the flush timer to upload traces to Analytics endpoint and removes
     * sent traces from the database.
     */
    void cleanup();

    /**
     * Tells the manager a new session has been started.
     */
    void traceSessionStart();

    /**
     * Tells the manager the current session has ended.
     */
    void traceSessionEnd();

    /**
     * Tells the manager a location update is available.
     * 
     * @param location
     *            location data
     */
    void traceLocation(Location location);

    /**
     * Tells the manager an app/place/area interaction has occured.
     *
     * @param placeId
     *            cloud ID of the place involved in the interaction
     * @param enter
     *            true if entered the place/area, false if exited from the
     *            place/area
     * @param source
     *            what detected the place: "geofence", "beacon" or "wifinetwork"
     * @param sourceId
     *            identifier of the geofence, beacon or Wi-Fi network
     */
    void traceInPlaceEvent(String placeId, boolean enter, String source, String sourceId);

    /**
     * Tells the manager a Beacon Area interaction has occured.
     *
     * @param placeId
     *            cloud ID of the place involved in the interaction
     * @param areaId
     *            cloud ID of the area involved in the interaction
     * @param enter
     *            true if entered the place/area, false if exited from the
     *            place/area
     */
    void traceInAreaEvent(String placeId, String areaId, boolean enter);

    /**
     * Tells the manager a Nearby Place interaction has occured.
     *
     * @param placeId
     *            cloud ID of the place involved in the interaction
     * @param geofenceId
     *            cloud ID of the geofence involved in the interaction
     * @param enter
     *            true if entered the place/area, false if exited from the
     *            place/area
     */
    void traceNearPlaceEvent(String placeId, String geofenceId, boolean enter);

    /**
     * Tells the manager an Advertising notification has been presented.
     * 
     * @param adv
     *            adv data
     */
    void traceAdvNotification(Adv adv);

    /**
     * Tells the manager an Advertising impression has occured.
     * 
     * @param adv
     *            adv data
     * @param content
     *            content data
     */
    void traceAdvImpression(Adv adv, Content content);

    /**
     * Tells the manager an Advertising conversion has occured.
     * 
     * @param adv
     *            adv data
     * @param content
     *            content data
     */
    void traceAdvConversion(Adv adv, Content content);

    /**
     * Sends events data to Analytics endpoint.
     */
    void send(SendCompletionListener listener);

    /**
     * Interface to listen send completion.
     */
    interface SendCompletionListener {
        /**
         * Receives the outcome of send. The success flag reports whether the upload to the
         * Analytics endpoint succeeded.
         */
        void onComplete(boolean success);
    }
}
