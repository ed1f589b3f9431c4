/*
 * Resets SelectMerchantFragment's search state when a MerchantSelectedEvent arrives. A null
 * category is stored as is; CategoryClickListener sends one for its non-cursor row.
 */
package com.oblavo.android.ui;

import roboguice.event.EventListener;

    class MerchantSelectedEventListener implements EventListener {
        final SelectMerchantFragment fragment;

        MerchantSelectedEventListener(SelectMerchantFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onEvent(Object event) {
            onMerchantSelected((MerchantSelectedEvent) event);
        }

        public void onMerchantSelected(MerchantSelectedEvent event) {
            fragment.category = event.getCategory();
            fragment.searchQuery = "";
            fragment.searchQueryHint = event.getPrompt();
            fragment.updateSearchView();
            // The filter is rerun with the new category and an empty query. Then the list jumps to
            // row 0 so the new result set starts at the top.
            fragment.adapter.getFilter().filter(fragment.searchQuery);
            fragment.getListView().setSelection(0);
        }
    }
