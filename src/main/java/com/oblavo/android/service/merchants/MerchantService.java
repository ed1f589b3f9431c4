/*
 * Declares the merchant operations the app consumes: fixed labels for the catch-all merchant, the
 * library and categories, lookups of a merchant and its codes by name, rebuilding merchant data
 * from XML, fetching and deleting logo bitmaps, applying a list of changed merchants, and cursors
 * over merchants, filtered merchants and groups.
 */
package com.oblavo.android.service.merchants;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.oblavo.android.model.Merchant;

import java.util.List;

public interface MerchantService {
	public static final String CATEGORY_COLUMN = "Grouping";

	String getOtherMerchantName();

	String getOtherMerchantDecoratedName();

	String getLibraryMerchantName();

	String getLocalMerchantCategory();

	String getAllMerchantsCategory();

	String getAllMerchantsDecoratedCategory();

	Merchant getMerchant(String merchantName);

	int getSymbologyCode(String merchantName);

	int getCode(String merchantName);

	boolean isOtherMerchant(String merchantName);

	String removeSurroundingParenthesis(String merchantName);

	void createMerchantDatabaseFromXml();

	Bitmap getMerchantBitmap(String merchantName);

	void deleteMerchantBitmap(String cardMerchantName);

	void updateMerchants(List<Merchant> changedMerchants);

	Cursor getMerchantsCursor(String category);

	Cursor getFilteredMerchantsCursor(String category, String filter);

	Cursor getGroupsCursor();
}
