/*
 * SQLite access for the Sponsors table through one writable database, opened when the singleton is
 * built. Reads map rows to Sponsor objects by column position, so ALL_COLUMNS and
 * createSponsorFromCursor must stay in the same order. Active sponsors satisfy StartDate < now <
 * EndDate, and expired ones satisfy EndDate < now; SponsorServiceImpl reads the expired ones as a
 * cursor before deleting them.
 */
package com.oblavo.android.service.sponsor;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.oblavo.android.data.CardStarDatabaseHelper;
import com.oblavo.android.model.Sponsor;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

@Singleton
public class SponsorStore
{
	private static final String TABLE_NAME = "Sponsors";

	/**
	 * Order matters: createSponsorFromCursor reads index 0 as _ID through index 11 as SponsorType.
	 */
	private static final String[] ALL_COLUMNS =
	{
			BaseColumns._ID, "Identifier", "Type", "BannerUrl",
			"BackgroundUrl", "Title", "Link", "ActionLabel",
			"StartDate", "EndDate", "CallToAction", "SponsorType"
	};

	/**
	 * Only the fields needed to find and delete a sponsor's image files.
	 */
	private static final String[] EXPIRED_SPONSOR_COLUMNS =
	{
			BaseColumns._ID, "Identifier", "Title", "BannerUrl",
			"BackgroundUrl"
	};

	private final SQLiteDatabase _database;

	@Inject
	SponsorStore(Provider<CardStarDatabaseHelper> databaseHelperProvider)
	{
		final CardStarDatabaseHelper databaseHelper = databaseHelperProvider.get();
		_database = databaseHelper.getWritableDatabase();
	}

	/**
	 * Returns the first sponsor of the category whose start is before now and whose end is after
	 * now, with both bounds exclusive, or null if none.
	 */
	Sponsor getFirstSponsorForCategory(final String category)
	{
		final long currentTime = System.currentTimeMillis();
		final String currentTimeStr = Long.toString(currentTime);

		// No ORDER BY is given, so which matching row comes first is left to SQLite.
		final Cursor c = _database.query(TABLE_NAME, ALL_COLUMNS, "EndDate > ? AND StartDate < ? AND Type = ?", new String[]
		{
				currentTimeStr, currentTimeStr, category
		}, null, null, null);

		try
		{
			if (c.moveToFirst())
			{
				return createSponsorFromCursor(c);
			}

			return null;
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}

	/**
	 * Home page sponsors are those whose Type is "App".
	 */
	Sponsor getFirstSponsorForHomePage()
	{
		return getFirstSponsorForCategory("App");
	}

	boolean hasSponsorWithIdentifier(final String identifier)
	{
		final String[] columns =
		{
			"Identifier"
		};

		final Cursor c = _database.query(TABLE_NAME, columns, "Identifier=?", new String[]
		{
			identifier
		}, null, null, null);

		try
		{
			// Any number of matching rows above zero makes this true.
			return c.getCount() > 0;
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

	}

	void persist(final Sponsor sponsor)
	{
		final ContentValues values = new ContentValues();
		values.put("Identifier", sponsor.getIdentifier());
		values.put("Type", sponsor.getType());
		values.put("BannerUrl", sponsor.getBannerUrl());
		values.put("BackgroundUrl", sponsor.getBackgroundUrl());
		values.put("Title", sponsor.getTitle());
		values.put("Link", sponsor.getLink());
		values.put("ActionLabel", sponsor.getActionLabel());
		values.put("StartDate", sponsor.getStartDate());
		values.put("EndDate", sponsor.getEndDate());
		values.put("CallToAction", sponsor.getCallToAction());
		values.put("SponsorType", sponsor.getSponsorType());

		// An id of -1 marks a sponsor not yet stored, so it is inserted and given the new row id;
		// SQLiteDatabase.insert returns -1 on error, which leaves the marker in place. Any other
		// id updates the row with that _ID.
		if (sponsor.getId() == -1)
		{
			sponsor.setId(_database.insert(TABLE_NAME, null, values));
		}
		else
		{
			_database.update(TABLE_NAME, values, BaseColumns._ID + "=?", new String[]
			{
				Long.toString(sponsor.getId())
			});
		}
	}

	Sponsor getSponsor(final String sponsorId)
	{
		Sponsor sponsor = null;

		Cursor c = _database.query(TABLE_NAME, ALL_COLUMNS, "Identifier=?", new String[]
		{
			sponsorId
		}, null, null, null);

		try
		{
			if (c.moveToFirst())
			{
				sponsor = createSponsorFromCursor(c);
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		return sponsor;
	}

	Cursor getExpiredSponsorsCursor(final long currentTime)
	{
		// The caller owns the returned cursor and must close it.
		final Cursor c = _database.query(TABLE_NAME, EXPIRED_SPONSOR_COLUMNS, "EndDate < ?",
				new String[]
				{
					Long.toString(currentTime)
				}, null, null, null);

		return c;
	}

	void deleteExpiredSponsors(final long currentTime)
	{
		// Uses the same strict comparison as getExpiredSponsorsCursor. A sponsor whose EndDate
		// equals the time passed in is neither active nor deleted.
		_database.delete(TABLE_NAME, "EndDate < ?", new String[]
		{
			Long.toString(currentTime)
		});
	}

	/**
	 * Expects a cursor positioned on a row fetched with ALL_COLUMNS; any other projection would
	 * put wrong values in the fields.
	 */
	private Sponsor createSponsorFromCursor(final Cursor c)
	{
		final Sponsor sponsor = new Sponsor();

		sponsor.setId(c.getLong(0));
		sponsor.setIdentifier(c.getString(1));
		sponsor.setType(c.getString(2));
		sponsor.setBannerUrl(c.getString(3));
		sponsor.setBackgroundUrl(c.getString(4));
		sponsor.setTitle(c.getString(5));
		sponsor.setLink(c.getString(6));
		sponsor.setActionLabel(c.getString(7));
		sponsor.setStartDate(c.getLong(8));
		sponsor.setEndDate(c.getLong(9));
		sponsor.setCallToAction(c.getString(10));
		sponsor.setSponsorType(c.getString(11));

		return sponsor;
	}
}
