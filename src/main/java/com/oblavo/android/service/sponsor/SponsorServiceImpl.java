/*
 * Sponsor service that keeps sponsor rows in SponsorStore and caches their banner and background
 * images as files under a fixed subdirectory of the FileService root. Image file names are built
 * from identifier, stripped title and a tag, so lookups, downloads and deletions all hit the same
 * path. Images are read from the file cache first and only requested from the assets URL when no
 * bitmap loads. Expiry cleanup reads the expired rows before deleting them, because the rows
 * supply the names of the files to remove.
 */
package com.oblavo.android.service.sponsor;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.oblavo.android.model.Sponsor;
import com.oblavo.android.service.FileService;
import com.oblavo.android.util.Text;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.File;
import java.util.Date;

import roboguice.util.Ln;

@Singleton
class SponsorServiceImpl implements SponsorService
{
	private static final String BANNER_TAG = "-banner";
	private static final String BACKGROUND_TAG = "-background";
	private static final String SPONSOR_IMAGE_SUBDIRECTORY = "SponsorImages/";

	private final Provider<FileService> _fileServiceProvider;
	private final String _sponsorImageDirectory;

	@Inject
	private SponsorStore _sponsorStore;

	@Inject
	public SponsorServiceImpl(final Provider<FileService> fileServiceProvider)
	{
		_fileServiceProvider = fileServiceProvider;
		final FileService fileService = _fileServiceProvider.get();

		// Resolved once at construction; every image path built later starts with this directory.
		_sponsorImageDirectory = fileService.getRootDirectory() + SPONSOR_IMAGE_SUBDIRECTORY;
	}

	@Override
	public Bitmap getSponsorBanner(final Sponsor sponsor)
	{
		return getSponsorImage(sponsor, BANNER_TAG, sponsor.getBannerUrl());
	}

	@Override
	public Bitmap getSponsorBackground(final Sponsor sponsor)
	{
		return getSponsorImage(sponsor, BACKGROUND_TAG, sponsor.getBackgroundUrl());
	}

	@Override
	public void deleteExpiredSponsors()
	{
		final Date date = new Date();
		final long currentTime = date.getTime();

		Cursor c = _sponsorStore.getExpiredSponsorsCursor(currentTime);

		try
		{
			if (c != null)
			{
				int identifierColumn = c.getColumnIndex("Identifier");
				int titleColumn = c.getColumnIndex("Title");
				int bannerUrlCol = c.getColumnIndex("BannerUrl");
				int backgroundUrlCol = c.getColumnIndex("BackgroundUrl");

				while (c.moveToNext())
				{
					final String title = c.getString(titleColumn);
					final String identifier = c.getString(identifierColumn);

					// A file is only looked for when the matching URL column is non-empty, since a
					// sponsor without that URL never had that image downloaded.
					if (!Text.isNullOrEmpty((c.getString(bannerUrlCol))))
					{
						deleteSponsorImage(title, identifier, BANNER_TAG);
					}
					if (!Text.isNullOrEmpty((c.getString(backgroundUrlCol))))
					{
						deleteSponsorImage(title, identifier, BACKGROUND_TAG);
					}
				}
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		// Rows are removed only after the cursor loop, because their identifier and title are
		// needed to rebuild the image file names; reusing currentTime keeps both steps on the same
		// EndDate cut-off.
		_sponsorStore.deleteExpiredSponsors(currentTime);
	}

	private void deleteSponsorImage(final String sponsorTitle, final String sponsorIdentifier, final String tag)
	{
		final String bitmapFileName = getSponsorBitmapFileName(sponsorTitle, sponsorIdentifier, tag);
		final File imageFile = new File(bitmapFileName);

		if (imageFile.exists())
		{
			imageFile.delete();
		}
	}

	/**
	 * Returns the cached bitmap or null. On a cache miss it asks FileService to download the image
	 * to the same file name and still returns null for this call, so the image only appears on a
	 * later call once the file exists.
	 */
	private Bitmap getSponsorImage(final Sponsor sponsor, final String tag, final String url)
	{

		final FileService fileService = _fileServiceProvider.get();

		final String fileName = getSponsorBitmapFileName(sponsor.getTitle(), sponsor.getIdentifier(), tag);
		final File imageBanner = new File(fileName);

		Bitmap bannerBitmap = fileService.getBitmapFromFile(imageBanner);
		if (bannerBitmap == null)
		{
			final String imageUrl = CARDSTAR_ASSETS_URL + url;
			fileService.downloadImageToFileName(imageUrl, _sponsorImageDirectory, fileName, false);
			Ln.i("Downloading sponsor image: " + imageUrl);
		}
		return bannerBitmap;
	}

	/**
	 * E.g. identifier "42", stripped title "Acme" and BANNER_TAG give the image directory plus
	 * "42Acme-banner.gif".
	 */
	private String getSponsorBitmapFileName(final String sponsorTitle, final String sponsorIdentifier,
			final String tag)
	{
		final String title = Text.stripNonAlphabeticCharacters(sponsorTitle);
		return _sponsorImageDirectory + sponsorIdentifier + title + tag + ".gif";
	}

	@Override
	public Sponsor getFirstSponsorForHomePage()
	{
		return _sponsorStore.getFirstSponsorForHomePage();
	}

	@Override
	public void persist(final Sponsor sponsor)
	{
		// Only new identifiers are stored; an existing row is left unchanged, even if the incoming
		// sponsor's fields differ.
		if (!_sponsorStore.hasSponsorWithIdentifier(sponsor.getIdentifier()))
		{
			_sponsorStore.persist(sponsor);
		}
		else
		{
			Ln.d("Sponsor (" + sponsor.getTitle() + ") already exists.");
		}
	}
}
