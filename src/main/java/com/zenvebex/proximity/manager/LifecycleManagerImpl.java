/*
 * Turns the host app's activity start and stop callbacks into one running count, so that switching
 * between the app's own activities keeps a single session open; inBackground reads the same count.
 */
package com.zenvebex.proximity.manager;

import android.app.Activity;
import android.os.Bundle;

import com.zenvebex.proximity.ProximitySDK;

/**
 * Counts started activities: the first start opens a session (ProximitySDK.onStart) and the last
 * stop closes it (ProximitySDK.onStop). Callbacks run on the main thread.
 */
final class LifecycleManagerImpl implements LifecycleManager {

    /**
     * Activities between onActivityStarted and onActivityStopped. When activity A opens B, B
     * starts before A stops, so the count goes 1, 2, 1 and the session stays open.
     */
    private int startedActivities;

    LifecycleManagerImpl() {
    }

    @Override
    public boolean inBackground() {
        return startedActivities == 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old value, so only the step from 0 to 1 calls onStart.
        if (startedActivities++ == 0) {
            ProximitySDK.getInstance().onStart();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The pre-decrement compares the new value, so only the step from 1 to 0 calls onStop.
        if (--startedActivities == 0) {
            ProximitySDK.getInstance().onStop();
        }
    }

    /**
     * The remaining callbacks are not needed for the count.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
