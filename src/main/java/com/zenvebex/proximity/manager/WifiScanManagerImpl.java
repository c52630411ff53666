/*
 * Turns Wi-Fi scan results into place entries. A broadcast receiver registered at construction
 * reads the scan results whenever the system reports them, and every result whose BSSID maps to a
 * stored wifinetwork makes PlacesManager enter that network's place. start obtains the WifiManager
 * and schedules scans, startScan requests a scan, and stop clears the manager so later broadcasts
 * are ignored.
 */
package com.zenvebex.proximity.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.zenvebex.proximity.scheduler.Scheduler;
import com.zenvebex.proximity.util.CompatUtils;
import com.zenvebex.proximity.util.Logger;

import java.util.List;

final class WifiScanManagerImpl implements com.zenvebex.proximity.manager.WifinetworkManager {

  private boolean started;
  private final Context context;
  private WifiManager wifiManager;

  WifiScanManagerImpl(Context context) {
    this.context = context.getApplicationContext();
    // Registered once, before any start, so broadcasts that arrive while wifiManager is null are
    // ignored.
    this.context.registerReceiver(new BroadcastReceiver(){
      @Override
      public void onReceive(Context c, Intent intent) {
        if (wifiManager != null) {
          try {
            processScanResults(wifiManager.getScanResults());
          } catch (Throwable ignored) { }
        }
      }
    }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
  }

  /**
   * Needs both an enabled configuration and location permissions. processScanResults checks this
   * again for each batch, so losing either one stops processing without stop being called.
   */
  boolean canScan() {
    if (!Factory.getStorageManager(context).getConfigurations().isEnabled()) {
      return false;
    } else if (!CompatUtils.hasLocationPermissions(context)) {
      return false;
    } else {
      return true;
    }
  }

  @Override
  public void refresh() {
    stop();
    start();
  }

  void start() {
    if (!canScan()) return;
    try {
      Context appContext = context.getApplicationContext();
      wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
    } catch (Throwable ignored) { }
    started = true;
    Scheduler.scheduleWifiScan(context);
  }

  void stop() {
    wifiManager = null;
    started = false;
    Scheduler.cancelWifiScan(context);
  }

  @Override
  public boolean isStarted() {
    return started;
  }

  void processScanResults(List<ScanResult> list) {
    if (!canScan()) return;
    if (list == null) return;

    StorageManager storageManager = Factory.getStorageManager(context);
    PlacesManager placesManager = Factory.getPlacesManager(context);
    for (ScanResult scanResult : list) {
      String wifinetworkId = storageManager.getWifinetworkId(scanResult.BSSID);
      // Only BSSIDs with a stored id count. didEnterPlace is called for every matching result in
      // every scan.
      if (wifinetworkId != null) {
        placesManager.didEnterPlace(storageManager.getWifinetwork(wifinetworkId).getPlace(), "wifinetwork",
            wifinetworkId);
      }
    }
  }

  @Override
  public void startScan() {
    try {
      // Does nothing before start, after stop, or while Wi-Fi is off.
      if (wifiManager != null && wifiManager.isWifiEnabled()) {
        wifiManager.startScan();
      }
    } catch (Throwable e) {
      Logger.e("WifiManager.startScan exception " + e.getLocalizedMessage(), e);
    }
  }
}
