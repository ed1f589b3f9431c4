package com.melvevex.passes.pass;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Parallel lists: index i in every list describes the same pass. add must append to all seven
 * together, or the getters disagree.
 */
public class NearbyPasses {
	private ArrayList<String> authorities = new ArrayList<String>();
	private ArrayList<String> typeIdentifiers = new ArrayList<String>();		
	private ArrayList<String> serialNumbers = new ArrayList<String>();		
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<String> messages = new ArrayList<String>();
	private ArrayList<Boolean> nearby = new ArrayList<Boolean>();
	private ArrayList<Boolean> notifyLocation = new ArrayList<Boolean>();
	
	public void add(String authority, String typeIdentifier, String serialNumber, String name, String message, boolean isNearby, boolean notifiesLocation) {
		authorities.add(authority);
		typeIdentifiers.add(typeIdentifier);
		serialNumbers.add(serialNumber);
		names.add(name);
		messages.add(message);
		nearby.add(isNearby);
		notifyLocation.add(notifiesLocation);
	}
	
	/**
	 * Taken from typeIdentifiers, which is valid because add keeps every list the same length.
	 */
	public int size() {
		return typeIdentifiers.size();
	}	

	public String getAuthority(int index) {
		return authorities.get(index);
	}
	
	public String getTypeIdentifier(int index) {
		return typeIdentifiers.get(index);
	}

	public String getSerialNumber(int index) {
		return serialNumbers.get(index);
	}

	public String getName(int index) {
		return names.get(index);
	}

	public String getMessage(int index) {
		return messages.get(index);
	}

	public boolean isNearby(int index) {
		return nearby.get(index);
	}

	public boolean notifiesLocation(int index) {
		return notifyLocation.get(index);
	}
	
	/**
	 * Each segment is encoded, so a slash stays inside its segment. With no scheme set, authority
	 * "a", type "t" and serial "s" give "/a/t/s".
	 */
	public Uri getUri(int index) {
		Uri.Builder builder = new Uri.Builder(); 
		builder.appendPath(authorities.get(index));
		builder.appendPath(typeIdentifiers.get(index));
		builder.appendPath(serialNumbers.get(index));
		return builder.build();
	}
}
