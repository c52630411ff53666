/*
 * Queues proximity enter and exit events in a local SQLite table and uploads them one at a time to
 * the server's "adv" endpoint, turning a 200 response into a user notification. refresh stops and
 * restarts a timer whose ticks call uploadQueuedRequest, and queue stores rows only after
 * startTimer has set started, which needs the SDK enabled, advertising enabled and location
 * permission granted. Each tick checks the network, reads the oldest row in a background task,
 * then sendRequest posts it unless a post is already pending. The completion callback deletes that
 * row whatever the status, while cleanup separately deletes rows older than an hour.
 */
package com.zenvebex.proximity.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.model.RemoteObject;
import com.zenvebex.proximity.model.adv.Adv;
import com.zenvebex.proximity.remote.Client;
import com.zenvebex.proximity.util.BackgroundTask;
import com.zenvebex.proximity.util.CompatUtils;
import com.zenvebex.proximity.util.DisplayUtils;
import com.zenvebex.proximity.util.Logger;
import com.zenvebex.proximity.util.NetworkUtils;
import com.zenvebex.proximity.util.NotificationTask;
import com.zenvebex.proximity.util.TimeUtils;
import com.zenvebex.proximity.util.TimerUtils;

import java.util.Locale;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default scheduler implementation for ADV requests.
 */
class AdvManagerImpl implements AdvManager {

    /**
     * Application context, so the instance cached by Factory holds no reference to an Activity.
     */
    private final Context appContext;
    /**
     * Created with no Looper argument, so it is bound to the looper of the thread that constructs
     * this manager; that thread must have one.
     */
    private final Handler handler = new Handler();

    private final AdvDatabaseHelper dbHelper;
    /**
     * Only one timer is kept: startTimer cancels any previous one before replacing it, so refresh
     * never leaves two timers feeding uploads.
     */
    private Timer refreshTimer;

    /**
     * Set only by startTimer after isAdvertisingAllowed passes and cleared by stopTimer; queue
     * drops events while it is false.
     */
    private boolean started;
    /**
     * Set when a post begins and cleared first thing in its completion callback, so sendRequest
     * has at most one ADV post outstanding.
     */
    private boolean uploadInProgress;

    AdvManagerImpl(Context context) {
        this.appContext = context.getApplicationContext();
        this.dbHelper = new AdvDatabaseHelper(appContext);
    }

    /**
     * Returns true only when all three checks pass; the first failing check returns false with
     * nothing logged.
     */
    boolean isAdvertisingAllowed() {
        // silently fail if advertising routine should not start until someone
        // changes settings
        // 1) do not run if SDK is disabled
        if (!Factory.getStorageManager(appContext).getConfigurations().isEnabled()) {
            return false;
        }
        // 2) do not run if ADV messages are not enabled
        if (!Factory.getStorageManager(appContext).getConfigurations().isAdvertisingEnabled()) {
            return false;
        }
        // 3) do not run if there's no approved location permission
        if (!CompatUtils.hasLocationPermissions(appContext)) {
            return false;
        }
        return true;
    }

    /**
     * When the prerequisites fail, started stays as it was and no timer is created; through
     * refresh, stopTimer has already cleared both.
     */
    void startTimer() {
        // if prerequisites are not matched, abort
        if (!isAdvertisingAllowed()) {
            return;
        }
        this.started = true;
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
        }
        // Passes a 1000 ms value and the handler to TimerUtils; each tick runs
        // uploadQueuedRequest, which sends at most one queued row.
        this.refreshTimer = TimerUtils.start(1000l, handler, new Runnable() {

            @Override
            public void run() {
                uploadQueuedRequest();
            }
        });
    }

    void stopTimer() {
        this.started = false;
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    /**
     * Stopping first resets started to false, so if the prerequisites no longer hold, the manager
     * ends up stopped instead of keeping its older timer.
     */
    @Override
    public void refresh() {
        stopTimer();
        startTimer();
    }

    @Override
    public void cleanup() {
        BackgroundTask.start(new BackgroundTask.BackgroundTaskCallback() {

            @Override
            public void doInBackground() {
                // Any error, including one from the database, is logged and swallowed; nothing is
                // retried.
                try {
                    // The cutoff is now minus one hour in epoch milliseconds, matching the ts
                    // column written by queue; at 10,000,000 ms, rows with ts below 6,400,000 are
                    // deleted.
                    final long maxAge = System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS;
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    db.beginTransaction();
                    db.delete(AdvDatabaseHelper.TABLE_NAME, "ts < ?",
                            new String[] {
                                    // older than an hour
                                    String.valueOf(maxAge)
                            });
                    db.setTransactionSuccessful();
                    db.endTransaction();
                } catch (Throwable t) {
                    Logger.e("Exception in AdvManager.cleanup()", t);
                }
            }
        });
    }

    @Override
    public void queue(final String type, final boolean enter, final String placeId,
            final String areaId) {
        // Events that arrive before startTimer succeeds, or after stopTimer, are dropped rather
        // than stored.
        if (!started) {
            return;
        }
        BackgroundTask.start(new BackgroundTask.BackgroundTaskCallback() {

            @Override
            public void doInBackground() {
                try {
                    // Stored in epoch milliseconds; sendRequest rounds it to seconds, and cleanup
                    // compares it against a millisecond cutoff.
                    long timestamp = System.currentTimeMillis();
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    ContentValues cv = new ContentValues();
                    cv.put(QueuedAdvRequest.TS, timestamp);
                    cv.put(QueuedAdvRequest.TYPE, type);
                    // SQLite has no boolean type, so enter is stored as 1 or 0 and read back by
                    // comparing with 1.
                    cv.put(QueuedAdvRequest.ENTER, enter ? 1 : 0);
                    cv.put(QueuedAdvRequest.PLACE_ID, placeId);
                    cv.put(QueuedAdvRequest.AREA_ID, areaId);
                    // insertOrThrow raises on failure, so a rejected insert reaches the catch and
                    // is logged instead of returning -1 unnoticed.
                    db.insertOrThrow(AdvDatabaseHelper.TABLE_NAME, null, cv);
                } catch (Throwable t) {
                    Logger.e("An error occured while queueing an ADV request", t);
                }
            }
        });
    }

    /**
     * The lock covers only the network check and the scheduling of the background task; the fetch
     * and the send run later, outside it.
     */
    final synchronized void uploadQueuedRequest() {
        // check network is available
        if (!NetworkUtils.isNetworkAvailable(appContext)) {
            // With no network the row stays queued and is tried again on a later tick.
            return;
        }

        // A one-element array lets the background step hand its result to onPostExecute, since
        // anonymous classes can only capture effectively final locals.
        final QueuedAdvRequest[] holder = new QueuedAdvRequest[1];
        BackgroundTask.start(new BackgroundTask.BackgroundTaskListener() {

            @Override
            public void doInBackground() {
                holder[0] = fetchQueuedRequest();
            }

            @Override
            public void onPostExecute() {
                // send request to server
                if (holder[0] != null) {
                    // An empty table or a failed read yields null, so nothing is sent on that
                    // tick.
                    sendRequest(holder[0]);
                }
            }
        });
    }

    private void sendRequest(final QueuedAdvRequest request) {
        // endpoint not available
        String endpoint = Factory.getStorageManager(appContext).getEndpoints().getPads();
        // Without a configured endpoint the row stays in the table and uploadInProgress is left
        // unchanged.
        if (TextUtils.isEmpty(endpoint)) {
            return;
        }
        // a request is already in progress
        if (uploadInProgress) {
            // A tick that arrives while a post is pending leaves its row queued for a later tick.
            return;
        }

        uploadInProgress = true;

        // configure client
        Client client = Client.newInstance();
        client.setEndpoint(endpoint);
        client.setApiKey(ProximitySDK.getInstance().getApiKey());
        client.setSecret(ProximitySDK.getInstance().getSecret());
        client.setAuthorization(Client.Authorization.BASIC);

        // build data payload
        JSONObject advData = new JSONObject();
        // A JSONException stops the remaining puts, but the payload is still posted with the
        // fields added before it.
        try {
            // Converts milliseconds to whole seconds with rounding: 1500 ms becomes 1.5, which
            // rounds to 2.
            advData.put("ts", Math.round(request.timestamp / 1000d));
            advData.put("type", request.type);
            advData.put("enter", request.enter);
            advData.put("placeId", request.placeId);
            advData.put("areaId", request.areaId);
            advData.put("sessionId",
                    ProximitySDK.getInstance().getSessionId());
            advData.put("udid",
                    ProximitySDK.getInstance().getInstallationId());
            advData.put("gaid",
                    ProximitySDK.getInstance().getAdvertisingIdentifier());
            advData.put("lang", Locale.getDefault().getLanguage());
            // Divided by 1000 and rounded, so a value of 3600000 is sent as 3600.
            advData.put("tz",
                    Math.round(TimeUtils.timezoneMillis() / 1000.0F));
            advData.put("os", "android");
            advData.put("osVersion", Build.VERSION.SDK_INT);
            advData.put("brand", Build.MANUFACTURER);
            advData.put("model", Build.MODEL);
            advData.put("screenSize",
                    DisplayUtils.getScreenInches(appContext));
            advData.put("screenDensity",
                    DisplayUtils.getScreenDensity(appContext));
            advData.put("screenResolution",
                    DisplayUtils.getScreenResolutionDescription(appContext));
            advData.put("sdkBuild", 419);
            advData.put("sdkVersion", "1.7.0");
            advData.put("appId", appContext.getPackageName());
            advData.put("appBuild", CompatUtils.getAppBuild(appContext));
            advData.put("appVersion", CompatUtils.getAppVersion(appContext));
        } catch (JSONException e) {
            // ignored, the payload is sent with the fields built so far
        }
        Logger.v("AdvManager.request = " + advData.toString());
        client.post("adv", advData.toString(), new Client.CompletionListener() {

            @Override
            public void onComplete(int statusCode, RemoteObject output, Error error) {
                // Cleared before anything else, so an exception in the code below cannot keep
                // later uploads blocked.
                uploadInProgress = false;
                // delete this request from cache
                try {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // The row is deleted for every status code, including errors, so a failed post
                    // is not retried from the queue.
                    db.delete(AdvDatabaseHelper.TABLE_NAME, QueuedAdvRequest._ID + " = ?",
                            new String[] {
                                    String.valueOf(request.id)
                            });
                } catch (Throwable t) {
                    Logger.e("An error occured while deleting a queued ADV request", t);
                }
                // response
                Logger.v(String.format(Locale.getDefault(), "AdvManager.result = %d", statusCode));
                // present notification
                if (statusCode == 200) {
                    // Only a 200 response is read; its "data" object becomes the Adv passed to
                    // handleAdv.
                    Adv adv = new Adv(output.getJSONObject("data"));
                    handleAdv(adv);
                }
            }
        });
    }

    /**
     * Tells the system to notify the user of an adv.
     * 
     * @param adv
     *            adv data
     */
    void handleAdv(final Adv adv) {
        // Logs the adv, records a notification trace, then queues a NotificationTask on
        // AsyncTask.SERIAL_EXECUTOR, so notification tasks run one after another.
        Logger.i(String.format(Locale.US, "Received ADV content %s (delay %d, message '%s')",
                adv.getContent().getId(), adv.getDelay(), adv.getMessage()));
        // trace adv sent (internal event)
        Factory.getTracesManager(appContext).traceAdvNotification(adv);
        // trigger the system notification
        new NotificationTask(appContext, adv).executeOnExecutor(
                AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Returns the oldest row by ts, or null when the table is empty or the read fails; the loop
     * keeps the last row read, which under LIMIT 1 is the only one.
     */
    QueuedAdvRequest fetchQueuedRequest() {
        QueuedAdvRequest request = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor c = db.rawQuery(QueuedAdvRequest.SELECT_NEXT_SQL, null);
            while (c.moveToNext()) {
                request = new QueuedAdvRequest(c);
            }
            c.close();
        } catch (Throwable t) {
            Logger.e("An error occured while fetching a queued ADV request", t);
        }
        return request;
    }

    /**
     * SQL helper class to create the table if necessary.
     */
    private static final class AdvDatabaseHelper extends SQLiteOpenHelper {

        static final String TABLE_NAME = "requests";
        static final String DATABASE_NAME = "adv.sqlite";
        private static final int DATABASE_VERSION = 1;

        private AdvDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(QueuedAdvRequest.CREATE_TABLE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version change drops the table, so any queued requests are lost on upgrade.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

    /**
     * SQL queries and data structure for a queued lookup item.
     */
    private static final class QueuedAdvRequest implements BaseColumns {
        static final String TS = "ts";
        static final String TYPE = "type";
        static final String ENTER = "enter";
        static final String PLACE_ID = "place_id";
        static final String AREA_ID = "area_id";

        /**
         * The type, enter, place_id and area_id literals match the constants above; _ID is the
         * INTEGER PRIMARY KEY used to delete a sent row.
         */
        private static final String CREATE_TABLE_SQL = String.format(Locale.US,
                "CREATE TABLE IF NOT EXISTS %s ( %s INTEGER PRIMARY KEY, %s INTEGER NOT NULL, %s TEXT, %s INTEGER, %s TEXT, %s TEXT )",
                AdvDatabaseHelper.TABLE_NAME, _ID, TS, "type", "enter", "place_id", "area_id");
        /**
         * Ascending ts with LIMIT 1 picks the oldest queued event, so uploads go first in, first
         * out.
         */
        static final String SELECT_NEXT_SQL = String.format(Locale.US,
                "SELECT * FROM %s ORDER BY %s ASC LIMIT 1", AdvDatabaseHelper.TABLE_NAME, TS);
        private static final String COUNT_SQL = String.format(Locale.US,
                "SELECT COUNT(*) FROM %s", AdvDatabaseHelper.TABLE_NAME);

        private final long id;
        private final long timestamp;
        private final String type;
        private final boolean enter;
        private final String placeId;
        private final String areaId;

        /**
         * Columns are looked up by name, so this works with SELECT * whatever the column order.
         */
        private QueuedAdvRequest(Cursor c) {
            this.id = c.getLong(c.getColumnIndex(_ID));
            this.timestamp = c.getLong(c.getColumnIndex(TS));
            this.type = c.getString(c.getColumnIndex(TYPE));
            this.enter = c.getInt(c.getColumnIndex(ENTER)) == 1;
            this.placeId = c.getString(c.getColumnIndex(PLACE_ID));
            this.areaId = c.getString(c.getColumnIndex(AREA_ID));
        }
    }
}
