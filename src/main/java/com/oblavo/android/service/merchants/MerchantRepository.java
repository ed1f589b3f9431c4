package com.oblavo.android.service.merchants;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.oblavo.android.model.Store;

import java.util.List;

/**
 * Merchant storage and image contract. MerchantsModule binds it to a singleton MerchantLogoCache.
 */
public abstract interface MerchantRepository
{
  public abstract void createMerchantDatabaseFromXml();

  public abstract Store findMerchant(String merchantName);

  public abstract String getLibraryMerchantName();

  /**
   * MerchantsService passes the change list from DealsDownloader.fetchMerchantChanges here.
   */
  public abstract void saveMerchants(List<ContentValues> merchants);

  /**
   * Callers own the returned cursor and must close it.
   */
  public abstract Cursor queryCategories();

  /**
   * Callers own the returned cursor and must close it.
   */
  public abstract Cursor queryByNameAndCategory(String category, String filter);

  public abstract Bitmap getBanner(Store merchant);

  public abstract Bitmap getBannerForDensity(Store merchant, boolean isHighDensity);

  public abstract Bitmap loadBanner(String merchantName, String defaultImageKey);

  public abstract Bitmap getLogo(Store merchant);

  public abstract Bitmap getLogoForDensity(Store merchant, boolean isHighDensity);

  public abstract Bitmap loadImage(String merchantName, String defaultImageKey);

  public abstract String getAllMerchantsDecoratedCategory();

  public abstract int getMerchantId(String name);

  public abstract String getOtherMerchantName();

  public abstract String getOtherMerchantDecoratedName();

  public abstract boolean isOtherMerchant(String name);

  public abstract Bitmap getBannerByHash(Store merchant, String hash);

  public abstract Bitmap getLogoByHash(Store merchant, String hash);
}
