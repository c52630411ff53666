package com.zenvebex.proximity.util;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public final class TimerUtils {

    private TimerUtils() {
    }

    /**
     * Posts the runnable to the handler every period ms, the first time one period from now.
     * Cancel the returned Timer to stop.
     */
    public static Timer start(long period, final Handler handler, final Runnable runnable) {
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(runnable);
            }
        }, period, period);
        return timer;
    }
}
