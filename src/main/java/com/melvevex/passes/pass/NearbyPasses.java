package com.melvevex.passes.pass;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Parallel lists: index i in every list describes the same pass. add must append to all seven
 * together, or the getters disagree.
 */
public class NearbyPasses {
	private ArrayList<String> typeIdentifiers = new ArrayList<String>();
	private ArrayList<String> serialNumbers = new ArrayList<String>();		
	private ArrayList<String> authorities = new ArrayList<String>();		
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<String> messages = new ArrayList<String>();
	private ArrayList<Boolean> alerts = new ArrayList<Boolean>();
	private ArrayList<Boolean> nearby = new ArrayList<Boolean>();
	
	public void add(String typeIdentifier, String id, String authority, String name, String message, boolean alert, boolean isNearby) {
		typeIdentifiers.add(typeIdentifier);
		serialNumbers.add(id);
		authorities.add(authority);
		names.add(name);
		messages.add(message);
		alerts.add(alert);
		nearby.add(isNearby);
	}
	
	/**
	 * Taken from serialNumbers, which is valid because add keeps every list the same length.
	 */
	public int size() {
		return serialNumbers.size();
	}	

	public String getTypeIdentifier(int index) {
		return typeIdentifiers.get(index);
	}
	
	public String getSerialNumber(int index) {
		return serialNumbers.get(index);
	}

	public String getAuthority(int index) {
		return authorities.get(index);
	}

	public String getName(int index) {
		return names.get(index);
	}

	public String getMessage(int index) {
		return messages.get(index);
	}

	public boolean isAlert(int index) {
		return alerts.get(index);
	}

	public boolean isNearby(int index) {
		return nearby.get(index);
	}
	
	/**
	 * Each segment is encoded, so a slash stays inside its segment. With no scheme set, type "t",
	 * serial "s" and authority "a" give "/t/s/a".
	 */
	public Uri getUri(int index) {
		Uri.Builder builder = new Uri.Builder(); 
		builder.appendPath(typeIdentifiers.get(index));
		builder.appendPath(serialNumbers.get(index));
		builder.appendPath(authorities.get(index));
		return builder.build();
	}
}
