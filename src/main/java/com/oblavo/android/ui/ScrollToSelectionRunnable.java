/*
 * Restores a saved scroll position in the merchant list, then marks it as used.
 */
package com.oblavo.android.ui;

    class ScrollToSelectionRunnable implements Runnable {
        final SelectMerchantFragment fragment;

        ScrollToSelectionRunnable(SelectMerchantFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            // The restore waits until the fragment has a view and the list holds more than one
            // row. Otherwise listPosition keeps its value, so the next data change posts this
            // runnable again.
            if (fragment.getView() != null && fragment.getListView().getCount() > 1) {
                fragment.getListView().setSelection(fragment.listPosition);
                // Setting -1 tells MerchantDataSetObserver that nothing is pending, so later
                // changes stop scrolling.
                fragment.listPosition = -1;
            }
        }
    }
