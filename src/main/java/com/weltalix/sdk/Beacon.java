/*
 * Holds one beacon sighting as values set once in the constructor and read through getters.
 * Utils.beaconFromLeScan builds it from a parsed scan record: the proximity UUID as a hex string,
 * name and MAC address, major and minor, the 1 m measured power, the received RSSI and a computed
 * distance. It extends Observable and implements Parcelable.
 */
package com.weltalix.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Observable;

public class Beacon extends Observable implements Parcelable {
	private String uuid; //proximity uuid
	private String mac_address;
	private String device_name;
	private int device_major;
	private int device_minor;
	private int device_measuredpower; //1m의 측정거리(실제값).
	private int device_rssi;//어드버타이즈 전송신호값
	private double device_accuracy;//계산된 거리값

	
	/**
	 * Parameter order is name and then MAC address, which is not the field order, so callers such
	 * as Utils.beaconFromLeScan must pass them in exactly this order.
	 */
	public Beacon(String proximityUUID, String name, String macAddress,int major, int minor, int measuredPower, int rssi, double accuracy) {
		this.uuid = proximityUUID;
		this.device_name= name;
		this.mac_address = macAddress;
		this.device_major = major;
		this.device_minor = minor;
		this.device_measuredpower = measuredPower;
		this.device_rssi = rssi;
		this.device_accuracy = accuracy;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
	}
	
	public String getMacAddress(){
		return mac_address;
	}
	
	public String getName() {
		return device_name;
	}

	public String getproximityUUID() {
		return uuid;
	}

	public int getMajor() {
		return device_major;
	}
	
	public int getMinor() {
		return device_minor;
	}

	public int getRssi() {
		return device_rssi;
	}
	
	public int getMeasuredPower() {
		return device_measuredpower;
	}
	
	public double getAccuracy() {
		return device_accuracy;
	}
	
}
