/*
 * When run, it only releases the fragment's wake lock; releaseWakeLock does the work.
 */
package com.oblavo.android.ui;

    class CardDetailsRefreshRunnable implements Runnable {
        final CardDetailsFragment fragment;

        CardDetailsRefreshRunnable(CardDetailsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            fragment.releaseWakeLock();
        }
    }
