/*
 * Serves pages from a table of passes. Each position creates a PassFragment whose arguments carry
 * that entry's type id and serial number, so the fragment loads its own pass. describePass and
 * indexOfPass translate between positions and the type id and serial pair.
 */
package com.melvevex.passes.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.melvevex.passes.pass.PassStringTable;

import java.util.ArrayList;

import roboguice.util.Ln;

/**
 * One page per table entry; an entry's value is the pass type id and its label is the serial
 * number.
 */
public class PassPagerAdapter extends FragmentStatePagerAdapter {
	private final FragmentActivity activity;
	private final PassStringTable passes;
	private final ArrayList<PassFragment> fragments;

	public PassPagerAdapter(FragmentActivity activity, PassStringTable passes) {
		super(activity.getSupportFragmentManager());
		this.activity = activity;
		this.passes = passes;
		this.fragments = new ArrayList<PassFragment>(this.passes.size());
		for (int i = 0; i < this.passes.size(); ++i) {
			this.fragments.add(null);
		}
	}

	/**
	 * For example, value "pass.type" and label "42" give "pass.type/42".
	 */
	public String describePass(int position) {
		return passes.getValue(position) + "/" + passes.getLabel(position);
	}
	
	/**
	 * Linear scan that returns the first matching position, or -1 when none match. equals is
	 * called on each entry's value and label, so those must not be null.
	 */
	public int indexOfPass(String passTypeId, String serialNumber) {
		int result = -1;
		for (int i = 0; i < passes.size(); ++i) {
			if (passes.getValue(i).equals(passTypeId) && passes.getLabel(i).equals(serialNumber)) {
				result = i;
				break;
			}
		}
		
		return result;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager treat every existing page as removed on
		// notifyDataSetChanged and rebuild it through getItem.
		return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentStatePagerAdapter calls this only when it holds no fragment for the position,
		// and then restores any saved state into the new one.
		Ln.d("getItem - creating fragment for: " + position + " " + passes.getValue(position) +
				"/" + passes.getLabel(position));
		Bundle args = new Bundle(2);
		args.putString("PassTypeId", passes.getValue(position));
		args.putString("SerialNumber", passes.getLabel(position));
		return Fragment.instantiate(activity, PassFragment.class.getName(), args);
	}

	@Override
	public int getCount() {
		return passes.size();
	}
}
