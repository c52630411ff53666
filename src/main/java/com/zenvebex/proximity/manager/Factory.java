/*
 * Holds one lazily created instance of each SDK manager, and of the shared preferences, in static
 * fields, handing out default implementations until a setter replaces them. Every getter and
 * setter is synchronized on the class, so concurrent first calls build a single instance. The
 * Context passed to a getter is used only by the call that creates the instance; later calls
 * ignore it. The storage manager is loaded right after creation and before it is returned, so
 * callers such as AdvManagerImpl can read its configuration at once.
 */
package com.zenvebex.proximity.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * This factory is responsible for creating SDK manager instances. By default a
 * pre-configured set of implementations is used, but you are allowed to
 * override the singleton instances for deep customization purposes.
 */
@SuppressLint("StaticFieldLeak")
public class Factory {

    /**
     * Each field stays null until its getter first runs or a setter assigns it; setting null makes
     * the next getter create a fresh default.
     */
    private static LifecycleManager lifecycleManager;
    private static AdvManager advManager;
    private static PlacesManager placesManager;
    private static GeofenceManager geofenceManager;
    private static WifinetworkManager wifinetworkManager;
    private static BeaconareaManager beaconAreaManager;
    private static BeaconsManager beaconManager;
    private static StorageManager storageManager;
    private static TracesManager tracesManager;
    private static SharedPreferences sharedPreferences;

    /**
     * Private constructor, since only the static members are used.
     */
    private Factory() {
    }

    public static synchronized LifecycleManager getLifecycleManager() {
        if (lifecycleManager == null) {
            // LifecycleManagerImpl is built without a context, so this getter takes none.
            lifecycleManager = new LifecycleManagerImpl();
        }
        return lifecycleManager;
    }

    public static synchronized void setLifecycleManager(LifecycleManager lifecycleManager) {
        Factory.lifecycleManager = lifecycleManager;
    }

    public static synchronized AdvManager getAdvManager(Context context) {
        if (advManager == null) {
            // The context reaches the constructor only here; a later call with another context
            // returns the same instance.
            advManager = new AdvManagerImpl(context);
        }
        return advManager;
    }

    /**
     * A replacement takes effect for later getter calls; code already holding the old instance
     * keeps using it.
     */
    public static synchronized void setAdvManager(AdvManager advManager) {
        Factory.advManager = advManager;
    }

    public static synchronized WifinetworkManager getWifiManager(Context context) {
        if (wifinetworkManager == null) {
            // Returns a WifiScanManagerImpl under the WifinetworkManager type; the matching setter
            // is named setWifinetworkManager, not setWifiManager.
            wifinetworkManager = new WifiScanManagerImpl(context);
        }
        return wifinetworkManager;
    }

    public static synchronized void setWifinetworkManager(WifinetworkManager wifinetworkManager) {
        Factory.wifinetworkManager = wifinetworkManager;
    }
    
    public static synchronized BeaconareaManager getBeaconareaManager(Context context) {
        if (beaconAreaManager == null) {
            beaconAreaManager = new BeaconareaManagerImpl(context);
         }
         return beaconAreaManager;
     }
    
    public static synchronized void setBeaconareaManager(BeaconareaManager beaconareaManager) {
    	beaconAreaManager = beaconareaManager;
    }
    
    public static synchronized BeaconsManager getBeaconsManager(Context context) {
        if (beaconManager == null) {
        	// The default for BeaconsManager is ProximityBeaconScanner.
        	beaconManager = new ProximityBeaconScanner(context);
        }
        return beaconManager;
    }

    public static synchronized void setBeaconsManager(BeaconsManager beaconsManager) {
        beaconManager = beaconsManager;
    }
    
    public static synchronized GeofenceManager getGeofenceManager(Context context) {
        if (geofenceManager == null) {
            geofenceManager = new GeofenceManagerImpl(context);
        }
        return geofenceManager;
    }

    public static synchronized void setGeofenceManager(GeofenceManager geofenceManager) {
        Factory.geofenceManager = geofenceManager;
    }

    public static synchronized PlacesManager getPlacesManager(Context context) {
        if (placesManager == null) {
            placesManager = new PlacesManagerImpl(context);
        }
        return placesManager;
    }

    public static synchronized void setPlacesManager(PlacesManager placesManager) {
        Factory.placesManager = placesManager;
    }

    public static synchronized StorageManager getStorageManager(Context context) {
        if (storageManager == null) {
            storageManager = new StorageManagerImpl(context);
            // load runs inside the same synchronized call, so no caller of this getter receives a
            // storage manager before it has been loaded.
            storageManager.load();
        }
        return storageManager;
    }

    /**
     * Factory does not call load on an instance set here; it is used exactly as given.
     */
    public static synchronized void setStorageManager(StorageManager storageManager) {
        Factory.storageManager = storageManager;
    }

    public static synchronized TracesManager getTracesManager(Context context) {
        if (tracesManager == null) {
            tracesManager = new TracesManagerImpl(context);
        }
        return tracesManager;
    }

    public static synchronized void setTracesManager(TracesManager tracesManager) {
        Factory.tracesManager = tracesManager;
    }

    public static synchronized SharedPreferences getSharedPreferences(Context context) {
        if (sharedPreferences == null) {
            // Opened once, in private mode, under a fixed file name; the context is needed only
            // for this first call.
            sharedPreferences = context.getSharedPreferences("com.zenvebex.proximity.preferences",
                    Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    public static synchronized void setSharedPreferences(SharedPreferences sharedPreferences) {
        Factory.sharedPreferences = sharedPreferences;
    }
}
