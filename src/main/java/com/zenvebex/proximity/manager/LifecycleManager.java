package com.zenvebex.proximity.manager;

import android.app.Application;

/**
 * Follows the host app's activities to tell foreground from background.
 */
public interface LifecycleManager extends Application.ActivityLifecycleCallbacks {

    /**
     * @return true while no activity of the app is started
     */
    boolean inBackground();
}
