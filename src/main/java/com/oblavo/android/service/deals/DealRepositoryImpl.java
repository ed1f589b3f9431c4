/*
 * Applies rules around DealDao and keeps the on-disk banner cache in step with it. saveDeal drops
 * deals for unknown merchants, for merchants the user holds no card for, and deals that have
 * expired, before delegating. purgeExpired deletes the cached banner files of expiring deals and
 * then their rows. getBanner picks the normal or high-density banner path, and loadBanner maps it
 * to a .jpg under bannerDir, downloading the image on a cache miss. The remaining methods pass
 * straight through to the DAO.
 */
package com.oblavo.android.service.deals;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.oblavo.android.model.Offer;
import com.oblavo.android.service.CacheStorage;
import com.oblavo.android.service.cards.CardStore;
import com.oblavo.android.service.merchants.MerchantRepository;
import com.oblavo.android.util.StringUtils;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import roboguice.util.Ln;

class DealRepositoryImpl implements DealRepository {
	@Inject
	private DealDao dealDao;

	@Inject
	private MerchantRepository merchantManager;

	@Inject
	private CardStore cardManager;

	private final Provider<CacheStorage> cacheStorageProvider;
	private final String bannerDir;
	private final int screenDensity;

	@Inject
	private DealRepositoryImpl(Application app,
			Provider<CacheStorage> cacheStorageProvider) {
		this.cacheStorageProvider = cacheStorageProvider;
		// Banner files live in a banners/ folder inside the cache path, and isInBannerDir checks
		// candidate files against this directory.
		bannerDir = this.cacheStorageProvider.get().getCachePath() + "banners/";
		screenDensity = app.getResources().getDisplayMetrics().densityDpi;
	}

	@Override
	public void purgeExpired() {
		// One timestamp serves both the title lookup and deleteExpired, so both steps use the same
		// cutoff.
		long now = new Date().getTime();
		Cursor deals = dealDao.getExpiredDeals(now);
		try {
			if (deals != null) {
				int titleIndex = deals.getColumnIndex("Title");
				while (deals.moveToNext()) {
					// Files are named from titles, and the rows must still exist here to supply
					// those titles, so this loop runs before deleteExpired.
					deleteCachedBanner(deals.getString(titleIndex), "-banner");
					deleteCachedBanner(deals.getString(titleIndex),
							"-background");
				}
			}
		} finally {
			if (deals != null) {
				deals.close();
			}
		}

		dealDao.deleteExpired(now);
	}

	@Override
	public void deleteAll() {
		dealDao.deleteAll();
	}

	@Override
	public void markViewed(String dealId) {
		dealDao.markViewed(dealId);
	}

	@Override
	public void hideDeals(String[] offerIds) {
		dealDao.hideDeals(offerIds);
	}

	@Override
	public void hideDeal(String offerId) {
		dealDao.hideDeal(offerId);
	}

	@Override
	public void saveDeal(Offer deal) {
		// Merchant checks are skipped for the one exempt ads merchant name; any other merchant
		// must both be found and appear on one of the user's cards.
		String merchantName = deal.getMerchantName();
		// The app's own ads are always accepted
		if (!merchantName.equals("CardStarAds")) {
			// If merchant doesn't exist anymore, skip this deal
			if (merchantManager.findMerchant(merchantName) == null) {
				Ln.d("Deal (" + merchantName + ":" + deal.getTitle()
						+ ") ignored; Merchant wasn't found.");
				return;
			}

			if (!cardManager.hasMerchant(merchantName)) {
				Ln.d("Deal (" + merchantName + ":" + deal.getTitle()
						+ ") ignored; user doesn't have a card with merchant.");
				return;
			}
		}

		// Example: a deal whose Expires is one millisecond before now, or whose Identifier is
		// 'expired' in any letter case, is dropped before reaching the DAO.
		long now = new Date().getTime();
		if (now > deal.getExpires()
				|| deal.getIdentifier().equalsIgnoreCase("Expired")) {
			Ln.d("Deal (" + merchantName + ":" + deal.getTitle()
					+ ") ignored; expired.");
			return;
		}

		dealDao.saveDeal(deal);
	}

	@Override
	public Bitmap getBanner(Offer offer) {
		String banner = offer.getBanner();
		// DENSITY_HIGH is 240 dpi, so a 240 or 320 dpi screen uses the high-density banner when
		// one exists.
		if (screenDensity >= DisplayMetrics.DENSITY_HIGH && offer.hasHiBanner()) {
			banner = offer.getHiBanner(); // high-density quality
		}

		if (banner == null)
			return null;

		return loadBanner(banner, "-banner");
	}

	private Bitmap loadBanner(String urlPath, String namePart) {
		CacheStorage cacheStorage = cacheStorageProvider.get();
		// Example: 'deals/summer.png' becomes bannerDir + 'summer.jpg', which is the text after
		// the first slash, cut at its first dot, with .jpg appended. A path with no slash keeps
		// its whole name.
		String bannerFileName = urlPath.substring(urlPath.indexOf("/") + 1);
		int extensionIndex = bannerFileName.indexOf(".");
		String bannerPath = bannerDir + bannerFileName.substring(0, extensionIndex)
				+ ".jpg";
		File bannerFile = new File(bannerPath);
		// Refuses any name whose resolved location leaves bannerDir, such as one built with '..'
		// segments, before anything is read or downloaded.
		if (!isInBannerDir(bannerFile)) {
			Ln.w("Banner path outside of banner directory ignored: " + urlPath);
			return null;
		}

		Bitmap bitmap = cacheStorage.getBitmapFromFile(bannerFile);
		// On a cache miss the image is downloaded to bannerPath and read again; if the file still
		// can't be read, null is returned.
		if (bitmap == null) {
			// Load the banner from the web
			cacheStorage.downloadImageToFileName(
					"http://deal-assets.example/" + urlPath,
					bannerDir, bannerPath, false);
			bitmap = cacheStorage.getBitmapFromFile(bannerFile);
		}

		return bitmap;
	}

	private boolean isInBannerDir(File file) {
		try {
			// The trailing separator keeps a sibling folder whose name merely starts with the same
			// text from matching. An IOException while resolving the paths counts as outside.
			String base = new File(bannerDir).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private void deleteCachedBanner(String title, String namePart) {
		// Rebuilds the cached name from the title kept to letters plus the suffix; a file that
		// doesn't exist is skipped.
		title = StringUtils.keepLetters(title);
		String bannerPath = bannerDir + title + namePart + ".jpg";
		File bannerFile = new File(bannerPath);
		if (bannerFile.exists()) {
			bannerFile.delete();
		}
	}

	@Override
	public boolean redeemDeal(Offer offer) {
		return dealDao.redeemDeal(offer);
	}

	@Override
	public Offer findDeal(String dealId) {
		return dealDao.findDeal(dealId);
	}

	@Override
	public ArrayList<Offer> findDealsByMerchant(String merchantName) {
		return dealDao.findDealsByMerchant(merchantName);
	}

	@Override
	public ArrayList<Offer> getNotifiableDeals() {
		return dealDao.getNotifiableDeals();
	}

	@Override
	public int countUnviewedNotifications(){
		return dealDao.countUnviewedNotifications();
	}
}
