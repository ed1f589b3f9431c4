/*
 * Applies business rules on top of DealsStore, which runs the SQL, and uses FileService for deal
 * images. New deals must pass merchant, duplicate, card-ownership and expiry checks before being
 * stored. Banners are read from the image directory and downloaded when missing. Expiry cleanup
 * removes image files before the rows that name them, and the remaining methods forward straight
 * to the store.
 */
package com.oblavo.android.service.deal;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.oblavo.android.model.Card;
import com.oblavo.android.model.Deal;
import com.oblavo.android.model.Merchant;
import com.oblavo.android.service.FileService;
import com.oblavo.android.service.card.CardService;
import com.oblavo.android.service.merchants.MerchantService;
import com.oblavo.android.util.Text;
import com.google.inject.Inject;

import java.io.File;
import java.util.Date;

import roboguice.util.Ln;

class DealsServiceImpl implements DealsService {

    @Inject
    private DealsStore _dealsStore;

    @Inject
    private FileService _fileService;

    @Inject
    private CardService _cardService;

    @Inject
    private MerchantService _merchantService;

    static final String BACKGROUND_TAG = "-background";
    static final String BANNER_TAG = "-banner";

    /**
     * Expired rows are read first because their names locate the image files, and one timestamp
     * feeds both the query and the delete so both cover the same rows.
     */
    @Override
    public void deleteExpiredDeals()
    {
        // delete deal images for expired deals.

        Date d = new Date();

        long currentTime = d.getTime();

        Cursor c = _dealsStore.getExpiredDealsCursor(currentTime);

        if (c != null)
        {
            try
            {
                int nameCol = c.getColumnIndex("Name");
    
                while (c.moveToNext())
                {
                    // Delete banner
                    deleteDealImage(c.getString(nameCol), BANNER_TAG);
    
                    // Delete background
                    deleteDealImage(c.getString(nameCol), BACKGROUND_TAG);
                }
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }

        _dealsStore.deleteExpiredDeals(currentTime);
    }

    /**
     * Checks in order and logs the first that fails: the merchant must be known, no row may have
     * this identifier, the user must hold a card with the merchant, and the deal must be
     * unexpired. Example: with expiration 1000 and current time 2000 the deal is dropped; an
     * identifier of Expired in any case is dropped whatever its dates.
     */
    @Override
    public void persistDeal(Deal deal)
    {
        // Check if the deal's merchant exists
        Merchant dealMerchant = _merchantService.getMerchant(deal.getMerchant());

        if (dealMerchant == null)
        {
            Ln.d("Deal (" + deal.getMerchant() + ":" + deal.getName() +
                ") ignored; Merchant wasn't found.");
        }
        else if (_dealsStore.hasDeal(deal.getIdentifier()))
        {
            Ln.d("Deal (" + deal.getMerchant() + ":" + deal.getName() +
                ") ignored; already in database.");
        }
        else if (!_cardService.hasCardWithMerchant(dealMerchant.getName()))
        {
            Ln.d("Deal (" + deal.getMerchant() + ":" + deal.getName() +
                ") ignored; user doesn't have a card with merchant.");
        }
        else
        {
            long currentTime = new Date().getTime();

            if (currentTime > deal.getExpirationDate()
                    || deal.getIdentifier().equalsIgnoreCase("Expired"))
            {
                Ln.d("Deal (" + deal.getMerchant() + ":" + deal.getName() +
                    ") ignored; expired.");
            }
            else
            {
                _dealsStore.persist(deal);
            }
        }
    }

    /**
     * Returns null when the deal has no banner URL, otherwise the cached or freshly downloaded
     * image.
     */
    @Override
    public Bitmap getDealBanner(Deal deal)
    {
        String banUrl = deal.getBannerUrl();
        if (banUrl == null)
        {
            return null;
        }

        return getDealImage(banUrl, BANNER_TAG);
    }

    /**
     * The cache file name is the URL text after the first slash up to its first dot, plus .jpg.
     * Example: promo/spring.png maps to the image directory plus spring.jpg; with no slash,
     * indexOf gives -1 and the whole URL is used. A dot must follow, or substring throws.
     */
    private Bitmap getDealImage(String imageUrl, String tag)
    {
        int startOfName = imageUrl.indexOf("/");
        String dealImageName = imageUrl.substring(startOfName + 1);

        int startOfExtension = dealImageName.indexOf(".");
        String dealImageTitle = dealImageName.substring(0, startOfExtension);
        String dealImagePathName = _fileService.getDealImageDirectory() + dealImageTitle + ".jpg";

        File bitmapFile = new File(dealImagePathName);

        Bitmap bitmap = _fileService.getBitmapFromFile(bitmapFile);
        // On a cache miss the URL is appended to a fixed base, downloaded to the same path and
        // read again; the result stays null if that fails.
        if (bitmap == null)
        {
            _fileService.downloadImageToFileName("http://deal-assets.example/" + imageUrl,
                _fileService.getDealImageDirectory(), dealImagePathName, false);

            bitmap = _fileService.getBitmapFromFile(bitmapFile);
        }

        return bitmap;
    }

    /**
     * The file name is the deal name passed through Text.stripNonAlphabeticCharacters, then the
     * tag and .jpg; a missing file is ignored.
     */
    private void deleteDealImage(String dealName, String tag)
    {
        dealName = Text.stripNonAlphabeticCharacters(dealName);

        String dealImagePathName = _fileService.getDealImageDirectory() +
            dealName + tag + ".jpg";

        File bitmapFile = new File(dealImagePathName);

        if (bitmapFile.exists())
        {
            bitmapFile.delete();
        }
    }

    /**
     * Counts only the unredeemed deals for the card's merchant.
     */
    @Override
    public int getDealCountForCard(Card card)
    {
        return _dealsStore.getDealCountForMerchant(card.getMerchant());
    }

    @Override
    public boolean markDealRedeemed(Deal deal) {
        return _dealsStore.markDealRedeemed(deal);
    }

    @Override
    public Deal getDeal(String dealIdentifier) {
        return _dealsStore.getDeal(dealIdentifier);
    }

    @Override
    public Cursor getDealsForMerchantCursor(String merchantIdentifier) {
        return _dealsStore.getDealsForMerchantCursor(merchantIdentifier);
    }

    @Override
    public void markMerchantDealsRedeemed(String merchant) {
        _dealsStore.markMerchantDealsRedeemed(merchant);
    }

}
