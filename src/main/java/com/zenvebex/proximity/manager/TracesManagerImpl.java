/*
 * Builds JSON trace records for session, place, area, location and adv events, stores each as a
 * row in a local SQLite table, and uploads them in batches to the traces endpoint. Each trace
 * method adds the shared identity fields (ts, sessionId, udid, gaid, limitedTracking), adds
 * location fields when a last known location exists, and hands the string to enqueueTrace, which
 * inserts it through BackgroundTask. send calls fetchTraces, which reads pending rows and marks
 * them sent in one transaction, posts them as one batch, and then processBatchResult either
 * deletes them or returns them to pending. cleanup removes rows inserted more than a day earlier,
 * whatever their state. start and stop only toggle the started flag and the traces schedule in
 * Scheduler.
 */
package com.zenvebex.proximity.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Build;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.model.RemoteObject;
import com.zenvebex.proximity.model.adv.Adv;
import com.zenvebex.proximity.model.adv.Content;
import com.zenvebex.proximity.remote.Client;
import com.zenvebex.proximity.scheduler.Scheduler;
import com.zenvebex.proximity.util.BackgroundTask;
import com.zenvebex.proximity.util.CompatUtils;
import com.zenvebex.proximity.util.DisplayUtils;
import com.zenvebex.proximity.util.Logger;
import com.zenvebex.proximity.util.NetworkUtils;
import com.zenvebex.proximity.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues traces in a local database and sends them in batches.
 */
final class TracesManagerImpl implements TracesManager {

  /**
   * Set to true by start only when configuration is enabled, and cleared by stop. Only isStarted
   * reads it, so the trace and send methods work whether or not the manager is started.
   */
  private boolean started;
  private final Context context;
  /**
   * One helper for the whole instance; every database step below opens the writable database
   * through it.
   */
  private final TracesDatabaseHelper dbHelper;

  TracesManagerImpl(Context context) {
    this.context = context;
    this.dbHelper = new TracesDatabaseHelper(this.context);
  }

  /**
   * When the stored configuration is disabled this returns before scheduling and leaves started as
   * it was, so a call made straight after construction leaves the manager stopped.
   */
  public void start() {
    if (!Factory.getStorageManager(context).getConfigurations().isEnabled()) {
      return;
    }
    started = true;
    Scheduler.scheduleTraces(context);
  }

  public void stop() {
    started = false;
    Scheduler.cancelTraces(context);
  }

  @Override
  public void refresh() {
    // Stopping first cancels any existing schedule and clears started, so if configuration is now
    // disabled the manager ends up stopped rather than keeping its previous schedule.
    stop();
    start();
  }

  @Override
  public boolean isStarted() {
    return started;
  }

  @Override
  public void traceSessionStart() {
    // Any Throwable raised while building the record, including from the SDK singleton or the
    // device utilities, is logged and the trace is dropped; the caller never sees an exception.
    try {
      JSONObject aTrace = new JSONObject();
      aTrace.put("type", "session_start");

      // Epoch seconds, rounded rather than truncated: 1,500 ms becomes 2 and 1,499 ms becomes 1.
      aTrace.put("ts", Math.round(System.currentTimeMillis() / 1000d));
      aTrace.put("sessionId", ProximitySDK.getInstance().getSessionId());

      aTrace.put("udid", ProximitySDK.getInstance().getInstallationId());
      aTrace.put("gaid", ProximitySDK.getInstance().getAdvertisingIdentifier());
      aTrace.put("limitedTracking", ProximitySDK.getInstance().isLimitAdTrackingEnabled());

      aTrace.put("deviceOs", "android");
      aTrace.put("deviceOsVersion", String.valueOf(Build.VERSION.SDK_INT));
      aTrace.put("deviceBrand", Build.MANUFACTURER);
      aTrace.put("deviceModel", Build.MODEL);
      aTrace.put("carrierName", NetworkUtils.getCarrierName(context));
      aTrace.put("deviceSize", DisplayUtils.getScreenInches(context));
      aTrace.put("deviceResolution", DisplayUtils.getScreenResolutionDescription(context));
      aTrace.put("deviceLanguage", Locale.getDefault().getLanguage());
      // The offset is turned from milliseconds into whole seconds by float division and rounding,
      // so 3,600,000 ms gives 3600.
      aTrace.put("deviceTimezone", Math.round((float) TimeUtils.timezoneMillis() / 1000));

      // SDK build and version are fixed literals here and are sent with every session start.
      aTrace.put("sdkBuild", 419);
      aTrace.put("sdkVersion", "1.7.0");

      aTrace.put("appId", context.getPackageName());
      aTrace.put("appBuild", CompatUtils.getAppBuild(context));
      aTrace.put("appVersion", CompatUtils.getAppVersion(context));

      enqueueTrace(aTrace.toString());
    } catch (Throwable e) {
      Logger.e("Cannot queue 'session_start'", e);
    }
  }

  @Override
  public void traceSessionEnd() {
    // Carries only the identity fields, with no device, app or location data.
    try {
      JSONObject aTrace = new JSONObject();
      aTrace.put("type", "session_end");
      aTrace.put("ts", Math.round(System.currentTimeMillis() / 1000d));
      aTrace.put("sessionId", ProximitySDK.getInstance().getSessionId());
      aTrace.put("udid", ProximitySDK.getInstance().getInstallationId());
      aTrace.put("gaid", ProximitySDK.getInstance().getAdvertisingIdentifier());
      aTrace.put("limitedTracking", ProximitySDK.getInstance().isLimitAdTrackingEnabled());
      enqueueTrace(aTrace.toString());
    } catch (Throwable e) {
      Logger.e("Cannot queue 'session_end'", e);
    }
  }

  @Override
  public void traceNearPlaceEvent(String placeId, String geofenceId, boolean enter) {
    try {
      JSONObject aTrace = new JSONObject();
      aTrace.put("type", "near_place");
      aTrace.put("ts", Math.round(System.currentTimeMillis() / 1000d));
      aTrace.put("sessionId", ProximitySDK.getInstance().getSessionId());
      aTrace.put("udid", ProximitySDK.getInstance().getInstallationId());
      aTrace.put("gaid", ProximitySDK.getInstance().getAdvertisingIdentifier());
      aTrace.put("limitedTracking", ProximitySDK.getInstance().isLimitAdTrackingEnabled());
      aTrace.put("placeId", placeId);
      aTrace.put("geofenceId", geofenceId);
      aTrace.put("enter", enter);
      // Location is optional. When the geofence manager has no last known location, the trace is
      // queued without any location keys.
      Location last = Factory.getGeofenceManager(context).getLastKnownLocation();
      if (last != null) {
        aTrace.put("locationLat", last.getLatitude());
        aTrace.put("locationLon", last.getLongitude());
        aTrace.put("locationSpeed", last.getSpeed());
        aTrace.put("locationAccuracy", last.getAccuracy());
        // The fix time is converted to rounded seconds on its own and can be older than ts, which
        // is when the trace was built.
        aTrace.put("locationTimestamp", Math.round(last.getTime() / 1000d));
      }
      enqueueTrace(aTrace.toString());
    } catch (Throwable e) {
      Logger.e("Cannot queue 'near_place'", e);
    }
  }

  @Override
  public void traceInPlaceEvent(String placeId, boolean enter, String source, String sourceId) {
    try {
      JSONObject aTrace = new JSONObject();
      aTrace.put("type", "in_place");
      aTrace.put("ts", Math.round(System.currentTimeMillis() / 1000d));
      aTrace.put("sessionId", ProximitySDK.getInstance().getSessionId());
      aTrace.put("udid", ProximitySDK.getInstance().getInstallationId());
      aTrace.put("gaid", ProximitySDK.getInstance().getAdvertisingIdentifier());
      aTrace.put("limitedTracking", ProximitySDK.getInstance().isLimitAdTrackingEnabled());
      aTrace.put("placeId", placeId);
      aTrace.put("source", source);
      aTrace.put("sourceId", sourceId);
      aTrace.put("enter", enter);
      Location last = Factory.getGeofenceManager(context).getLastKnownLocation();
      if (last != null) {
        aTrace.put("locationLat", last.getLatitude());
        aTrace.put("locationLon", last.getLongitude());
        aTrace.put("locationSpeed", last.getSpeed());
        aTrace.put("locationAccuracy", last.getAccuracy());
        aTrace.put("locationTimestamp", Math.round(last.getTime() / 1000d));
      }
      enqueueTrace(aTrace.toString());
    } catch (Throwable e) {
      Logger.e("Cannot queue 'in_place'", e);
    }
  }

  @Override
  public void traceInAreaEvent(String placeId, String areaId, boolean enter) {
    try {
      JSONObject aTrace = new JSONObject();
      aTrace.put("type", "in_area");
      aTrace.put("ts", Math.round(System.currentTimeMillis() / 1000d));
      aTrace.put("sessionId", ProximitySDK.getInstance().getSessionId());
      aTrace.put("udid", ProximitySDK.getInstance().getInstallationId());
      aTrace.put("gaid", ProximitySDK.getInstance().getAdvertisingIdentifier());
      aTrace.put("limitedTracking", ProximitySDK.getInstance().isLimitAdTrackingEnabled());
      aTrace.put("placeId", placeId);
      aTrace.put("areaId", areaId);
      aTrace.put("enter", enter);
      Location last = Factory.getGeofenceManager(context).getLastKnownLocation();
      if (last != null) {
        aTrace.put("locationLat", last.getLatitude());
        aTrace.put("locationLon", last.getLongitude());
        aTrace.put("locationSpeed", last.getSpeed());
        aTrace.put("locationAccuracy", last.getAccuracy());
        aTrace.put("locationTimestamp", Math.round(last.getTime() / 1000d));
      }
      enqueueTrace(aTrace.toString());
    } catch (Throwable e) {
      Logger.e("Cannot queue 'in_area'", e);
    }
  }

  @Override
  public void traceLocation(Location location) {
    try {
      JSONObject aTrace = new JSONObject();
      aTrace.put("type", "location");
      aTrace.put("ts", Math.round(System.currentTimeMillis() / 1000d));
      aTrace.put("sessionId", ProximitySDK.getInstance().getSessionId());
      aTrace.put("udid", ProximitySDK.getInstance().getInstallationId());
      aTrace.put("gaid", ProximitySDK.getInstance().getAdvertisingIdentifier());
      aTrace.put("limitedTracking", ProximitySDK.getInstance().isLimitAdTrackingEnabled());
      aTrace.put("locationLat", location.getLatitude());
      aTrace.put("locationLon", location.getLongitude());
      aTrace.put("locationSpeed", location.getSpeed());
      aTrace.put("locationAccuracy", location.getAccuracy());
      aTrace.put("locationTimestamp", Math.round(location.getTime() / 1000d));
      enqueueTrace(aTrace.toString());
    } catch (Throwable e) {
      Logger.e("Cannot queue 'location'", e);
    }
  }

  @Override
  public void traceAdvNotification(Adv adv) {
    try {
      Logger.d(String.format("Queueing 'adv_notification' for %s", adv.getRuleId()));
      JSONObject aTrace = new JSONObject();
      aTrace.put("type", "adv_notification");
      aTrace.put("ts", Math.round(System.currentTimeMillis() / 1000d));
      aTrace.put("sessionId", ProximitySDK.getInstance().getSessionId());
      aTrace.put("udid", ProximitySDK.getInstance().getInstallationId());
      aTrace.put("gaid", ProximitySDK.getInstance().getAdvertisingIdentifier());
      aTrace.put("limitedTracking", ProximitySDK.getInstance().isLimitAdTrackingEnabled());
      aTrace.put("campaignId", adv.getCampaignId());
      aTrace.put("ruleId", adv.getRuleId());
      // The content id comes from the adv itself here, whereas impression and conversion take it
      // from their content argument.
      aTrace.put("contentId", adv.getContent().getId());
      aTrace.put("eventType", adv.getEvent().getType());
      aTrace.put("enter", adv.getEvent().isEnter());
      aTrace.put("placeId", adv.getEvent().getPlaceId());
      aTrace.put("areaId", adv.getEvent().getAreaId());
      // Of the three adv traces, only the notification records whether the app was in the
      // background when it was queued.
      aTrace.put("background", Factory.getLifecycleManager().inBackground());
      Location last = Factory.getGeofenceManager(context).getLastKnownLocation();
      if (last != null) {
        aTrace.put("locationLat", last.getLatitude());
        aTrace.put("locationLon", last.getLongitude());
        aTrace.put("locationSpeed", last.getSpeed());
        aTrace.put("locationAccuracy", last.getAccuracy());
        aTrace.put("locationTimestamp", Math.round(last.getTime() / 1000d));
      }
      enqueueTrace(aTrace.toString());
    } catch (Throwable e) {
      Logger.e("Cannot queue 'adv_notification'", e);
    }
  }

  @Override
  public void traceAdvImpression(Adv adv, Content content) {
    try {
      Logger.d(String.format("Queueing 'adv_impression' for %s", adv.getRuleId()));
      JSONObject aTrace = new JSONObject();
      aTrace.put("type", "adv_impression");
      aTrace.put("ts", Math.round(System.currentTimeMillis() / 1000d));
      aTrace.put("sessionId", ProximitySDK.getInstance().getSessionId());
      aTrace.put("udid", ProximitySDK.getInstance().getInstallationId());
      aTrace.put("gaid", ProximitySDK.getInstance().getAdvertisingIdentifier());
      aTrace.put("limitedTracking", ProximitySDK.getInstance().isLimitAdTrackingEnabled());
      aTrace.put("campaignId", adv.getCampaignId());
      aTrace.put("ruleId", adv.getRuleId());
      aTrace.put("contentId", content.getId());
      aTrace.put("eventType", adv.getEvent().getType());
      aTrace.put("enter", adv.getEvent().isEnter());
      aTrace.put("placeId", adv.getEvent().getPlaceId());
      aTrace.put("areaId", adv.getEvent().getAreaId());
      Location last = Factory.getGeofenceManager(context).getLastKnownLocation();
      if (last != null) {
        aTrace.put("locationLat", last.getLatitude());
        aTrace.put("locationLon", last.getLongitude());
        aTrace.put("locationSpeed", last.getSpeed());
        aTrace.put("locationAccuracy", last.getAccuracy());
        aTrace.put("locationTimestamp", Math.round(last.getTime() / 1000d));
      }
      enqueueTrace(aTrace.toString());
    } catch (Throwable e) {
      Logger.e("Cannot queue 'adv_impression'", e);
    }
  }

  @Override
  public void traceAdvConversion(Adv adv, Content content) {
    try {
      Logger.d(String.format("Queueing 'adv_conversion' for %s", adv.getRuleId()));
      JSONObject aTrace = new JSONObject();
      aTrace.put("type", "adv_conversion");
      aTrace.put("ts", Math.round(System.currentTimeMillis() / 1000d));
      aTrace.put("sessionId", ProximitySDK.getInstance().getSessionId());
      aTrace.put("udid", ProximitySDK.getInstance().getInstallationId());
      aTrace.put("gaid", ProximitySDK.getInstance().getAdvertisingIdentifier());
      aTrace.put("limitedTracking", ProximitySDK.getInstance().isLimitAdTrackingEnabled());
      aTrace.put("campaignId", adv.getCampaignId());
      aTrace.put("ruleId", adv.getRuleId());
      aTrace.put("contentId", content.getId());
      aTrace.put("eventType", adv.getEvent().getType());
      aTrace.put("enter", adv.getEvent().isEnter());
      aTrace.put("placeId", adv.getEvent().getPlaceId());
      aTrace.put("areaId", adv.getEvent().getAreaId());
      Location last = Factory.getGeofenceManager(context).getLastKnownLocation();
      if (last != null) {
        aTrace.put("locationLat", last.getLatitude());
        aTrace.put("locationLon", last.getLongitude());
        aTrace.put("locationSpeed", last.getSpeed());
        aTrace.put("locationAccuracy", last.getAccuracy());
        aTrace.put("locationTimestamp", Math.round(last.getTime() / 1000d));
      }
      enqueueTrace(aTrace.toString());
    } catch (Throwable e) {
      Logger.e("Cannot queue 'adv_conversion'", e);
    }
  }

  @Override
  public synchronized void send(@Nullable final SendCompletionListener completionListener) {
    if (!NetworkUtils.isNetworkAvailable(context)) {
      if (completionListener != null) {
        completionListener.onComplete(false);
      }
      return;
    }
    final String endpoint = Factory.getStorageManager(context).getEndpoints().getTraces();
    if (TextUtils.isEmpty(endpoint)) {
      if (completionListener != null) {
        completionListener.onComplete(false);
      }
      return;
    }

    // Rows in list have already been marked sent by fetchTraces. The two early returns below do
    // not call processBatchResult, so such rows stay in the sent state until cleanup deletes them.
    fetchTraces(new FetchCallback() {
      @Override
      public void onTracesFetched(final List<String> list, JSONArray array) {
        // An empty batch is reported to the listener as false, the same as a failed upload.
        if (array.length() == 0) {
          if (completionListener != null) {
            completionListener.onComplete(false);
          }
          return;
        }
        JSONObject object = new JSONObject();
        try {
          object.putOpt("traces", array);
        } catch (JSONException ignored) {
          if (completionListener != null) {
            completionListener.onComplete(false);
          }
          return;
        }

        String apiKey = ProximitySDK.getInstance().getApiKey();
        String secret = ProximitySDK.getInstance().getSecret();
        Logger.v("TracesManager.send = " + object.toString());
        Client client = Client.newInstance();
        client.setEndpoint(endpoint);
        client.setApiKey(apiKey);
        client.setSecret(secret);
        // Requests basic authorization using the SDK api key and secret read just above, and
        // enables parallel execution on this client.
        client.setAuthorization(Client.Authorization.BASIC);
        client.setParallelExecution(true);
        client.post("traces/batch", object.toString(), new Client.CompletionListener() {
          @Override
          public void onComplete(int statusCode, RemoteObject response, Error error) {
            // Only status 200 counts as success; any other code, including other 2xx codes, puts
            // the batch back to pending for a later send. The error argument is not inspected.
            boolean success = statusCode == 200;
            processBatchResult(success, list);
            if (completionListener != null) {
              completionListener.onComplete(success);
            }
          }
        });
      }
    });
  }

  /**
   * Inserts one row holding the insert time and the JSON text through BackgroundTask. A failure is
   * only logged, so that trace is lost.
   */
  private void enqueueTrace(final String trace) {
    BackgroundTask.start(new BackgroundTask.BackgroundTaskCallback() {
      @Override
      public void doInBackground() {
        try {
          ContentValues values = new ContentValues();
          // This column holds milliseconds, unlike the seconds stored inside the JSON; cleanup
          // compares against it. The state is not set, so the column default 0 makes the new row
          // pending.
          values.put("ts", System.currentTimeMillis());
          values.put("trace", trace);
          SQLiteDatabase db = dbHelper.getWritableDatabase();
          db.beginTransaction();
          db.insert(TracesSql.TABLE, null, values);
          db.setTransactionSuccessful();
          db.endTransaction();
        } catch (Throwable e) {
          Logger.e("Exception in TracesManager.queueTrace", e);
        }
      }
    });
  }

  /**
   * Selects up to MAX_TRACES pending rows, oldest first, and collects their ids and parsed JSON.
   * In the same transaction it marks each collected id sent, so a later fetch does not select them
   * again while this batch is in flight. Both lists are handed to the callback in onPostExecute.
   */
  private void fetchTraces(final FetchCallback callback) {
    final List<String> traceIds = new ArrayList<>();
    final JSONArray jsonTraces = new JSONArray();
    BackgroundTask.start(new BackgroundTask.BackgroundTaskListener() {
      @Override
      public void doInBackground() {
        try {
          SQLiteDatabase db = dbHelper.getWritableDatabase();
          db.beginTransaction();
          Cursor cursor = db.rawQuery(TracesSql.selectPendingSql, null);
          while (cursor.moveToNext()) {
            try {
              // The id is added before the JSON is parsed. A row whose text fails to parse is
              // therefore still marked sent and later deleted or reset with the batch, but it is
              // missing from the array, so list and array can differ in length.
              traceIds.add(cursor.getString(0));
              jsonTraces.put(new JSONObject(cursor.getString(1)));
            } catch (Exception exception) {
              Logger.e("Exception in TracesManager.fetchTraces", exception);
            }
          }
          cursor.close();
          // The updates run after the cursor is closed and inside the same transaction, so the
          // read and the marking commit together.
          for (String traceId : traceIds) {
            db.execSQL(TracesSql.markSentSql, new Object[]{ traceId });
          }
          db.setTransactionSuccessful();
          db.endTransaction();
        } catch (Throwable e) {
          Logger.e("Exception in TracesManager.fetchTraces", e);
        }
      }

      @Override
      public void onPostExecute() {
        if (callback != null) {
          callback.onTracesFetched(traceIds, jsonTraces);
        }
      }
    });
  }

  /**
   * On success each id in the batch is deleted; otherwise each is reset to pending, so the next
   * send selects it again in insert order. All the statements share one transaction.
   */
  private void processBatchResult(final boolean success, final List<String> ids) {
    BackgroundTask.start(new BackgroundTask.BackgroundTaskCallback() {
      @Override
      public void doInBackground() {
        try {
          SQLiteDatabase db = dbHelper.getWritableDatabase();
          db.beginTransaction();
          if (success) {
            for (String traceId : ids) {
              db.execSQL(TracesSql.deleteTraceSql, new Object[]{ traceId });
            }
          } else {
            for (String traceId : ids) {
              db.execSQL(TracesSql.markPendingSql, new Object[]{ traceId });
            }
          }
          db.setTransactionSuccessful();
          db.endTransaction();
        } catch (Throwable e) {
          Logger.e("An error occured while processing the traces/batch API callback", e);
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
          // 1000 * 60 * 60 * 24 is 86,400,000 ms, which fits in an int before it is subtracted
          // from the long clock.
          long ts = System.currentTimeMillis() - (1000 * 60 * 60 * 24);
          SQLiteDatabase db = dbHelper.getWritableDatabase();
          db.beginTransaction();
          db.delete(TracesSql.TABLE, "ts < ?", new String[]{String.valueOf(ts)});
          db.setTransactionSuccessful();
          db.endTransaction();
        } catch (Throwable e) {
          Logger.e("Exception in TracesManager.CleanupTask", e);
        }
      }
    });
  }

  /**
   * Opens the traces database file at schema version 1 and builds its table and two indexes from
   * TracesSql.
   */
  private static final class TracesDatabaseHelper extends SQLiteOpenHelper {

    private TracesDatabaseHelper(Context context) {
      super(context, "proximity-traces.sql", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL(TracesSql.createTableSql);
      db.execSQL(TracesSql.traceTsIndexSql);
      db.execSQL(TracesSql.traceStateIndexSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Any version change drops the table, discarding every queued trace, and then recreates the
      // table empty.
      db.execSQL("DROP TABLE IF EXISTS " + TracesSql.TABLE);
      onCreate(db);
    }
  }

  /**
   * Holds the table name, column names, states and prebuilt SQL strings; _ID comes from
   * BaseColumns. Locale.US keeps the %d values as ASCII digits whatever the device locale.
   */
  private static final class TracesSql implements BaseColumns {

    private static final String TABLE = "traces";
    private static final String COLUMN_STATE = "state";
    private static final String COLUMN_TS = "ts";
    private static final String COLUMN_TRACE = "trace";

    /**
     * Upper bound on rows per batch request, used as the LIMIT in selectPendingSql.
     */
    private static final int MAX_TRACES = 500;
    /**
     * State 0 is also the column default in createTableSql, so newly inserted rows start out
     * pending. Rows move from 0 to 1 when fetched, then are deleted or go back to 0.
     */
    private static final int TRACE_STATE_PENDING = 0;
    private static final int TRACE_STATE_SENT = 1;

    private static final String createTableSql = String.format(Locale.US, "CREATE TABLE %s" +
                    " ( %s INTEGER PRIMARY KEY, %s INTEGER DEFAULT 0, %s INTEGER NOT NULL, %s TEXT NOT NULL)",
            TABLE, _ID, COLUMN_STATE, COLUMN_TS, COLUMN_TRACE);
    private static final String traceTsIndexSql = String.format(Locale.US,
            "CREATE INDEX IF NOT EXISTS %s_%s_idx ON %s(%s)", TABLE, COLUMN_TS, TABLE, COLUMN_TS);
    private static final String traceStateIndexSql = String.format(Locale.US,
            "CREATE INDEX IF NOT EXISTS %s_%s_idx ON %s(%s)", TABLE, COLUMN_STATE, TABLE, COLUMN_STATE);
    /**
     * Pending rows ordered by insert time ascending and capped at MAX_TRACES. Column 0 is the id
     * and column 1 the JSON text, which matches the cursor reads in fetchTraces.
     */
    private static final String selectPendingSql = String.format(Locale.US,
            "SELECT %s, %s FROM %s WHERE %s = %d ORDER BY %s ASC LIMIT %d", _ID,
            COLUMN_TRACE, TABLE, COLUMN_STATE, TRACE_STATE_PENDING, COLUMN_TS, MAX_TRACES);
    /**
     * The state constant is formatted into the text, while the row id is bound through the ?
     * parameter on each call.
     */
    private static final String markPendingSql = String.format(Locale.US, "UPDATE %s " +
            "SET %s = %d WHERE %s = ?", TABLE, COLUMN_STATE, TRACE_STATE_PENDING, _ID);
    private static final String markSentSql = String.format(Locale.US, "UPDATE %s " +
            "SET %s = %d WHERE %s = ?", TABLE, COLUMN_STATE, TRACE_STATE_SENT, _ID);
    private static final String deleteTraceSql = String.format(Locale.US, "DELETE FROM %s WHERE %s = ?", TABLE, _ID);
    private static final String countTracesSql = String.format(Locale.US, "SELECT COUNT(*) FROM %s", TABLE);
  }

  /**
   * Receives the row ids and their parsed traces from fetchTraces on completion.
   */
  private interface FetchCallback {
    void onTracesFetched(List<String> list, JSONArray array);
  }
}
