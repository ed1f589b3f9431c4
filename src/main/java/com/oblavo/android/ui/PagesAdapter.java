/*
 * Backs a view pager with a fixed set of prebuilt fragments, each paired by array index with a tab
 * title and a tab icon resource id. The constructor rejects arrays of unequal length, so one
 * position is valid for the title, icon and fragment lookups alike, from 0 up to getCount() minus
 * one.
 */
package com.oblavo.android.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import roboguice.util.Ln;

public class PagesAdapter extends FragmentStatePagerAdapter {
	
	private final int[] _tabIconIds;
	private final String[] _tabTitles;
	private final Fragment[] _fragments;
	
	public PagesAdapter(FragmentManager fm, int[] tabIconIds, String[] tabTitles, Fragment[] fragments) {
    	super(fm);
    	if (tabTitles.length != fragments.length) {
    		throw new IllegalArgumentException("The number of tab titles and fragments must match");
    	}
    	if (tabIconIds.length != fragments.length) {
    		throw new IllegalArgumentException("The number of tab icon ids and fragments must match");
    	}
    	// The arrays are stored as passed, not copied, so later changes to the caller's arrays
    	// show through here.
    	_tabIconIds = tabIconIds;
    	_tabTitles = tabTitles;
    	_fragments = fragments;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return _tabTitles[position];
    }
    
    public int getPageIconId(int position) {
        return (_tabIconIds[position]);
    }

    @Override
    public int getCount() {
      return _fragments.length;
    }

    @Override
    public Fragment getItem(int position) {
      Ln.d("getItem returning " + _fragments[position]);
      return _fragments[position];
    }
  }
