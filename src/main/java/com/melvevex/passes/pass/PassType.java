package com.melvevex.passes.pass;

/**
 * "eventTicket" and "sportingEventTicket" both map to EventTicket. boardingPass has no entry
 * because the parser rejects it.
 */
public enum PassType
    {
        /**
         * Coupon pass
         */
        Coupon,

        /**
         * Generic pass
         */
        Generic,

        /**
         * Store Card pass
         */
        StoreCard,

        /**
         * Event Ticket pass
         */
        EventTicket
    }
