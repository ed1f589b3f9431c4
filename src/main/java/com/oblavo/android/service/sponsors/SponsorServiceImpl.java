package com.oblavo.android.service.sponsors;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.oblavo.android.util.StringUtils;
import com.oblavo.android.model.Receipt;
import com.oblavo.android.service.CacheStorage;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.File;
import java.util.Date;

import roboguice.util.Ln;

/**
 * Manages sponsors.
 */
@Singleton
class SponsorServiceImpl implements SponsorService {

    @Inject
    private SponsorDao sponsorDao;

    @Inject
    private final Provider<CacheStorage> cacheStorageProvider;

    private final String imageDir;

    /**
     * Creates a new {@link SponsorService}.
     *
     * @param cacheStorageProvider Provider of the cache storage.
     */
    @Inject
    public SponsorServiceImpl(Provider<CacheStorage> cacheStorageProvider) {
        this.cacheStorageProvider = cacheStorageProvider;
        CacheStorage service = cacheStorageProvider.get();
        // Resolved once, at construction. File names are appended directly to this path, so the
        // cache path must end with a separator.
        this.imageDir = service.getCachePath() + "SponsorImages/";
    }

    /**
     * Gets a banner as a {@link android.graphics.Bitmap}.
     *
     * @param sponsor The sponsor.
     * @return The image.
     */
    @Override
    public Bitmap getBannerImage(Receipt sponsor) {
        return loadImage(sponsor, "-banner", sponsor.getBannerUrl());
    }

    /**
     * Gets a background image as a {@link android.graphics.Bitmap}.
     *
     * @param sponsor The sponsor.
     * @return The background, or null.
     */
    @Override
    public Bitmap getBackgroundImage(Receipt sponsor) {
        return loadImage(sponsor, "-background", sponsor.getBackgroundUrl());
    }

    @Override
    public void removeExpired() {
        // One timestamp is used for both the query and the delete, so image cleanup and row
        // deletion cover the same set of sponsors.
        long utc = new Date().getTime();
        Cursor c = null;
        try {
            c = sponsorDao.queryExpired(utc);
            if (c != null) {
                int identifierIndex = c.getColumnIndex("Identifier");
                int titleIndex = c.getColumnIndex("Title");
                int bannerIndex = c.getColumnIndex("BannerUrl");
                int bgIndex = c.getColumnIndex("BackgroundUrl");

                while (c.moveToNext()) {
                    String title = c.getString(titleIndex);
                    String identifier = c.getString(identifierIndex);
                    // Image files are only looked for when the sponsor has a URL for them.
                    if (!TextUtils.isEmpty(c.getString(bannerIndex))) {
                        deleteImage(title, identifier, "-banner");
                    }
                    if (!TextUtils.isEmpty(c.getString(bgIndex))) {
                        deleteImage(title, identifier, "-background");
                    }
                }
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        // Rows are deleted only after their images, because the image paths are derived from these
        // rows.
        sponsorDao.deleteExpired(utc);
    }

    private void deleteImage(String title, String identifier, String suffix) {
        String imgPath = imagePath(title, identifier, suffix);
        File imgFile = new File(imgPath);
        if (imgFile.exists()) {
            imgFile.delete();
        }
    }

    /**
     * Loads a cached sponsor image, starting its download if it is not cached.
     *
     * @param sponsor The sponsor.
     * @param suffix Dynamically generated file name suffix (before the extension).
     * @param urlPath The path to the resource to download.
     * @return The image as a {@link Bitmap}.
     */
    private Bitmap loadImage(Receipt sponsor, String suffix, String urlPath) {
        CacheStorage service = cacheStorageProvider.get();
        String imagePath = imagePath(sponsor.getTitle(), sponsor.getIdentifier(), suffix);
        Bitmap image = service.getBitmapFromFile(new File(imagePath));
        // On a cache miss, a download is started and null is returned for this call. The image can
        // only be returned by a later call, once it is on disk.
        if (image == null) {
            String imageUrl = "http://sponsor-assets.example/" + urlPath;
            service.downloadImageToFileName(imageUrl, imageDir, imagePath, false);
            Ln.i("Downloading sponsor image: " + imageUrl);
        }
        return image;
    }

    /**
     * Builds the name as identifier + sanitized title + suffix + ".gif". For example, identifier
     * "12" with suffix "-banner" gives "12<title>-banner.gif". Loading and deleting both go
     * through this method, so their paths stay the same.
     */
    private String imagePath(String title, String identifier, String suffix) {
        title = StringUtils.keepLetters(title);
        title = identifier + title + suffix + ".gif";
        return imageDir + title;
    }

    @Override
    public Receipt nextSponsor() {
        return sponsorDao.findAppSponsor();
    }

    @Override
    public void saveSponsor(Receipt receipt) {
        // Identifier is the uniqueness key. An existing sponsor is never updated through this
        // method.
        if (!sponsorDao.existsByIdentifier(receipt.getIdentifier())) {
            sponsorDao.save(receipt);
        }
        else {
            Ln.d("Sponsor (" + receipt.getTitle() + ") already exists.");
        }
    }
}
