/*
 * Scans for Bluetooth LE beacons with the AltBeacon library in the UUID regions loaded from
 * storage. It records distance and proximity samples for known beacons in a local SQLite table,
 * and on a timer turns recent samples into a per-beacon proximity. startScanning binds the
 * BeaconManager, and onBeaconServiceConnect then sets scan periods, attaches the range notifier
 * and starts the regions. Range callbacks feed storeBeaconSamples, while the refresh timer runs
 * updateProximities, which rebuilds rangedBeaconIds, stores changed proximities and reports the
 * places entered. storeBeaconSamples and calculateProximity share a per-beacon timestamp
 * preference, and every method uses the same table.
 */
package com.zenvebex.proximity.manager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import com.zenvebex.proximity.model.Proximity;
import com.zenvebex.proximity.util.BackgroundTask;
import com.zenvebex.proximity.util.CompatUtils;
import com.zenvebex.proximity.util.Logger;
import com.zenvebex.proximity.util.TimerUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

/**
 * Implements BeaconConsumer so the library can bind to it, with service binding passed on to the
 * held context.
 */
final class ProximityBeaconScanner implements BeaconConsumer, BeaconsManager {

	private final Context context;
	private final Handler handler;
	private final BluetoothAdapter bluetoothAdapter;
	private final BeaconDatabaseHelper databaseHelper;
	/**
	 * Ids whose last computed proximity was not GONE. updateProximities rebuilds it while holding
	 * the list's own lock, and getRangedBeacons reads a copy under the same lock.
	 */
	private final List<String> rangedBeaconIds;

    /**
     * One notifier instance is kept so onBeaconServiceConnect can remove it before adding it, and
     * a reconnect never registers it twice.
     */
    private final RangeNotifier rangeNotifier = new RangeNotifier() {
        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
            storeBeaconSamples(beacons);
        }
    };

	/**
	 * Null while not scanning; startScanning creates and binds it, and stopScanning unbinds it and
	 * clears it.
	 */
	private BeaconManager beaconManager;
	private Timer refreshTimer;
	/**
	 * Set only after startScanning passes every check. The Bluetooth receiver and
	 * updateBackgroundMode act only while it is true.
	 */
	private boolean started;
    /**
     * When true, background state is treated as foreground for the timer rate, the sample window
     * and the library's background mode.
     */
    private boolean forcedForeground;

	ProximityBeaconScanner(Context ctx) {
		this.context = ctx;
		// The no-argument Handler binds to the calling thread's Looper, so the constructor must
		// run on a thread that has one.
		this.handler = new Handler();
		this.databaseHelper = new BeaconDatabaseHelper(context);
		this.rangedBeaconIds = Collections.synchronizedList(new ArrayList<String>());
		this.bluetoothAdapter = CompatUtils.getBluetoothAdapter(context);
		// On each adapter state broadcast, if scanning was started and the adapter is enabled,
		// every stored region is registered again.
		this.context.registerReceiver(
				new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						if (started && CompatUtils.isEnabled(bluetoothAdapter)) {
							refreshRanging();
						}
					}
				},
				new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
		);
	}

	@Override
	public void refresh() {
		// Stopping first unbinds the manager and cancels the timer, so starting again uses the
		// current regions and settings. If a check now fails, scanning stays stopped.
		stopScanning();
		startScanning();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	void startScanning() {
		if (!isScanAllowed()) {
			return;
		}

		final List<String> regions = Factory.getStorageManager(context).getRegions();
		// With no regions, started stays false, so the Bluetooth receiver will not re-run ranging.
		if (regions.size() == 0) {
			return;
		}

		if (beaconManager == null) {
			beaconManager = BeaconManager.getInstanceForApplication(context);
            // Clearing the parsers leaves the one layout below as the only format matched. bind
            // connects asynchronously and ends in onBeaconServiceConnect, which starts the
            // regions.
            beaconManager.getBeaconParsers().clear();
			// iBeacon advertisement layout
			beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
            beaconManager.bind(this);
		}

		scheduleRefresh(Factory.getLifecycleManager().inBackground() && !forcedForeground);

		started = true;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	void stopScanning() {
		// Cleared first, so the receiver and updateBackgroundMode stop acting on this scanner.
		started = false;

		// Regions must be stopped while the manager is still held. After it is nulled,
		// stopMonitoringRegions does nothing.
		stopMonitoringRegions();
		cancelRefreshTimer();

		if (beaconManager != null) {
			beaconManager.unbind(this);
			beaconManager = null;
		}
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	/**
	 * Every condition must hold: scanning and Bluetooth enabled in configuration, location
	 * permission, API level and BLE support. Whether the adapter is on is checked later, in
	 * updateProximities.
	 */
	boolean isScanAllowed() {
		if (!Factory.getStorageManager(context).getConfigurations().isEnabled()) {
			return false;
		}
		if (!Factory.getStorageManager(context).getConfigurations().isBluetoothEnabled()) {
			return false;
		}
		if (!CompatUtils.hasLocationPermissions(context)) {
			return false;
		}
		// Matches the @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2) on the scan methods.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return false;
		}
		if (!CompatUtils.isBleAvailable(context)) {
			return false;
		}
		return true;
	}

    @Override
    public void refreshRanging() {
        stopMonitoringRegions();
        startMonitoringRegions();
    }

    void startMonitoringRegions() {
        // Does nothing until startScanning has created the manager. onBeaconServiceConnect calls
        // it again once the service is up.
        if (beaconManager != null) {
            final List<String> regions = Factory.getStorageManager(context).getRegions();
            // A malformed UUID throws inside the try, so only that region is not started.
            for (final String region : regions) {
                try {
                    if (!TextUtils.isEmpty(region)) {
                        // Only the first identifier is fixed to the UUID. The null second and
                        // third identifiers leave every major and minor value matched.
                        final Region monitoredRegion = new Region("com.zenvebex.proximity.region." + region, Identifier.fromUuid(UUID.fromString(region)), null, null);
                        // Both checks keep a region that is already registered from being started
                        // a second time.
                        if (!beaconManager.getMonitoredRegions().contains(monitoredRegion)) {
                            beaconManager.startMonitoringBeaconsInRegion(monitoredRegion);
                        }
                        if (!beaconManager.getRangedRegions().contains(monitoredRegion)) {
                            beaconManager.startRangingBeaconsInRegion(monitoredRegion);
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    void stopMonitoringRegions() {
        if (beaconManager != null) {
            try {
                // The monitored set is copied first because stopping a region changes the
                // collection while the loop runs. Ranging is stopped for the same regions, as
                // startMonitoringRegions starts both together.
                final List<Region> regions = new ArrayList<>(beaconManager.getMonitoredRegions());
                for (final Region region : regions) {
                    beaconManager.stopMonitoringBeaconsInRegion(region);
                    beaconManager.stopRangingBeaconsInRegion(region);
                }
            } catch (Throwable ignored) {
            }
        }
    }

	private void scheduleRefresh(boolean background) {
		// Any earlier timer is cancelled, so only one refresh timer runs at a time.
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		// BACKGROUND_SCAN_INTERVAL (310000) equals the 10 s background scan plus the 300 s pause set
		// in onBeaconServiceConnect, and FOREGROUND_SCAN_INTERVAL (6000) equals the 5 s foreground
		// scan plus the 1 s pause.
		long rate;
		if (background) {
			rate = BACKGROUND_SCAN_INTERVAL;
		} else {
			rate = FOREGROUND_SCAN_INTERVAL;
		}
		refreshTimer = TimerUtils.start(rate, handler, new Runnable() {
			@Override
			public void run() {
				updateProximities();
			}
		});
	}

	private void cancelRefreshTimer() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	/**
	 * Runs on a BackgroundTask. All inserts for one range callback share one transaction, and the
	 * preference edits are applied only after it commits. A failure is logged and the batch's
	 * preference timestamps are not applied.
	 */
	void storeBeaconSamples(final Collection<Beacon> beacons) {
		BackgroundTask.start(new BackgroundTask.BackgroundTaskCallback() {
			@Override
			public void doInBackground() {
				try {
					final SharedPreferences.Editor editor = Factory.getSharedPreferences(context).edit();

					final SQLiteDatabase db = databaseHelper.getWritableDatabase();
					db.beginTransaction();

					for (final Beacon beacon : beacons) {
						final Proximity proximity = Proximity.fromDistance(beacon.getDistance());
                        // Key from the three identifiers, e.g. ids U, 1 and 2 give "U_1_2".
                        // Beacons with no stored id for that key are skipped.
                        String beaconKey = String.format(Locale.US, "%s_%s_%s", beacon.getId1(), beacon.getId2(), beacon.getId3());
                        String beaconId = Factory.getStorageManager(context).getBeaconId(beaconKey);
                        if (beaconId != null) {
                            // calculateProximity reads this timestamp to skip beacons with no
                            // sample inside its window.
                            editor.putLong("com.zenvebex.proximity-1.7.0.preferences.beacons.timestamp." + beaconId, System.currentTimeMillis());
                            final ContentValues vals = new ContentValues();
                            vals.put(BeaconTable.COLUMN_NAME_BEACON_ID, beaconId);
                            vals.put(BeaconTable.COLUMN_NAME_DISTANCE, beacon.getDistance());
                            vals.put(BeaconTable.COLUMN_NAME_PROXIMITY, proximity.value);
                            vals.put(BeaconTable.COLUMN_NAME_TIMESTAMP, System.currentTimeMillis());
                            db.insert(BeaconTable.TABLE_NAME, null, vals);
                        }
					}

					db.setTransactionSuccessful();
					db.endTransaction();

					editor.apply();
				} catch (final Throwable t) {
					Logger.e("Exception in BeaconManager.onScan()", t);
				}
			}
		});
	}

	@Override
	public void cleanup() {
		BackgroundTask.start(new BackgroundTask.BackgroundTaskCallback() {
			@Override
			public void doInBackground() {
				try {
					// Deletes rows older than one hour. E.g. now = 5,000,000 gives threshold
					// 1,400,000. The largest window in updateProximities is 640000 ms, so rows it
					// reads are never deleted.
					final long threshold = System.currentTimeMillis() - 3600000L;
					final SQLiteDatabase db = databaseHelper.getWritableDatabase();
					db.beginTransaction();
					db.delete(BeaconTable.TABLE_NAME, BeaconTable.COLUMN_NAME_TIMESTAMP + " < ?", new
							String[]{String.valueOf(threshold)});
					db.setTransactionSuccessful();
					db.endTransaction();
				} catch (final Throwable t) {
					Logger.e("Exception in BeaconManager.cleanup()", t);
				}
			}
		});
	}

	void updateProximities() {
		// With the adapter off, it returns before touching rangedBeaconIds or preferences, so both
		// keep their last values.
		if (!CompatUtils.isEnabled(bluetoothAdapter)) {
			return;
		}

		final boolean background = Factory.getLifecycleManager().inBackground() && !forcedForeground;
		final long now = System.currentTimeMillis();
        final Map<String, String> places = new HashMap<>();
        final Map<String, com.zenvebex.proximity.model.proximity.Beacon> beacons = new HashMap<>(Factory.getStorageManager(context).getBeacons());
		// The window is 30 s in the foreground and 640 s in the background, about two 310000 ms
		// background cycles. E.g. now = 1,000,000 in the foreground gives threshold 970,000.
		final long threshold = now - (background ? 640000 : 30000);
		Proximity newProximity;
		Proximity previousProximity;

		final SharedPreferences.Editor editor = Factory.getSharedPreferences(context).edit();
		// The list is cleared and refilled under its lock, so getRangedBeacons never copies a
		// half-built list.
		synchronized (rangedBeaconIds) {
			rangedBeaconIds.clear();
			for (final String id : beacons.keySet()) {
                com.zenvebex.proximity.model.proximity.Beacon beacon = beacons.get(id);
				// The stored value is read before the new one is computed. Only a change is
				// written and logged.
				previousProximity = getAverageProximity(id);
				newProximity = calculateProximity(id, threshold);
				if (newProximity != Proximity.GONE) {
					rangedBeaconIds.add(id);
                    // Keyed by place, so when several beacons share a place, only the one iterated
                    // last is reported for it.
                    places.put(beacon.getPlace(), id);
				}
				if (previousProximity != newProximity) {
					editor.putInt("com.zenvebex.proximity-1.7.0.preferences.beacons.average-proximity." + id, newProximity.value);
					Logger.d("Beacon " + id + " changed proximity from " + previousProximity.name + " to " + newProximity.name);
				}
			}
		}
		editor.apply();

        // Runs after the preferences are applied and outside the lock. Every place with an
        // in-range beacon is reported on every tick, not only when it changes.
        for (final Map.Entry<String, String> entry : places.entrySet()) {
            Factory.getPlacesManager(context).didEnterPlace(entry.getKey(), "beacon", entry.getValue());
        }
	}

	// Most frequent proximity among the last five samples newer than the threshold
	private Proximity calculateProximity(String id, long threshold) {
		Proximity avgProximity = Proximity.GONE;
		try {
			final SQLiteDatabase db = databaseHelper.getWritableDatabase();
			final long lastSetAt = Factory.getSharedPreferences(context).getLong("com.zenvebex.proximity-1.7.0.preferences.beacons.timestamp." + id, 0);
			// The timestamp defaults to 0, so a beacon never sampled skips the queries and stays
			// GONE.
			if (lastSetAt > threshold) {
				// Takes up to five of the newest row ids inside the window. moveToLast lands on
				// the smallest of them.
				final Cursor rowCursor = db.rawQuery("SELECT _id FROM beacons_proximities WHERE beacon_id = ? AND ts >= ? ORDER BY _id DESC LIMIT 5", new String[]{id, String.valueOf(threshold)});
				if (rowCursor.moveToLast()) {
					final int minRowId = rowCursor.getInt(0);
					// Counts proximity values over rows from that id on and takes the most common
					// one. E.g. samples A, A, B, C, A give A with 3. Among equal counts the query
					// sets no order.
					final Cursor avgProximityCursor = db.rawQuery("SELECT proximity, COUNT(*) as count FROM beacons_proximities WHERE beacon_id = ? AND _id >= ? GROUP BY proximity ORDER BY count DESC", new String[]{id, String.valueOf(minRowId)});
					if (avgProximityCursor.moveToFirst()) {
						avgProximity = Proximity.fromInt(avgProximityCursor.getInt(0));
					}
					avgProximityCursor.close();
				}
				rowCursor.close();
			}
		} catch (Throwable t) {
			Logger.e("An error occured while calculating proximity for beacon " + id, t);
		}
		// Any error leaves the result GONE.
		return avgProximity;
	}

	Proximity getAverageProximity(String beaconId) {
		// Reads the value updateProximities stored, with 0 passed to Proximity.fromInt when
		// nothing has been written yet.
		return Proximity.fromInt(Factory.getSharedPreferences(context).getInt("com.zenvebex.proximity-1.7.0.preferences.beacons.average-proximity." + beaconId, 0));
	}

	@Override
	public Context getApplicationContext() {
		return this.context;
	}

	@Override
	public double getDistance(String beaconId) {
		// Stays -1 when the beacon has no row or the query fails.
		double distance = -1D;
		try {
			final SQLiteDatabase db = databaseHelper.getWritableDatabase();
			final Cursor cursor = db.rawQuery(BeaconTable.SELECT_LATEST_DISTANCE_SQL, new String[]{beaconId});
			if (cursor.moveToFirst()) {
				distance = cursor.getDouble(0);
			}
			cursor.close();
		} catch (Throwable t) {
			Logger.e("An errore occured while fetch the beacon current distance", t);
		}
		return distance;
	}

	@Override
	public List<String> getRangedBeacons() {
		synchronized (rangedBeaconIds) {
			// A copy, so callers can iterate without holding the lock.
			return new ArrayList<>(rangedBeaconIds);
		}
	}

    @Override
    public void onBeaconServiceConnect() {
        Logger.v("BeaconsManager.onBeaconServiceConnect()");

        // The guard covers stopScanning having cleared the manager before the connection finished.
        if (beaconManager != null) {
            beaconManager.setForegroundScanPeriod(5000L);
            beaconManager.setForegroundBetweenScanPeriod(1000L);

            beaconManager.setBackgroundScanPeriod(10000L);
            beaconManager.setBackgroundBetweenScanPeriod(300000L);

            // Removing before adding keeps reconnects from running storeBeaconSamples twice per
            // scan.
            beaconManager.removeRangeNotifier(rangeNotifier);
            beaconManager.addRangeNotifier(rangeNotifier);

            startMonitoringRegions();
        }
    }

	@Override
	public boolean bindService(Intent intent, ServiceConnection serviceConnection, int mode) {
		try {
			return context.bindService(intent, serviceConnection, mode);
		} catch (Throwable t) {
			Logger.e("An error occured while binding BeaconManager", t);
			return false;
		}
	}

	@Override
	public void unbindService(ServiceConnection serviceConnection) {
		try {
			context.unbindService(serviceConnection);
		} catch (Throwable t) {
			Logger.e("An error occured while unbinding BeaconManager", t);
		}
	}

    @Override
    public void updateBackgroundMode() {
        final boolean background = Factory.getLifecycleManager().inBackground() && !forcedForeground;
        Logger.v("BeaconsManager.updateBackgroundMode(background=" + String.valueOf(background) + ")");
        // The timer is rescheduled only while started, but the library mode is set whenever a
        // manager exists.
        if (started) {
            scheduleRefresh(background);
        }
        if (beaconManager != null) {
            beaconManager.setBackgroundMode(background);
        }
    }

    @Override
    public void forceForeground(boolean isForeground) {
        // Stored before updateBackgroundMode reads it, so the new rate and mode take effect at
        // once.
        forcedForeground = isForeground;
        updateBackgroundMode();
    }

	/**
	 * Schema version 1. onUpgrade drops the table and creates it again, which discards every
	 * stored sample.
	 */
	private static final class BeaconDatabaseHelper extends SQLiteOpenHelper {

		private BeaconDatabaseHelper(Context context) {
			super(context, "proximity-beacons.sqlite", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(BeaconTable.CREATE_TABLE_SQL);
			db.execSQL(BeaconTable.CREATE_BEACON_ID_INDEX_SQL);
			db.execSQL(BeaconTable.CREATE_TS_INDEX_SQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + BeaconTable.TABLE_NAME);
			onCreate(db);
		}

	}

	/**
	 * The auto-assigned _id gives the insertion order calculateProximity relies on, and the two
	 * indexes serve its beacon_id and ts filters. Its raw queries spell the table and column names
	 * out, so renaming these constants means changing those queries too.
	 */
	private static final class BeaconTable implements BaseColumns {

		private static final String TABLE_NAME = "beacons_proximities";
		private static final String COLUMN_NAME_TIMESTAMP = "ts";
		private static final String COLUMN_NAME_BEACON_ID = "beacon_id";
		private static final String COLUMN_NAME_PROXIMITY = "proximity";
		private static final String COLUMN_NAME_DISTANCE = "distance";

		/**
		 * ts holds milliseconds, beacon_id the stored id, proximity a Proximity.value and distance
		 * the library's distance estimate.
		 */
		private static final String CREATE_TABLE_SQL = String.format(Locale.US,
				"CREATE TABLE IF NOT EXISTS %s ( %s INTEGER PRIMARY KEY, %s INTEGER NOT NULL, %s TEXT NOT NULL, %s INTEGER NOT NULL, %s REAL NOT NULL)",
				TABLE_NAME,
				_ID,
				COLUMN_NAME_TIMESTAMP,
				COLUMN_NAME_BEACON_ID,
				COLUMN_NAME_PROXIMITY,
				COLUMN_NAME_DISTANCE);

		private static final String CREATE_BEACON_ID_INDEX_SQL = String.format(Locale.US,
				"CREATE INDEX IF NOT EXISTS %s_%s_idx ON %s(%s)",
				TABLE_NAME,
				COLUMN_NAME_BEACON_ID,
				TABLE_NAME,
				COLUMN_NAME_BEACON_ID);

		private static final String CREATE_TS_INDEX_SQL = String.format(Locale.US,
				"CREATE INDEX IF NOT EXISTS %s_%s_idx ON %s(%s)",
				TABLE_NAME,
				COLUMN_NAME_TIMESTAMP,
				TABLE_NAME,
				COLUMN_NAME_TIMESTAMP);

		/**
		 * Newest sample by timestamp, used by getDistance.
		 */
		private static final String SELECT_LATEST_DISTANCE_SQL = String.format(Locale.US,
				"SELECT %s FROM %s WHERE %s = ? ORDER BY %s DESC LIMIT 1",
				COLUMN_NAME_DISTANCE,
				TABLE_NAME,
				COLUMN_NAME_BEACON_ID,
				COLUMN_NAME_TIMESTAMP);

		private static final String COUNT_ALL_SQL = String.format(Locale.US,
				"SELECT COUNT(*) FROM %s",
				TABLE_NAME);

	}

}
