package com.oblavo.android.service.sponsors;

import android.graphics.Bitmap;

import com.oblavo.android.model.Receipt;

/**
 * Manages sponsors.
 */
public interface SponsorService {

    /**
     * Gets the next sponsor to show based on UTC time.
     * 
     * @return The next sponsor to show, or null.
     */
    Receipt nextSponsor();

    /**
     * Gets the sponsor's banner image if it exists, or
     * attempts to download it if it doesn't.
     * 
     * @param sponsor The sponsor.
     * @return The banner as a {@link Bitmap}, or null.
     */
    Bitmap getBannerImage(Receipt sponsor);

    /**
     * Gets the sponsor's background image if it exists, or
     * attempts to download it if it doesn't.
     * 
     * @param sponsor The sponsor.
     * @return The background as a {@link Bitmap}, or null.
     */
    Bitmap getBackgroundImage(Receipt sponsor);

    /**
     * Saves a sponsor.
     * 
     * @param receipt The sponsor to save.
     */
    void saveSponsor(Receipt receipt);

    /**
     * Queries data for all sponsors with end dates in the past, removing their
     * associated banner and background images, then deletes them from the data store.
     */
    void removeExpired();
}
