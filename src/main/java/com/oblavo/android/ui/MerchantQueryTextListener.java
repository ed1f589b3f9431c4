package com.oblavo.android.ui;

import com.actionbarsherlock.widget.SearchView;

    class MerchantQueryTextListener implements SearchView.OnQueryTextListener {
        final SelectMerchantFragment fragment;

        MerchantQueryTextListener(SelectMerchantFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Moves focus off the search box, then filters again with the submitted text. Returning
         * true marks the submit as handled.
         */
        @Override
        public boolean onQueryTextSubmit(String s) {
            // User press Enter
            // First, change focus to the list (removes focus from search box)
            fragment.getListView().requestFocus();

            // Then apply filter
            fragment.adapter.getFilter().filter(s);

            return true;
        }

        /**
         * Filters on every keystroke, so the list is already current when the query is submitted.
         */
        @Override
        public boolean onQueryTextChange(String s) {
            // User types
            fragment.adapter.getFilter().filter(s);

            return true;
        }
    }
