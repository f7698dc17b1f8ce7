/*
 * Describes a region to monitor by identifier, proximity UUID and optional major and minor,
 * together with its current State. It is Parcelable so that BeaconManager.startScan can put a list
 * of regions into an intent. The four-argument constructor starts the state at DETERMIT, while the
 * no-argument one leaves every field null.
 */
package com.weltalix.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class Region implements Parcelable{

	String device_identifier;
	String uuid; //proximity uuid
	Integer device_major;
	Integer device_minor;
	State regionState;
	
	/**
	 * Android looks up this field by the name CREATOR when it rebuilds Regions from a parcel.
	 */
	public static Creator<Region> CREATOR = new Creator<Region>(){
		//값을 다시 역직렬화를 하면서 새로운 객체를 생성해서 리턴해줌
		public Region createFromParcel(Parcel source) {
			return new Region(source);
		}
		
		public Region[] newArray(int size) {
			return new Region[size];
		}
	};
	
	public Region() {
	}
	
	public Region(Parcel in) {
		readFromParcel(in);
	}
	
	public Region(String identifier, String proximityUUID, Integer major,Integer minor) {
		this.device_identifier = identifier;
		this.uuid = proximityUUID;
		this.device_major = major;
		this.device_minor = minor;
		this.regionState = State.DETERMIT;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeString(device_identifier);
		dest.writeString(uuid);
		// written as values so that null major/minor keep the parcel layout aligned
		dest.writeValue(device_major);
		dest.writeValue(device_minor);
		dest.writeValue(regionState);
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes; changing one side without the other shifts
	 * every later field.
	 */
	private void readFromParcel(Parcel in) {
		ClassLoader loader = Region.State.class.getClassLoader();
		device_identifier = in.readString();
		uuid = in.readString();
		device_major = (Integer) in.readValue(loader);
		device_minor = (Integer) in.readValue(loader);
		regionState = (State) in.readValue(loader);
	}
	

	
	public String getIdentifier() {
		return device_identifier;
	}
	
	public Integer getMajor() {
		return device_major;
	}
	
	public Integer getMinor() {
		return device_minor;
	}
	
	public String getProximityUUID() {
		return uuid;
	}
	
	public void setState(State state) {
		this.regionState = state;
	}
	public State getState() {
		return regionState;
	}
	
	public enum State {
		INSIDE,OUTSIDE,DETERMIT
	}
}
