/*
 * Lets an app drive BeaconService. It binds the service, and to start scanning it checks that the
 * device has Bluetooth LE, that the permissions are granted and that the adapter is on. It then
 * builds an intent carrying the monitored regions and calls onStartCommand on the bound service
 * directly, not through startService. The scan periods, bound service and listeners are static, so
 * all manager instances share them and the last setter call wins. Callers must call connect and
 * wait for onServiceReady before startScan or stopScan.
 */
package com.weltalix.sdk;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.weltalix.sdk.service.BeaconService;

import java.util.ArrayList;
import java.util.List;

public class BeaconManager {

	private Context mContext;
	/**
	 * Filled by startMonitoring; the list is attached to a fresh intent each time startScan runs.
	 */
	public ArrayList<Region> regions = new ArrayList<Region>();
	// foreground
	public static long foregroundscanPeriod = 5000L;
	public static long foregroundwaitTime = 0L;
	// background
	public static long backgroundscanPeriod = 5000L;
	public static long backgroundwaitTime = 0L;

	private BluetoothAdapter mAdapter;
	private ServiceConnection mConnection;

	public static String ACTION_START_SCAN="SCAN_START";
	public static String ACTION_STOP_SCAN="SCAN_STOP";
	public static String ACTION_START_SERVICE="START_SERVICE";
	
	//mService
	public static BeaconService mService;
	
	//listener
	public static MonitoringListener monitoringlistner;
	public static RangingListener ranginglistener;
	public static ErrorListener errorlistener;
	
	
	/**
	 * Only the adapter is kept; isBluetoothEnabled queries it on each call, so Bluetooth turned on
	 * later is seen.
	 */
	public BeaconManager(Context context) {
		mContext = context;
		final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mAdapter = bluetoothManager.getAdapter();
	}
	public boolean checkPermissionAndService() {

		// Both BLUETOOTH and BLUETOOTH_ADMIN must be granted, to the caller or to this app.
		if(mContext.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH)!= PackageManager.PERMISSION_DENIED && mContext.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN)!= PackageManager.PERMISSION_DENIED){
			 return true;
		}
		return false;
	}
	public boolean hasBluetooth() {
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	public boolean isBluetoothEnabled(){
		return mAdapter.isEnabled();
	}
	/**
	 * BIND_AUTO_CREATE creates the service if it is not running. The binder cast to
	 * BeaconService.LocalBinder works only when the service runs in this process, and init
	 * receives the context before the callback fires.
	 */
	public void connect(final ServiceReayCallback callback) {
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = ((BeaconService.LocalBinder) service).getService();
				mService.init(mContext);
				callback.onServiceReady();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		mContext.bindService(new Intent(mContext, BeaconService.class), mConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Unbinds the connection made by connect, so connect must have run first on this same
	 * instance.
	 */
	public void disconnect() {
		mContext.unbindService(mConnection);
	}
	/**
	 * The checks run in the order BLE feature, permissions, adapter enabled. The first one that
	 * fails shows a toast and sends no intent.
	 */
	public void startScan() {
		if(hasBluetooth()){
			if(checkPermissionAndService()){
				if(isBluetoothEnabled()){
					Intent intent = new Intent(mContext,BeaconService.class);
					intent.setAction(ACTION_START_SCAN);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putParcelableArrayListExtra("regions", regions);
					// mService is static and is assigned once connect() has bound the service, so
					// connect's callback must have run before startScan or stopScan runs.
					mService.onStartCommand(intent,0,Service.START_REDELIVER_INTENT);
				}else{
					Utils.showToast(mContext, "Bluetooth가 꺼져있습니다.");
				}
			}else{
				Utils.showToast(mContext, "Permission을 설정하지 않았습니다.");
			}
		}else{
			Utils.showToast(mContext, "해당 디바이스에서 Bluetooth를 지원하지 않습니다.");
		}
	}
	
	/**
	 * Sends the stop action without any of the checks startScan makes.
	 */
	public void stopScan() {
		Intent intent = new Intent(mContext,BeaconService.class);
		intent.setAction(ACTION_STOP_SCAN);
		mService.onStartCommand(intent,0, Service.START_STICKY_COMPATIBILITY);
	}
	
	/**
	 * Writes static fields, so the new periods apply to every BeaconManager.
	 */
	public void setBackgroundScanPeriod(long scanPeriodMillis,long waitTimeMillis){
		backgroundscanPeriod = scanPeriodMillis;
		backgroundwaitTime = waitTimeMillis;
	}
	
	public void setForegroundScanPeriod(long scanPeriodMillis,long waitTimeMillis){
		foregroundscanPeriod = scanPeriodMillis;
		foregroundwaitTime = waitTimeMillis;
	}
	
	public void startMonitoring(Region region) {	
		regions.add(region);
	}
	
	/**
	 * Region does not override equals, so this removes only the same instance that was added, and
	 * only its first occurrence if it was added twice.
	 */
	public void stopMonitoring(Region region) {
		regions.remove(region);
	}
	
	public void startRanging(Region region) {
		
	}
	
	public void stopRanging(Region region) {
		
	}
	
	/**
	 * Assigns a static field through this, so one listener is held for all instances.
	 */
	public void setErrorListener(BeaconManager.ErrorListener listener) {
		this.errorlistener = listener;
	}
	
	public void setMoniteringListener(BeaconManager.MonitoringListener listener) {
		this.monitoringlistner = listener;
	}
	
	public void setRangingListener(BeaconManager.RangingListener listener) {
		this.ranginglistener = listener;
	}
	
	public interface ServiceReayCallback{
		public void onServiceReady();
	}
	
	public interface MonitoringListener {
		void onEnteredRegion(Region region);
		void onExitRegion(Region region);
	}
	
	public interface RangingListener {
		void onBeaconsDiscovered(Region region,List<Beacon> beacons);
	}
	
	public interface ErrorListener {
		void onError(int errorCode);
	}
	
	public void addToastView() {
		
	}

}
