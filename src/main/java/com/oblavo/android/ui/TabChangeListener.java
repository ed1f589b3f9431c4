/*
 * Listens for TabHost tab changes for TabbedPagerFragment. onTabChanged leaves the fragment's
 * state untouched.
 */
package com.oblavo.android.ui;

import android.widget.TabHost;

    class TabChangeListener implements TabHost.OnTabChangeListener {
        final TabbedPagerFragment fragment;

        TabChangeListener(TabbedPagerFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onTabChanged(String tabId) {
        }
    }
