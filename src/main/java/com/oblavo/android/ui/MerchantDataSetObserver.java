package com.oblavo.android.ui;

import android.database.DataSetObserver;

    class MerchantDataSetObserver extends DataSetObserver {
        final SelectMerchantFragment fragment;

        MerchantDataSetObserver(SelectMerchantFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onChanged() {
            // A listPosition of -1 means nothing to restore. Otherwise scrollRunnable runs 100 ms
            // after each data change.
            if (fragment.listPosition != -1) {
                fragment.handler.postDelayed(fragment.scrollRunnable, 100);
            }
        }
    }
