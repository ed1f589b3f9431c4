/*
 * Contract for sponsor lookup, image retrieval, expiry cleanup and saving, plus shared constants:
 * the base URL that stored image paths are appended to, and intent name strings.
 */
package com.oblavo.android.service.sponsor;

import android.graphics.Bitmap;

import com.oblavo.android.model.Sponsor;

public interface SponsorService
{
	public static final String CARDSTAR_ASSETS_URL = "http://cardstar-assets.s3.amazonaws.com/";

	public static final String SPONSOR_INTENT = "sponsor";
	public static final String BACKGROUND_DOWNLOAD_FINISH = "sponsor_background_finished";
	public static final String BANNER_DOWNLOAD_FINISH = "sponsor_banner_finished";

	Sponsor getFirstSponsorForHomePage();

	Bitmap getSponsorBanner(Sponsor sponsor);

	Bitmap getSponsorBackground(Sponsor sponsor);

	void deleteExpiredSponsors();

	void persist(Sponsor sponsor);
}
