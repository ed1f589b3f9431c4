/*
 * Supplies the cursor for the merchant list's filter. Each filter pass queries by the fragment's
 * current category and the typed term. It also keeps the fragment's A–Z AlphabetIndexer pointed at
 * the newest cursor.
 */
package com.oblavo.android.ui;

import android.database.Cursor;
import android.widget.AlphabetIndexer;
import android.widget.FilterQueryProvider;

    class MerchantFilterQueryProvider implements FilterQueryProvider {
        final SelectMerchantFragment fragment;

        MerchantFilterQueryProvider(SelectMerchantFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public Cursor runQuery(CharSequence filterTerm) {
            // A null filter term is passed on as null rather than as an empty string.
            Cursor cursor = fragment.merchantStore.queryByNameAndCategory(fragment.category, filterTerm == null ? null : filterTerm.toString());

            // The first pass creates the indexer over the Name column and hands it to
            // headerAdapter. Later passes only swap in the new cursor, so section positions follow
            // the filtered rows.
            if (fragment.alphabetIndexer == null) {
                fragment.alphabetIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex("Name"), "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
                fragment.headerAdapter.setIndexer(fragment.alphabetIndexer);
            } else {
                fragment.alphabetIndexer.setCursor(cursor);
            }

            return cursor;
        }
    }
