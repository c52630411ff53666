package com.zenvebex.proximity.manager;

/**
 * Scheduler for Area (Beacon) events.
 *
 */
public interface BeaconareaManager {

    /**
     * Checks if the manager has been started.
     *
     * @return true if started
     */
    boolean isStarted();

    /**
     * Starts the Beacon Scanner.
     */
    void refresh();

    /**
     * Stops the Beacon Scanner and removes its cache records,
     */
    void cleanup();

    /**
     * Enforces {@link #refresh() refresh} after Advanced Settings updates.
     * Applies for Around feature.
     */
    void updateBackgroundMode();

    /**
     * Toggles the enforcement of the given value of foreground mode. This value
     * will override the one coming from preferences when set. Applies for
     * Around feature.
     * 
     * @param value
     *            true to enforce foreground mode, false for background mode
     */
    void forceForeground(boolean value);

    /**
     * Max duration of foreground scans. After this interval, the ranging will
     * be set to background mode for a brief period of inactivity to save
     * battery.
     */
    int FOREGROUND_SCAN_INTERVAL = 6 * 1000; // 6 seconds

    /**
     * Max duration of background scans. After this interval, the ranging will
     * be set to backgorund mode for a brief period to catch updates.
     */
    int BACKGROUND_SCAN_INTERVAL = 310 * 1000; // 5 minutes + 10 seconds

    /**
     * Distance computation mode.
     */
    enum Mode {
        /**
         * Each constant carries the string that fromString matches, so "current" parses to
         * MODE_CURRENT and "average" parses to MODE_AVERAGE.
         */
        MODE_CURRENT("current"),
        MODE_AVERAGE("average");

        private String value;

        Mode(String value) {
            this.value = value;
        }

        /**
         * Parses a mode from its string value, falling back to
         * {@link #MODE_CURRENT} when unknown.
         */
        public static Mode fromString(String s) {
            for (Mode mode : values()) {
                // The match is exact and case-sensitive. A null or differently cased string never
                // matches, so it falls through to MODE_CURRENT.
                if (mode.value.equals(s)) {
                    return mode;
                }
            }
            return MODE_CURRENT;
        }
    }
}
