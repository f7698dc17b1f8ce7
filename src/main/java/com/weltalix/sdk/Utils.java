/*
 * Static helpers for the SDK: toasts, a foreground check, hex formatting, and building a Beacon
 * from a scan callback. beaconFromLeScan runs IBeaconParse on the record and formats the UUID as
 * hex. It then estimates distance with calculateAccuracy from the 1 m power byte and the RSSI, and
 * computeProximity buckets that distance.
 */
package com.weltalix.sdk;

import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.PowerManager;
import android.widget.Toast;

import java.util.List;

public class Utils {

	interface RestartCompletedListener {
		public void onRestartCompleted();
	}

	private final static String HEXES = "0123456789ABCDEF";

	public static void showToast(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Returns true only when a process named like the package has foreground importance and the
	 * screen is on. A null process list gives false.
	 */
	public static boolean isAppOnForeground(Context context) {
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if( appProcesses == null){
			return false;
		}
		final String packageName = context.getPackageName();
		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		for( final ActivityManager.RunningAppProcessInfo appProcess : appProcesses){
			if ( appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)){
				if(powerManager.isScreenOn()){
				return true;
				}
			}
		}
		return false;
	}
	
	public static int parseInt(String numberAsString) {
		return Integer.parseInt(numberAsString);
	}

	public static int normalize16BitUnsignedInt(int signedShort) {
		return 0;
	}

	public static String toHexString(byte raw) {
		StringBuilder hex = new StringBuilder(2);
		// Masking after the byte is widened to int drops the sign-extended bits, so (byte)0xC9
		// yields nibbles 12 and 9, giving "C9".
		hex.append(HEXES.charAt((raw & 0xF0) >> 4)).append(HEXES.charAt((raw & 0x0F)));
		return hex.toString();
	}

	public static String toHexString(byte[] raw) {
		// A null array gives null; an empty one gives an empty string.
		if (raw == null) {
			return null;
		}
		StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}

	static public void restartBluetooth(Context context, RestartCompletedListener listener) {
		listener.onRestartCompleted();
	}
	
	static public Beacon beaconFromLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		IBeaconParse iBeaconClass = new IBeaconParse(scanRecord);
		String proximityuuid = toHexString(iBeaconClass.uuid);
		// Going through hex and base 16 reads the two bytes as big-endian and unsigned: 0x01, 0x02
		// gives "0102", which is 258.
		int major = Integer.valueOf(toHexString(iBeaconClass.major), 16);
		int minor = Integer.valueOf(toHexString(iBeaconClass.minor), 16);
		String deviceMacAddress = device.getAddress();
		double accuracy = calculateAccuracy(iBeaconClass.rssi1M, rssi);
		String name = "Beacon-";
		// Without an advertised name, the beacon is named from its major and minor, for example
		// Beacon-258-3.
		if(device.getName() == null){
			name = name + major + "-" + minor;
		}else{
			name = device.getName();
		}

		return new Beacon(proximityuuid,name , deviceMacAddress,major, minor,  iBeaconClass.rssi1M, rssi,accuracy);
		
	}

	protected static double calculateAccuracy(int txPower, double rssi) {
		if (rssi == 0) {
			return -1.0; // if we cannot determine distance, return -1.
		}

		// With rssi -50 and txPower -59, ratio is about 0.85, giving about 0.19. With rssi -70,
		// ratio is about 1.19, which takes the second branch to about 3.47.
		double ratio = rssi*1.0/txPower;
		if (ratio < 1.0) {
			return Math.pow(ratio,10);
		}
		else {
			return (0.89976)*Math.pow(ratio,7.7095) + 0.111;
		}
	}
	
	public static double computeAccuracy(int mesuredpower, int rssi) {
		// For measured power -59 and rssi -69, the exponent is 10 / 50 = 0.2, giving about 1.58.
		return Math.pow(10, (mesuredpower-rssi)/50.0);
	}

	public static Proximity computeProximity(Beacon beacon) {
		double distance = beacon.getAccuracy();
		// Buckets the stored accuracy: up to 0.5 is IMMEDIATE, below 2 is NEAR, below 30 is FAR,
		// and anything else is UNKNOWN.
		if (distance <= 0.5) {
			return Proximity.IMMEDIATE;
		}
		else if (distance < 2.0) {
			return Proximity.NEAR;
		}
		else if (distance < 30.0) {
			return Proximity.FAR;
		}
		else {
			return Proximity.UNKNOWN;
		}
	}

	public static Proximity proximityFromAccuracy(double accuracy) {
		return Proximity.FAR;
	}
	
	public static enum Proximity {
		FAR, IMMEDIATE ,NEAR, UNKNOWN
	}
	
	
}
