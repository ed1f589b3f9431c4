/*
 * Stores deals and their map locations in two SQLite tables, Deals and DealLocations, linked by
 * the deal's Identifier string. Reads that return Offers pass a Deals row and an optional
 * locations cursor to readDeal, which fills an Offer from whatever columns the query selected.
 * saveDeal upserts the deal row and then rebuilds its location rows inside one transaction.
 * deleteExpired and deleteAll likewise clear both tables together. All methods share one writable
 * database handle, fetched when the singleton is built.
 */
package com.oblavo.android.service.deals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.oblavo.android.db.CardsDatabaseHelper;
import com.oblavo.android.model.GeoPoint;
import com.oblavo.android.model.Offer;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.ArrayList;

import roboguice.util.Ln;

@Singleton
public class DealDao {
	/**
	 * Column projections for the queries below. Each deal projection aliases ROWID as _id because
	 * readDeal reads the deal's row id from that name. locationColumns is read by name in
	 * readDeal, so its order carries no meaning.
	 */
	private static final String[] titleColumns = new String[] { "ROWID AS _id",
			"Title" }, dealSummaryColumns = new String[] { "ROWID AS _id",
			"Identifier", "Title", "Description", "Type", "Icon", "IconHash",
			"HiIcon", "HiIconHash" }, dealColumns = new String[] {
			"ROWID AS _id", "Banner", "BannerHash", "HiBanner", "HiBannerHash",
			"Title", "Description", "Link", "PhoneNumber", "Type",
			"CallToAction", "Start", "End", "Expires", "Identifier", "Symbology",
			"BarcodeValue", "RedemptionCode", "MerchantName", "Icon",
			"IconHash", "HiIcon", "HiIconHash", "Flags", "Merchants",
			"Identifier" }, locationColumns = new String[] { "Latitude",
			"Longitude", "Radius" };
	private final SQLiteDatabase db;

	@Inject
	protected DealDao(Provider<CardsDatabaseHelper> provider) {
		// The writable database is fetched once at construction, and every user of the singleton
		// then shares that handle.
		db = provider.get().getWritableDatabase();
	}

	/**
	 * Looks up one deal by Identifier and attaches its saved locations. It returns null when no
	 * Deals row matches, and reads only the first matching row.
	 */
	Offer findDeal(String dealId) {
		Offer res = null;
		String[] keys = new String[] { dealId };
		// get deal cursor
		Cursor c = db.query("Deals", dealColumns, "Identifier=?", keys, null,
				null, null);
		// get deal locations cursor
		Cursor locs = db.query("DealLocations", locationColumns,
				"DealsIdentifier=?", keys, null, null, null);

		try {
			if (c.moveToFirst()) {
				// readDeal walks locs from before its first row, adding one GeoPoint per
				// DealLocations row; the finally block closes both cursors even if this throws.
				res = readDeal(c, locs);
			}
		} finally {
			if (c != null) {
				c.close();
			}
			if (locs != null) {
				locs.close();
			}
		}
		return res;
	}

	/**
	 * Returns the unredeemed deals for a merchant name, each with its locations, in query order;
	 * an unknown name gives an empty list.
	 */
	ArrayList<Offer> findDealsByMerchant(String merchName) {
		Cursor mainoffer = db.query("Deals", dealColumns,
				"MerchantName=? AND Redeemed=0", new String[] { merchName },
				null, null, null);
		try {
			// The Identifier column index is looked up once and then keys the location query for
			// each row.
			int colIndex = mainoffer.getColumnIndex("Identifier");
			ArrayList<Offer> detailoffers = new ArrayList<Offer>(
					mainoffer.getCount());
			// One extra DealLocations query runs per deal row, so a merchant with N deals costs
			// N+1 queries.
			while (mainoffer.moveToNext()) {
				String id = mainoffer.getString(colIndex);
				String[] idArg = new String[] { id };
				// get deal locations cursor
				Cursor locs = db.query("DealLocations", locationColumns,
						"DealsIdentifier=?", idArg, null, null, null);
				try {
					// readDeal reads the current row of mainoffer without moving it, so the outer
					// loop keeps its position; each locations cursor is closed right after use.
					detailoffers.add(readDeal(mainoffer, locs));
				} finally {
					locs.close();
				}
			}
			return detailoffers;
		} finally {
			mainoffer.close();
		}
	}

	/**
	 * Selects unhidden deals flagged Notification whose Merchants is NULL or contains some
	 * Cards.Merchant as a substring. A Link starting with getcard passes only when no card's
	 * Merchant matches the text after 'getcard:'. The IFNULL gives 0 when such a card exists and 1
	 * when the subquery finds none. Example: Link 'getcard:Acme' is dropped once the user holds an
	 * Acme card.
	 */
	ArrayList<Offer> getNotifiableDeals() {
		// get deal cursor
		Cursor c = db
				.rawQuery(
						"SELECT DISTINCT d0.ROWID AS _id, d0.Identifier, d0.Title, d0.Type, d0.Description, d0.Viewed FROM 'Deals' d0 WHERE d0.Flags LIKE '%Notification%' AND Hidden=0 AND (d0.Merchants IS NULL OR (SELECT 1 FROM Cards c1 WHERE d0.Merchants LIKE '%'||c1.Merchant||'%')) AND (d0.Link NOT LIKE 'getcard%' OR IFNULL((SELECT 0 FROM Cards c2 WHERE d0.Link= 'getcard:'||c2.Merchant), 1))",
						null);

		ArrayList<Offer> res = null;
		// A null cursor yields an empty list rather than null.
		if (c == null) {
			res = new ArrayList<Offer>();
		} else {
			res = new ArrayList<Offer>(c.getCount());
			while (c.moveToNext()) {
				// Only the few selected columns reach readDeal, and no locations are loaded for
				// these offers.
				res.add(readDeal(c, null));
			}
			c.close();
		}
		return res;
	}

	/**
	 * Counts the same deals getNotifiableDeals selects, narrowed to Viewed=0; the filters in the
	 * two queries must be changed together or the count and the list will disagree.
	 */
	int countUnviewedNotifications() {
		// get deal cursor
		Cursor c = db.rawQuery(
						"SELECT DISTINCT d0.ROWID AS _id FROM 'Deals' d0 WHERE d0.Flags LIKE '%Notification%' AND Hidden=0 AND Viewed=0 AND (d0.Merchants IS NULL OR (SELECT 1 FROM Cards c1 WHERE d0.Merchants LIKE '%'||c1.Merchant||'%')) AND (d0.Link NOT LIKE 'getcard%' OR IFNULL((SELECT 0 FROM Cards c2 WHERE d0.Link= 'getcard:'||c2.Merchant), 1))",
						null);
		try{
			// getCount runs the query and returns how many distinct row ids matched; the cursor is
			// closed in finally either way.
			return c.getCount();
		}finally{
			if(c!=null){
				c.close();
			}
		}
	}

	/**
	 * Both deletes share one transaction, so either both tables are emptied or, if a delete
	 * throws, neither change is kept.
	 */
	void deleteAll() {
		db.beginTransaction();
		try {
			db.delete("Deals", null, null);
			db.delete("DealLocations", null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Removes deals whose Expires is below time, together with their locations, in one
	 * transaction.
	 */
	void deleteExpired(long time) {
		db.beginTransaction();
		try {
			String[] args = new String[] { Long.toString(time) };
			// Locations must go first, because their subquery finds the expired Identifiers in
			// Deals, which would already be gone if the Deals delete ran first. Example: with time
			// 1000, a deal with Expires 999 loses its locations here and its row on the next line,
			// while one with Expires 1000 stays.
			db.execSQL("DELETE FROM DealLocations WHERE "
					+ "DealsIdentifier IN (SELECT Identifier FROM Deals WHERE Expires < ?)", args);
			db.delete("Deals", "Expires < ?", args);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Sets Viewed to 1 for the deal with this Identifier, which removes it from
	 * countUnviewedNotifications; an unknown id changes no row.
	 */
	void markViewed(String deal) {
		ContentValues cv = new ContentValues(1);
		cv.put("Viewed", true);
		db.update("Deals", cv, "Identifier=?", new String[] { deal });
	}

	/**
	 * Hides several deals in one UPDATE by building an IN list with one placeholder per id.
	 * Example: three ids give 'Identifier IN (?,?,?)', bound to the array in order.
	 */
	void hideDeals(String[] offerIds) {
		// one placeholder per identifier
		StringBuilder deals = new StringBuilder();
		for (int i = 0; i < offerIds.length; i++) {
			if (deals.length() > 0) {
				deals.append(',');
			}
			deals.append('?');
		}
		ContentValues cv = new ContentValues(1);
		cv.put("Hidden", true);
		db.update("Deals", cv, "Identifier IN (" + deals + ")", offerIds);
	}

	void hideDeal(String offerId) {
		ContentValues cv = new ContentValues(1);
		cv.put("Hidden", true);
		db.update("Deals", cv, "Identifier=?", new String[] { offerId });
	}

	/**
	 * Upserts a deal and rebuilds its location rows in one transaction. Any exception is logged
	 * and swallowed; setTransactionSuccessful is then skipped, so endTransaction rolls back every
	 * change and the caller sees neither an error nor a saved deal.
	 */
	void saveDeal(Offer deal) {
		db.beginTransaction();
		try {
			ContentValues cvdeal = new ContentValues(30);
			cvdeal.put("Banner", deal.getBanner());
			cvdeal.put("BannerHash", deal.getBannerHash());
			cvdeal.put("HiBanner", deal.getHiBanner());
			cvdeal.put("HiBannerHash", deal.getHiBannerHash());
			cvdeal.put("Title", deal.getTitle());
			cvdeal.put("Description", deal.getDescription());
			cvdeal.put("Link", deal.getLink());
			cvdeal.put("PhoneNumber", deal.getPhoneNumber());
			cvdeal.put("Type", deal.getType());
			cvdeal.put("CallToAction", deal.getCallToAction());
			cvdeal.put("Start", deal.getStartDate());
			cvdeal.put("End", deal.getEndDate());
			cvdeal.put("Expires", deal.getExpires());
			cvdeal.put("Identifier", deal.getIdentifier());
			cvdeal.put("Symbology", deal.getSymbology());
			cvdeal.put("BarcodeValue", deal.getBarcodeValue());
			cvdeal.put("RedemptionCode", deal.getRedemptionCode());
			cvdeal.put("MerchantName", deal.getMerchantName());
			cvdeal.put("Icon", deal.getIcon());
			cvdeal.put("IconHash", deal.getIconHash());
			cvdeal.put("HiIcon", deal.getHiIcon());
			cvdeal.put("HiIconHash", deal.getHiIconHash());
			// Every save writes Redeemed as false, including saves that update an existing row.
			// Viewed and Hidden are not written, so an update keeps their current values.
			cvdeal.put("Redeemed", false);
			cvdeal.put("Flags", deal.getFlags());
			cvdeal.put("Merchants", deal.getMerchants());

			Ln.v("Saving deal: " + cvdeal);
			// The row is updated by Identifier first, and a new one is inserted only when no row
			// matched. Only then is the Offer's id set, to the new ROWID or -1 on failure.
			if (db.update("Deals", cvdeal, "Identifier=?",
					new String[] { deal.getIdentifier() }) == 0) {
				deal.setOfferId(db.insert("Deals", null, cvdeal));
			}

			// remove any locations previously saved
			db.delete("DealLocations", "DealsIdentifier=?",
					new String[] { deal.getIdentifier() });

			// save locations
			ContentValues cvdealloc = new ContentValues(5);
			// Old locations were deleted just above, so the stored set is rebuilt from the
			// non-null points alone. cvdealloc is reused, and each pass overwrites all four keys
			// before inserting.
			for (GeoPoint l : deal.getLocations()) {
				if (l != null) {
					cvdealloc.put("DealsIdentifier", deal.getIdentifier());
					cvdealloc.put("Latitude", l.getLatitude());
					cvdealloc.put("Longitude", l.getLongitude());
					// The point's accuracy is stored as Radius, which readDeal passes back as the
					// third GeoPoint constructor argument.
					cvdealloc.put("Radius", l.getAccuracy());
					// A failed insert returns -1 and is only logged; the loop and the transaction
					// carry on.
					long dealLocId = db.insert("DealLocations", "", cvdealloc);
					if (dealLocId == -1) {
						Ln.e("Deal location was not inserted");
					}
				}
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			Ln.e(e, "Error persisting Deal");
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns an open cursor of _id and Title for deals with Expires below time, and the caller
	 * must close it. purgeExpired uses the titles to find cached banner files.
	 */
	Cursor getExpiredDeals(long time) {
		// only id and title are needed
		return db.query("Deals", titleColumns, "Expires < ?",
				new String[] { Long.toString(time) }, null, null, null);
	}

	/**
	 * Fills only the fields whose columns the cursor has, so the narrow notification query and the
	 * full deal query share this reader. Viewed and Hidden become booleans via a
	 * nonzero test.
	 */
	private Offer readDeal(Cursor c, Cursor locs) {
		Offer ret = new Offer();
		// Every projection passed here must include ROWID AS _id, because this is the one column
		// read without a presence check.
		ret.setOfferId(c.getLong(c.getColumnIndex("_id")));

		int loc = c.getColumnIndex("Banner");
		if (loc > -1) {
			ret.setBanner(c.getString(loc));
		}

		loc = c.getColumnIndex("BannerHash");
		if (loc > -1) {
			ret.setBannerHash(c.getString(loc));
		}

		loc = c.getColumnIndex("HiBanner");
		if (loc > -1) {
			ret.setHiBanner(c.getString(loc));
		}

		loc = c.getColumnIndex("HiBannerHash");
		if (loc > -1) {
			ret.setHiBannerHash(c.getString(loc));
		}

		loc = c.getColumnIndex("Title");
		if (loc > -1) {
			ret.setTitle(c.getString(loc));
		}

		loc = c.getColumnIndex("Description");
		if (loc > -1) {
			ret.setDescription(c.getString(loc));
		}

		loc = c.getColumnIndex("Link");
		if (loc > -1) {
			ret.setLink(c.getString(loc));
		}

		loc = c.getColumnIndex("PhoneNumber");
		if (loc > -1) {
			ret.setPhoneNumber(c.getString(loc));
		}

		loc = c.getColumnIndex("Type");
		if (loc > -1) {
			ret.setType(c.getString(loc));
		}

		loc = c.getColumnIndex("CallToAction");
		if (loc > -1) {
			ret.setCallToAction(c.getString(loc));
		}

		loc = c.getColumnIndex("Start");
		if (loc > -1) {
			ret.setStartDate(c.getLong(loc));
		}

		loc = c.getColumnIndex("End");
		if (loc > -1) {
			ret.setEndDate(c.getLong(loc));
		}

		loc = c.getColumnIndex("Expires");
		if (loc > -1) {
			ret.setExpires(c.getLong(loc));
		}

		loc = c.getColumnIndex("Identifier");
		if (loc > -1) {
			ret.setIdentifier(c.getString(loc));
		}

		loc = c.getColumnIndex("Symbology");
		if (loc > -1) {
			ret.setSymbology(c.getString(loc));
		}

		loc = c.getColumnIndex("BarcodeValue");
		if (loc > -1) {
			ret.setBarcodeValue(c.getString(loc));
		}

		loc = c.getColumnIndex("RedemptionCode");
		if (loc > -1) {
			ret.setRedemptionCode(c.getString(loc));
		}

		loc = c.getColumnIndex("MerchantName");
		if (loc > -1) {
			ret.setMerchantName(c.getString(loc));
		}

		loc = c.getColumnIndex("Icon");
		if (loc > -1) {
			ret.setIcon(c.getString(loc));
		}

		loc = c.getColumnIndex("IconHash");
		if (loc > -1) {
			ret.setIconHash(c.getString(loc));
		}

		loc = c.getColumnIndex("HiIcon");
		if (loc > -1) {
			ret.setHiIcon(c.getString(loc));
		}

		loc = c.getColumnIndex("HiIconHash");
		if (loc > -1) {
			ret.setHiIconHash(c.getString(loc));
		}

		loc = c.getColumnIndex("Flags");
		if (loc > -1) {
			ret.setFlags(c.getString(loc));
		}

		loc = c.getColumnIndex("Merchants");
		if (loc > -1) {
			ret.setMerchants(c.getString(loc));
		}

		loc = c.getColumnIndex("Viewed");
		if (loc > -1) {
			ret.setViewed(c.getInt(loc) > 0);
		}

		loc = c.getColumnIndex("Hidden");
		if (loc > -1) {
			ret.setHidden(c.getInt(loc) > 0);
		}

		// Locations are replaced only when the cursor has rows, so a null or empty cursor leaves
		// whatever locations a new Offer starts with.
		if (locs != null && locs.getCount() > 0) {
			ret.clearLocations();
			int latLoc = locs.getColumnIndex("Latitude");
			int longLoc = locs.getColumnIndex("Longitude");
			int radLoc = locs.getColumnIndex("Radius");
			while (locs.moveToNext()) {
				double lng = locs.getDouble(longLoc);
				double lat = locs.getDouble(latLoc);
				float rad = locs.getFloat(radLoc);
				ret.addLocation(new GeoPoint(lat, lng, rad));
			}
		}

		return ret;
	}

	/**
	 * Matches by ROWID, not by Identifier. Returns false when no row had that id.
	 */
	boolean redeemDeal(Offer offer) {
		ContentValues cv = new ContentValues();
		cv.put("Redeemed", true);
		// getOfferId must hold the Deals ROWID, as set by readDeal from _id or by saveDeal on
		// insert.
		int updated = db.update("Deals", cv, "ROWID=?",
				new String[] { Long.toString(offer.getOfferId()) });
		return updated > 0;
	}
}
