/*
 * Connects action-bar tab selection to TabbedPagerFragment's pager. A selected tab's position is
 * forwarded to selectPage with sync set, so the ViewPager moves to match.
 */
package com.oblavo.android.ui;

import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;

    class TabListener implements ActionBar.TabListener {
        final TabbedPagerFragment fragment;

        /**
         * TabbedPagerFragment sets this to true while it rebuilds the tabs, so the automatic
         * selection of a newly added tab does not move the pager.
         */
        public boolean suppressSelection;

        TabListener(TabbedPagerFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Nothing to do...
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Nothing to do...
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (!suppressSelection) {
                fragment.selectPage(tab.getPosition(), true);
            }
        }
    }
