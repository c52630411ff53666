/*
 * Runs a periodic check that turns the beacons currently being ranged into a "beaconarea" id,
 * records it, and reports entering and leaving areas. start and refresh schedule a timer that
 * calls updateAreas at a foreground or background interval, and updateBackgroundMode and
 * forceForeground re-time it. Each tick picks the nearest area from beacon distances and inserts
 * it into a SQLite table. It can also take the most frequent area among recent inserts as a
 * smoothed area. In the configured mode, a change against the id kept in shared preferences is
 * traced and queued to the adv manager, and cleanup later deletes records more than an hour old.
 */
package com.zenvebex.proximity.manager;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Handler;
import android.provider.BaseColumns;

import com.zenvebex.proximity.model.appmanager.Configurations;
import com.zenvebex.proximity.model.proximity.Beacon;
import com.zenvebex.proximity.util.BackgroundTask;
import com.zenvebex.proximity.util.CompatUtils;
import com.zenvebex.proximity.util.Logger;
import com.zenvebex.proximity.util.TimerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

/**
 * Beaconarea detection manager.
 *
 * <p>
 *    This manager detects beaconarea features based on ranged beacons.
 *    Detection period is based on a timer (can be changed to reduce battery consumption).
 *    See {@link BeaconareaManager} for more information.
 * </p>
 *
 * @see BeaconareaManager
 */
final class BeaconareaManagerImpl implements BeaconareaManager {

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds this manager; it is handed to every timer scheduleTimer creates.
     */
    private final Handler handler = new Handler();

    private final Context context;
    private final BluetoothAdapter bluetoothAdapter;
    private final BeaconareasDatabaseHelper databaseHelper;
    /**
     * Only scheduleTimer replaces it and only cancelTimer clears it, so at most one ticking timer
     * is held here.
     */
    private Timer timer;
    /**
     * True from a start that passed isAvailable until stop; updateBackgroundMode reschedules only
     * while it is true.
     */
    private boolean started;
    /**
     * Set by forceForeground even while stopped, so a later start picks the foreground interval
     * instead of the lifecycle's background state.
     */
    private boolean foregroundForced;

    BeaconareaManagerImpl(Context context) {
        this.context = context;
        this.databaseHelper = new BeaconareasDatabaseHelper(context);
        this.bluetoothAdapter = CompatUtils.getBluetoothAdapter(context);
    }

    /**
     * Whether SDK features are available.
     *
     * @return true if available, false otherwise
     */
    boolean isAvailable() {
        // The checks run in order and the first one that fails returns false, so an old platform
        // returns before the stored configurations are read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }

        if (!Factory.getStorageManager(context).getConfigurations().isEnabled()) {
            return false;
        }

        if (!Factory.getStorageManager(context).getConfigurations().isBluetoothEnabled()) {
            return false;
        }

        if (!Factory.getStorageManager(context).getConfigurations().isBeaconareasEnabled()) {
            return false;
        }

        if (!CompatUtils.hasLocationPermissions(context)) {
            return false;
        }

        if (!CompatUtils.isBleAvailable(context)) {
            return false;
        }

        return true;
    }

    /**
     * Reapply configurations.
     */
    @Override
    public void refresh() {
        // Stopping first clears the timer and the started flag, so if the new configuration makes
        // features unavailable, detection stays off instead of keeping the old timer.
        stop();
        start();
    }

    /**
     * Start beaconarea detection.
     */
    void start() {
        // When unavailable, started keeps its earlier value and no timer is created.
        if (!isAvailable()) {
            return;
        }

        started = true;

        if (timer != null) {
            timer.cancel();
        }

        // A forced foreground overrides the lifecycle's background state, as in updateBackgroundMode.
        scheduleTimer(Factory.getLifecycleManager().inBackground() && !foregroundForced);
    }

    /**
     * Stop beaconarea detection.
     */
    void stop() {
        started = false;
        cancelTimer();
    }

    /**
     * Cancels any existing timer before making a new one, so repeated calls from
     * updateBackgroundMode never leave two timers calling updateAreas.
     */
    private void scheduleTimer(boolean bg) {
        if (timer != null) {
            timer.cancel();
        }

        timer = TimerUtils.start(bg ? BACKGROUND_SCAN_INTERVAL : FOREGROUND_SCAN_INTERVAL, handler,  new Runnable() {
            @Override
            public void run() {
                updateAreas();
            }
        });
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Check if manager is started.
     */
    @Override
    public boolean isStarted() {
        return started;
    }

    /**
     * Update areas according to currently ranged beacons.
     */
    void updateAreas() {
        // A disabled adapter skips the whole tick: nothing is saved and no area change is reported
        // until Bluetooth is on again.
        if (!CompatUtils.isEnabled(bluetoothAdapter)) {
            return;
        }

        List<String> rangedBeacons = Factory.getBeaconsManager(context).getRangedBeacons();
        final Configurations configurations = Factory.getStorageManager(context).getConfigurations();
        Mode beaconareasMode = configurations.getBeaconareasMode();
        boolean beaconareasPositionEnabled = configurations.isBeaconareasPositionEnabled();
        // The configured timeout is multiplied by 1000 for the millisecond window
        // queryAverageBeaconarea subtracts from the current time; a setting of 30 gives 30000.
        int averageBeaconareasTimeout = configurations.getBeaconareasTimeout() * 1000;

        List<Beacon> beacons = new ArrayList<>();
        final Map<String, Double> distances = new HashMap<>();

        for (String beaconId : rangedBeacons) {
            Beacon beacon = Factory.getStorageManager(context).getBeacon(beaconId);
            double distance = Factory.getBeaconsManager(context).getDistance(beaconId);
            // Beacons without a stored record, with a negative distance or without a two-value
            // position are dropped, so every beacon that remains has an entry in distances and the
            // comparator below cannot hit a missing key.
            if (distance >= 0 && beacon != null && beacon.getPosition().length == 2) {
                beacons.add(beacon);
                distances.put(beaconId, distance);
            }
        }

        // Sorting nearest first matters to both helpers: findNearestArea counts the first beacons
        // it meets per area, and calculateWeightedPosition uses the first three of the list.
        Collections.sort(beacons, new Comparator<Beacon>() {
            @Override
            public int compare(Beacon o1, Beacon o2) {
                return distances.get(o1.getId()).compareTo(distances.get(o2.getId()));
            }
        });

        String currentBeaconarea = findNearestArea(beacons, distances);
        if (currentBeaconarea != null) {
            // Minus one for both coordinates stands for no position, used when positioning is off
            // or fewer than three beacons of the area are in range.
            double[] position = new double[] {-1, -1};
            if (beaconareasPositionEnabled) {
                position = calculateAreaPosition(beacons, distances, currentBeaconarea);
            }
            // The current area is inserted on every tick where one is found, whatever the mode,
            // because queryAverageBeaconarea votes over these rows.
            saveCurrentBeaconarea(currentBeaconarea, position);
        }

        // Current mode returns here, so the smoothed area is neither computed nor saved; in any
        // other mode the average path runs.
        if (beaconareasMode == Mode.MODE_CURRENT) {
            String previousBeaconarea = Factory.getSharedPreferences(context).getString("com.zenvebex.proximity-1.7.0.preferences.beaconareas.current", null);

            // A change is reported only when CompatUtils.compare says the stored and new ids
            // differ; the new id, possibly null, is then stored so the next tick compares against
            // it.
            if (!CompatUtils.compare(previousBeaconarea, currentBeaconarea)) {
                Logger.i(String.format(Locale.US, "Moved from area %s to area %s with mode : current", previousBeaconarea, currentBeaconarea));
                notifyAreaChange(previousBeaconarea, currentBeaconarea);
                Factory.getSharedPreferences(context).edit().putString("com.zenvebex.proximity-1.7.0.preferences.beaconareas.current", currentBeaconarea).apply();
            }

            return;
        }

        // The vote reads the table after this tick's insert, so the newest record is counted.
        String averageBeaconarea = queryAverageBeaconarea(averageBeaconareasTimeout);
        if (averageBeaconarea != null) {
            double[] position = new double[] {-1, -1};
            if (beaconareasPositionEnabled) {
                position = calculateAreaPosition(beacons, distances, averageBeaconarea);
            }
            saveAverageBeaconarea(averageBeaconarea, position);
        }

        // Any mode other than current or average still computes and saves the smoothed area above
        // but reports nothing.
        if (beaconareasMode == Mode.MODE_AVERAGE) {
            String previousBeaconarea = Factory.getSharedPreferences(context).getString("com.zenvebex.proximity-1.7.0.preferences.beaconareas.average", null);
            if (!CompatUtils.compare(previousBeaconarea, averageBeaconarea)) {
                Logger.i(String.format(Locale.US, "Moved from area %s to area %s with mode : average", previousBeaconarea, averageBeaconarea));
                notifyAreaChange(previousBeaconarea, averageBeaconarea);
                Factory.getSharedPreferences(context).edit().putString("com.zenvebex.proximity-1.7.0.preferences.beaconareas.average", averageBeaconarea).apply();
            }
        }
    }

    /**
     * Reports the leave before the enter, looking up each area's place separately; a null id on
     * either side, as when first entering or leaving all areas, skips that half.
     */
    private void notifyAreaChange(String previousBeaconarea, String currentBeaconarea) {
        if (previousBeaconarea != null) {
            String place = Factory.getStorageManager(context).getBeaconareaPlace(previousBeaconarea);
            Factory.getTracesManager(context).traceInAreaEvent(place, previousBeaconarea, false);
            Factory.getAdvManager(context).queue("inarea", false, place, previousBeaconarea);
        }

        if (currentBeaconarea != null) {
            String place = Factory.getStorageManager(context).getBeaconareaPlace(currentBeaconarea);
            Factory.getTracesManager(context).traceInAreaEvent(place, currentBeaconarea, true);
            Factory.getAdvManager(context).queue("inarea", true, place, currentBeaconarea);
        }
    }

    /**
     * Errors, including from insertOrThrow, are logged and swallowed, so a failed write only loses
     * this record and the tick carries on.
     */
    private void saveAverageBeaconarea(String id, double[] position) {
        try {
            SQLiteDatabase database = this.databaseHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(AverageBeaconareasTable.COLUMN_BEACONAREA_ID, id);
            values.put(AverageBeaconareasTable.COLUMN_TS, System.currentTimeMillis());
            values.put(AverageBeaconareasTable.COLUMN_X, position[0]);
            values.put(AverageBeaconareasTable.COLUMN_Y, position[1]);
            database.insertOrThrow(AverageBeaconareasTable.TABLE_NAME, null, values);
        } catch (Throwable t) {
            Logger.e("An error occured while saving the average beaconarea", t);
        }
    }

    /**
     * Same as saveAverageBeaconarea but for the table the average vote reads; the timestamp stored
     * is the insert time.
     */
    private void saveCurrentBeaconarea(String id, double[] position) {
        try {
            SQLiteDatabase database = this.databaseHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(CurrentBeaconareasTable.COLUMN_BEACONAREA_ID, id);
            values.put(CurrentBeaconareasTable.COLUMN_TS, System.currentTimeMillis());
            values.put(CurrentBeaconareasTable.COLUMN_X, position[0]);
            values.put(CurrentBeaconareasTable.COLUMN_Y, position[1]);
            database.insertOrThrow(CurrentBeaconareasTable.TABLE_NAME, null, values);
        } catch (Throwable t) {
            Logger.e("An error occured while saving the current beaconarea", t);
        }
    }

    /**
     * Returns the area with the lowest average distance of its beacons, or null if none.
     */
    String findNearestArea(List<Beacon> beacons, Map<String, Double> distances) {
        // Per area, counts holds how many beacon distances were added and areaDistances their sum.
        Map<String, Integer> counts = new HashMap<>();
        Map<String, Double> areaDistances = new HashMap<>();

        for (Beacon beacon : beacons) {
            Set<String> areas = beacon.getBeaconareas();
            for (String area : areas) {
                int count = counts.containsKey(area) ? counts.get(area) : 0;
                double distance = areaDistances.containsKey(area) ? areaDistances.get(area) : 0;
                distance += distances.get(beacon.getId());
                // Only a beacon that brings the count to one or two is stored, so an area is
                // averaged over at most its two nearest beacons; with distances 1, 3 and 5 the sum
                // is 4 over 2, giving 2, and the third is ignored.
                if (++count < 3) {
                    areaDistances.put(area, distance);
                    counts.put(area, count);
                }
            }
        }

        Map<String, Double> averageAreaDistances = new HashMap<>();
        for (Map.Entry<String, Double> entry : areaDistances.entrySet()) {
            String area = entry.getKey();
            double distance = entry.getValue();

            int count = counts.containsKey(area) ? counts.get(area) : 0;
            if (count > 0) {
                averageAreaDistances.put(area, distance / count);
            }
        }

        Map.Entry<String, Double> nearestArea = null;
        for (Map.Entry<String, Double> entry : averageAreaDistances.entrySet()) {
            // Strict less-than keeps the first of equal averages, and HashMap iteration order is
            // unspecified, so a tie can go to either area; an empty beacon list yields no entry
            // and a null result.
            if (nearestArea == null || entry.getValue() < nearestArea.getValue()) {
                nearestArea = entry;
            }
        }

        if (nearestArea != null) {
            return nearestArea.getKey();
        }

        return null;
    }

    /**
     * Returns the most frequent area among the latest current-area records within the timeout.
     */
    private String queryAverageBeaconarea(int averageBeaconareasTimeout) {
        String id = null;

        try {
            SQLiteDatabase database = this.databaseHelper.getWritableDatabase();

            // Rows newer than this cutoff are the window; none in it means the first cursor is
            // empty and null is returned.
            long since = System.currentTimeMillis() - averageBeaconareasTimeout;
            Cursor lastIdsCursor = database.rawQuery(CurrentBeaconareasTable.latestIdsQuery, new String[] { String.valueOf(since) });
            // latestIdsQuery returns up to five ids, newest first, so the last row is the oldest
            // of those five and its id marks the start of the vote.
            if (lastIdsCursor.moveToLast()) {
                int minId = lastIdsCursor.getInt(0);

                // Counts every row with an id at or above that start, grouped by area and most
                // frequent first; with areas A, A, B, A, B, A wins with three votes.
                Cursor countCursor = database.rawQuery(CurrentBeaconareasTable.groupedCountQuery, new String[] { String.valueOf(minId) });
                if (countCursor.moveToFirst()) {
                    // A tie takes whichever area SQLite returns first.
                    id = countCursor.getString(0);
                }
                countCursor.close();
            }
            lastIdsCursor.close();
        } catch (Throwable t) {
            Logger.e("An error occured while calculating the average beaconarea", t);
        }

        return id;
    }

    /**
     * Keeps the nearest-first order while filtering, and positions only with at least three
     * beacons of the area in range.
     */
    private double[] calculateAreaPosition(List<Beacon> beacons, Map<String, Double> distances, String beaconarea) {
        double[] position = new double[] {-1, -1};

        List<Beacon> filtered = new ArrayList<>();
        for (Beacon beacon : beacons) {
            if (beacon.getBeaconareas().contains(beaconarea)) {
                filtered.add(beacon);
            }
        }

        if (filtered.size() >= 3) {
            position = calculateWeightedPosition(filtered, distances);
        }

        return position;
    }

    /**
     * Position averaged over the first three beacons, weighted by inverse distance.
     */
    private double[] calculateWeightedPosition(List<Beacon> beacons, Map<String, Double> distances) {
        // s is the sum of inverse distances of the first three beacons, which scales the weights
        // below so they add up to one.
        double s = 0;

        for (int i = 0; i < beacons.size(); i++) {
            if (i < 3) {
                s = s + (1 / distances.get(beacons.get(i).getId()));
            }
        }

        float x = 0;
        float y = 0;

        for (int i = 0; i < beacons.size(); i++) {
            if (i >= 3) {
                break;
            }

            Beacon b = beacons.get(i);

            // Each weight is 1 divided by the beacon's distance times s; for distances 1, 2 and 4,
            // s is 1.75 and the weights are about 0.571, 0.286 and 0.143, so the result leans
            // toward the nearest beacon.
            double weight = (distances.get(b.getId()) * s);
            if (weight != 0) {
                weight = 1 / weight;
            }

            double[] position = b.getPosition();
            // Beacons reaching here passed the two-value position check in updateAreas, so this
            // skip applies only to other callers' lists.
            if (position.length != 2) {
                continue;
            }

            x += position[0] * weight;
            y += position[1] * weight;
        }

        return new double[]{x, y};
    }

    /**
     * Delete old records from database.
     */
    @Override
    public void cleanup() {
        // Runs off the calling thread; a failure is only logged and the rows stay until the next
        // cleanup.
        BackgroundTask.start(new BackgroundTask.BackgroundTaskCallback() {
            @Override
            public void doInBackground() {
                try {
                    // The cutoff is one hour, 3600000 ms, before now, and the same cutoff is
                    // applied to both tables.
                    final long date = System.currentTimeMillis() - 3600000;

                    final SQLiteDatabase database = databaseHelper.getWritableDatabase();

                    // Both deletes share one transaction, so they are committed together.
                    database.beginTransaction();

                    database.delete(CurrentBeaconareasTable.TABLE_NAME, CurrentBeaconareasTable.COLUMN_TS + " < ?", new String[] { String.valueOf(date) });
                    database.delete(AverageBeaconareasTable.TABLE_NAME, AverageBeaconareasTable.COLUMN_TS + " < ?", new String[] { String.valueOf(date) });

                    database.setTransactionSuccessful();

                    database.endTransaction();
                } catch (Throwable t) {
                    Logger.e("Exception in BeaconareaManager.cleanup()", t);
                }
            }
        });
    }

    @Override
    public void updateBackgroundMode() {
        // Same rule as start: a forced foreground always wins over the lifecycle's background
        // state.
        boolean bg = Factory.getLifecycleManager().inBackground() && !foregroundForced;

        Logger.v("BeaconareaManager.updateBackgroundMode(background=" + bg + ")");

        // While stopped only the log line is written; the next start applies the mode itself.
        if (this.started) {
            scheduleTimer(bg);
        }
    }

    /**
     * Stores the flag and then applies it at once through updateBackgroundMode.
     */
    @Override
    public void forceForeground(boolean isForeground) {
        this.foregroundForced = isForeground;
        updateBackgroundMode();
    }

    /**
     * Owns the beaconareas.sqlite file at schema version 1 and creates both tables with an index
     * on their timestamp column, which the window query and cleanup filter on.
     */
    private final static class BeaconareasDatabaseHelper extends SQLiteOpenHelper {

        private BeaconareasDatabaseHelper(Context context) {
            super(context, "beaconareas.sqlite", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL(CurrentBeaconareasTable.createTableSql);
            database.execSQL(CurrentBeaconareasTable.createIndexSql);

            database.execSQL(AverageBeaconareasTable.createTableSql);
            database.execSQL(AverageBeaconareasTable.createIndexSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // An upgrade drops both tables and recreates them empty, so stored area history is
            // discarded.
            database.execSQL("DROP TABLE IF EXISTS " + CurrentBeaconareasTable.TABLE_NAME);
            database.execSQL("DROP TABLE IF EXISTS " + AverageBeaconareasTable.TABLE_NAME);
            onCreate(database);
        }
    }

    /**
     * Holds names and SQL for the table of per-tick nearest areas; _ID comes from BaseColumns and
     * serves as the insertion order the vote relies on.
     */
    private final static class CurrentBeaconareasTable implements BaseColumns {

        private static final String TABLE_NAME = "current_beaconareas";
        private static final String COLUMN_BEACONAREA_ID = "beaconarea_id";
        private static final String COLUMN_TS = "ts";
        private static final String COLUMN_X = "x";
        private static final String COLUMN_Y = "y";

        private static final String createTableSql = String.format(Locale.US,
                "CREATE TABLE IF NOT EXISTS %s ( %s INTEGER PRIMARY KEY, %s TEXT NOT NULL, %s INTEGER NOT NULL, %s REAL, %s REAL)",
                TABLE_NAME, _ID, COLUMN_BEACONAREA_ID, COLUMN_TS, COLUMN_X, COLUMN_Y);

        private static final String createIndexSql = String.format(Locale.US,
                "CREATE INDEX IF NOT EXISTS %s_%s_idx ON %s(%s)",
                TABLE_NAME, COLUMN_TS,
                TABLE_NAME, COLUMN_TS);

        /**
         * Limiting to five newest rows makes the smoothed area a vote over at most the last five
         * ticks inside the timeout window.
         */
        private static final String latestIdsQuery = String.format(Locale.US,
                "SELECT %s FROM %s WHERE %s > ? ORDER BY %s DESC LIMIT 5",
                _ID, TABLE_NAME,
                COLUMN_TS, COLUMN_TS);

        /**
         * Filters on _ID rather than the timestamp, so the vote covers everything from the oldest
         * of those five rows onward.
         */
        private static final String groupedCountQuery = String.format(Locale.US,
                "SELECT %s, COUNT(*) as count FROM %s WHERE %s >= ? GROUP BY %s ORDER BY count DESC",
                COLUMN_BEACONAREA_ID, TABLE_NAME,
                _ID, COLUMN_BEACONAREA_ID);

        private static final String latestIdQuery = String.format(Locale.US,
                "SELECT %s FROM %s WHERE %s > ? ORDER BY %s DESC LIMIT 1",
                COLUMN_BEACONAREA_ID, TABLE_NAME,
                COLUMN_TS, COLUMN_TS);

        private static final String countQuery = String.format(Locale.US,
                "SELECT COUNT(*) FROM %s",
                TABLE_NAME);

    }

    /**
     * Holds names and SQL for the table of smoothed areas saved in non-current modes; cleanup
     * prunes it on the same one-hour cutoff.
     */
    private final static class AverageBeaconareasTable implements BaseColumns {

        private static final String TABLE_NAME = "average_beaconareas";
        private static final String COLUMN_BEACONAREA_ID = "beaconarea_id";
        private static final String COLUMN_TS = "ts";
        private static final String COLUMN_X = "x";
        private static final String COLUMN_Y = "y";

        private static final String createTableSql = String.format(Locale.US,
                "CREATE TABLE IF NOT EXISTS %s ( %s INTEGER PRIMARY KEY, %s TEXT NOT NULL, %s INTEGER NOT NULL, %s REAL, %s REAL)",
                TABLE_NAME, _ID, COLUMN_BEACONAREA_ID, COLUMN_TS, COLUMN_X, COLUMN_Y);

        private static final String createIndexSql = String.format(Locale.US,
                "CREATE INDEX IF NOT EXISTS %s_%s_idx ON %s(%s)",
                TABLE_NAME, COLUMN_TS,
                TABLE_NAME, COLUMN_TS);

        private static final String latestIdQuery = String.format(Locale.US,
                "SELECT %s FROM %s WHERE %s > ? ORDER BY %s DESC LIMIT 1",
                COLUMN_BEACONAREA_ID, TABLE_NAME,
                COLUMN_TS, COLUMN_TS);

        private static final String countQuery = String.format(Locale.US,
                "SELECT COUNT(*) FROM %s",
                TABLE_NAME);

    }

}
