/*
 * Runs beacon scanning as a repeating cycle on a main-looper handler: during each window, LE
 * advertisements collect into a beacon list, and when the window closes each region is checked
 * against that list to fire enter, exit or ranging callbacks on BeaconManager's static listeners.
 * The list is then cleared and the next window is queued, with window and wait lengths set by
 * whether the app is in the foreground. init or the context constructor must run first, since they
 * set the context and handler.
 */
package com.weltalix.sdk.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.weltalix.sdk.Beacon;
import com.weltalix.sdk.BeaconManager;
import com.weltalix.sdk.Region;
import com.weltalix.sdk.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BeaconService extends Service implements ComponentCallbacks, ComponentCallbacks2, Handler.Callback {

    /**
     * Handed to bound clients by onBind so they can reach this instance through getService.
     */
    private final IBinder mBinder = new LocalBinder();
    private Context mContext;
    private BluetoothAdapter mAdapter;
    private Handler mhandelr;
    /**
     * Set when a wait is queued in the background and cleared only by a foreground scan; while it
     * is set and the app is in the background, ranging is skipped, so only the first background
     * window still ranges.
     */
    private boolean mflag_background = false;

    private final int MSG_START_BC_SCAN = 0; // 스캔 시작 하는 메세지
    private final int MSG_STOP_BC_SCAN = 1; // 스캔 끝내는 메세지

    /**
     * Emptied at the end of every window, so it holds only beacons heard since the last stopScan.
     */
    public List<Beacon> beacons = new ArrayList<>(); // 스캔 시작때마다 가지고 있는 비콘
    /**
     * Replaced by the start intent's list; each region's INSIDE or OUTSIDE state persists across
     * windows and drives enter and exit events.
     */
    public ArrayList<Region> regions = new ArrayList<>();
    private static BeaconManager manager;

    public BeaconService(Context context) {
        mContext = context;
        mhandelr = new Handler(context.getMainLooper(),this);
    }

    public BeaconService() {
        Log.e("BeaconService","asdfadsf");
    }

    /**
     * Builds the handler on the main looper, so scan results are evaluated on the main thread, and
     * registers a Bluetooth state receiver that onDestroy unregisters.
     */
    public void init(Context context) {
        mContext = context;
        mhandelr = new Handler(mContext.getMainLooper(),this);
        manager = new BeaconManager(mContext);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                    // The turning-off state acts early, the same as the settled off state; a scan
                    // starts only once the adapter is on.
                    switch (state){
                        case BluetoothAdapter.STATE_OFF:
                            endScan();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            endScan();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            startScan();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            break;
                        default:
                            break;
                    }

                }
            }
        };
        registerReceiver(receiver, filter);

    }

    public class LocalBinder extends Binder {
        public BeaconService getService(){
            return BeaconService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if(action.equals(BeaconManager.ACTION_START_SCAN)) {
            restartIntent = intent;
            regions = intent.getParcelableArrayListExtra("regions");
            startScan();
        } else if(action.equals(BeaconManager.ACTION_STOP_SCAN)) {
            endScan();
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The window lasts foregroundscanPeriod in the foreground, otherwise backgroundscanPeriod.
     */
    public void startScan() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = manager.getAdapter();
        mAdapter.startLeScan(callback);

        Message msg = mhandelr.obtainMessage(MSG_STOP_BC_SCAN);

        if(Utils.isAppOnForeground(mContext)) {
            mhandelr.sendMessageDelayed(msg,BeaconManager.foregroundscanPeriod);
            mflag_background = false;
        } else {
            mhandelr.sendMessageDelayed(msg,BeaconManager.backgroundscanPeriod);
        }
    }

    public void stopScan() {
        mAdapter.stopLeScan(callback);
        boolean isforeground = Utils.isAppOnForeground(mContext);

        for(Region region : regions) {
            boolean flag_region = false;

            for(Beacon beacon : beacons) {
                // Dashes are stripped from the region UUID only, so a match needs the beacon's
                // UUID in the same undashed form and the same letter case.
                if(region.getProximityUUID().replace("-","").equals(beacon.getproximityUUID())) {
                    // A region missing either major or minor matches any beacon with its UUID;
                    // otherwise both numbers must match.
                    if(region.getMajor() == null || region.getMinor() == null) {
                        flag_region = true;
                        break;
                    } else if(region.getMajor() == beacon.getMajor() && region.getMinor() == beacon.getMinor()) {
                        flag_region = true;
                        break;
                    }
                }
            }

            if(flag_region) {

                // A region matched in two windows in a row fires enter on the first and ranging on
                // the second; ranging never fires in the same window as enter.
                if(!region.getState().equals(Region.State.INSIDE)) {
                    BeaconManager.monitoringlistner.onEnteredRegion(region);
                    region.setState(Region.State.INSIDE);

                } else {
                    if(isforeground || !mflag_background) {
                        // Sorts nearest first by accuracy; the copy passed on holds every beacon
                        // heard, not only this region's, and survives the clear below.
                        Collections.sort(beacons,new AccuracyCompare());
                        BeaconManager.ranginglistener.onBeaconsDiscovered(region,new ArrayList<>(beacons));
                    }
                }

            } else {

                // Exit fires only for a region that was INSIDE; getState must not return null,
                // since equals is called on it.
                if(region.getState().equals(Region.State.INSIDE)){
                    BeaconManager.monitoringlistner.onExitRegion(region);
                    region.setState(Region.State.OUTSIDE);
                }
            }
        }

        beacons.clear();

        Message message = mhandelr.obtainMessage(MSG_START_BC_SCAN);
        // Background waits use backgroundwaitTime and set the flag that mutes later background
        // ranging.
        if(!isforeground) {
            mhandelr.sendMessageDelayed(message,BeaconManager.backgroundwaitTime);
            mflag_background = true;

        } else {
            mhandelr.sendMessageDelayed(message,BeaconManager.foregroundwaitTime);
        }
    }

    /**
     * Does nothing if no scan ever fetched the adapter; beacons from a window cut short stay in
     * the list and count toward the next window.
     */
    public void endScan() {
        if(mAdapter != null) {
            mAdapter.stopLeScan(callback);
            // Both messages are removed, whichever are queued, which stops the cycle.
            if(mhandelr.hasMessages(MSG_START_BC_SCAN)) {
                mhandelr.removeMessages(MSG_START_BC_SCAN);

            }
            if(mhandelr.hasMessages(MSG_STOP_BC_SCAN)) {
                mhandelr.removeMessages(MSG_STOP_BC_SCAN);

            }
        }
    }

    public void startMonitoring(){

    }

    public void stopMonitoring(){


    }

    /**
     * Replaces any listed beacon that has the same MAC address with the new reading, appended at
     * the end, so its RSSI stays current.
     */
    private BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Beacon beacon = Utils.beaconFromLeScan(device,rssi,scanRecord);

            if(!beacons.isEmpty()) {

                for(Beacon mBeacon : beacons) {
                    if(mBeacon.getMacAddress().equals(beacon.getMacAddress())) {
                        // 기존에 저장되었던 비콘일 경우 이전 정보를 삭제 하고 비콘의 정보를 갱신 한다.
                        // RSSI 값으로 Distance 정보를 얻기 때문에 RSSI 갱신이 필요함
                        beacons.remove(mBeacon);
                        // Breaking right after the removal ends the loop before the iterator can
                        // throw ConcurrentModificationException.
                        break;
                    }
                }
                beacons.add(beacon);
            } else {
                // 기존에 저장된 비콘이 없을 경우 신규로비콘 정보를 저장.
                beacons.add(beacon);
            }

        }
    };

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_START_BC_SCAN:
                startScan();
                break;
            case MSG_STOP_BC_SCAN:
                stopScan();
                break;
        }
        return false;
    }

    private Intent restartIntent = null;
    private BroadcastReceiver receiver = null;


    public static BeaconManager getBeaconManager() { return manager; }
    public static void setBeaconManage(BeaconManager beaconmanager) {manager = beaconmanager;}

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Intent i = new Intent("action.restartService");
        sendBroadcast(i);
    }

    /**
     * Orders beacons by ascending accuracy value, e.g. 1.2 before 3.5; equal values compare as 0,
     * and Collections.sort keeps their earlier order.
     */
    static class AccuracyCompare implements Comparator<Beacon> {
        @Override
        public int compare(Beacon lhs, Beacon rhs) {

            return lhs.getAccuracy() < rhs.getAccuracy()? -1 : lhs.getAccuracy() > rhs.getAccuracy() ? 1 : 0 ;
        }
    }
}
