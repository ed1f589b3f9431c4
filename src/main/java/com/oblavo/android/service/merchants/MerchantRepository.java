/*
 * Declares the merchant store the app reads and writes: building it from XML, lookups by name or
 * id, category and name-filter cursors, bulk saving of changed rows, and loading of banner, logo
 * and card front and back bitmaps, some with high-density variants or default-image keys.
 * MerchantsModule binds it to MerchantLogoCache as a singleton.
 */
package com.oblavo.android.service.merchants;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.oblavo.android.model.Store;

import java.util.List;

public interface MerchantRepository
{
  void createMerchantDatabaseFromXml();

  Store findMerchant(String merchantName);

  String getLibraryMerchantName();

  /**
   * MerchantsService passes the result of fetchMerchantChanges here, a value that the service
   * itself checks for null.
   */
  void saveMerchants(List<ContentValues> merchants);

  Cursor queryCategories();

  /**
   * Category comes first and the name filter second.
   */
  Cursor queryByNameAndCategory(String category, String filter);

  Bitmap getBackImage(Store merchant);

  Bitmap getBackImageForDensity(Store merchant, boolean isHighDensity);

  Bitmap loadBanner(String merchantName, String defaultImageKey);

  Bitmap getFrontImage(Store merchant);

  Bitmap getFrontImageForDensity(Store merchant, boolean isHighDensity);

  Bitmap loadImage(String merchantName, String defaultImageKey);

  String getAllMerchantsDecoratedCategory();

  int getMerchantId(String name);

  String getOtherMerchantName();

  String getOtherMerchantDecoratedName();

  boolean isOtherMerchant(String name);

  Bitmap getBannerByHash(Store merchant, String defaultImageKey);

  Bitmap getLogoByHash(Store merchant, String defaultImageKey);
}
