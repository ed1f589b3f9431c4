/*
 * Shows contact actions for the card's merchant: dial its phone, open its web page, open its
 * account login page and search a map for it. onCreate decides whether the card maps to a known
 * merchant. Library or other-merchant cards, and names the merchant service cannot find, set
 * isOtherMerchant, which disables the phone and web rows and hides the account row. Each click
 * logs an event with the card's title, merchant and symbology before starting its intent. The card
 * survives recreation through the instance state bundle and is reloaded by id on restart, after
 * which the rows are set up again.
 */
package com.oblavo.android.ui;

import android.app.Dialog;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.oblavo.android.R;
import com.oblavo.android.model.Card;
import com.oblavo.android.model.Merchant;
import com.oblavo.android.service.FlurryEventService;
import com.oblavo.android.service.WebService;
import com.oblavo.android.service.card.CardService;
import com.oblavo.android.service.merchants.MerchantService;
import com.oblavo.android.util.Text;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.net.URLEncoder;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class ViewMerchantActivity extends CardStarActivity
{
   /**
    * Bundle key used to save the card and to restore it when injection left the field null.
    */
   private static final String CARD_BUNDLE_KEY = "ViewMerchantActivity.Card";

   @InjectExtra(value = "com.oblavo.android.NewCard")
   private Card _card;

   @Inject
   private CardService _cardService;

   @Inject
   private Provider<LocationManager> _locationManagerProvider;

   @Inject
   private MerchantService _merchantService;

   @InjectView(R.id.web_cell)
   private View _webCell;

   @InjectView(R.id.web_text)
   private TextView _webText;

   @InjectView(R.id.phone_cell)
   private View _phoneCell;

   @InjectView(R.id.phone_text)
   private TextView _phoneText;

   @InjectView(R.id.account_cell)
   private View _accountCell;

   @InjectView(R.id.account_text)
   private TextView _accountText;

   @InjectView(R.id.locator_cell)
   private View _locatorCell;

   @InjectView(R.id.locator_text)
   private TextView _locatorText;

   @Inject
   private WebService _webService;

   /**
    * Stays null when isOtherMerchant is true; the initialize helpers test the flag first, so they
    * do not read it in that case.
    */
   private Merchant _merchant;

   private boolean isOtherMerchant;

   /**
    * Attached only when the merchant has a phone. ACTION_DIAL opens the dialer with the number
    * filled in but does not place the call.
    */
   private final View.OnClickListener _phoneCellClickListener = new View.OnClickListener()
   {
      @Override
      public void onClick(View v)
      {

         FlurryEventService.infoPhone(_card.getTitle(), _card.getMerchant(), _card.getSymbology());

         String uri = "tel:" + Text.stripNonNumericCharacters(_merchant.getPhone());
         Ln.i("Calling merchant: " + uri);
         Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
         startActivity(intent);
      }
   };

   private final View.OnClickListener _webCellClickListener = new View.OnClickListener()
   {
      @Override
      public void onClick(View v)
      {

         FlurryEventService.infoWeb(_card.getTitle(), _card.getMerchant(), _card.getSymbology());

         Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_merchant.getWeb()));
         startActivity(intent);
      }
   };

   private final View.OnClickListener _accountCellClickListener = new View.OnClickListener()
   {
      @Override
      public void onClick(View v)
      {

         FlurryEventService.infoAccount(_card.getTitle(), _card.getMerchant(), _card.getSymbology());

         Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_merchant.getLogin()));
         startActivity(intent);
      }
   };

   private final View.OnClickListener _locatorCellClickListener = new View.OnClickListener()
   {
      @Override
      public void onClick(View v)
      {

         FlurryEventService.infoLocator(_card.getTitle(), _card.getMerchant(), _card.getSymbology());

         // Library and other-merchant cards carry a generic merchant name, so the card title is
         // searched instead.
         String searchTerm = _card.getMerchant();
         if (Text.containsIgnoreCase(searchTerm, _merchantService.getOtherMerchantDecoratedName())
               || Text.containsIgnoreCase(searchTerm, _merchantService.getLibraryMerchantName()))
         {
            searchTerm = _card.getTitle();
         }
         LocationManager locationManager = _locationManagerProvider.get();
         // Asks for medium accuracy and power at no cost; with enabledOnly true, getBestProvider
         // returns null when no enabled provider fits.
         Criteria criteria = new Criteria();
         criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
         criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
         criteria.setCostAllowed(false);

         boolean hasLocation = false;
         String locationProvider = locationManager.getBestProvider(criteria, true);
         StringBuilder geoBuilder = new StringBuilder();
         geoBuilder.append("geo:");
         // With a last known fix the URI is geo:lat,lng?q=term, otherwise geo:0,0?q=term. Example:
         // a fix at 40.5, -73.2 and the term Coffee give geo:40.5,-73.2?q=Coffee.
         if (locationProvider != null)
         {
            Location lastLocation = locationManager.getLastKnownLocation(locationProvider);
            if (lastLocation != null && lastLocation.getLatitude() != Double.NaN
                  && lastLocation.getLongitude() != Double.NaN)
            {
               geoBuilder.append(lastLocation.getLatitude());
               geoBuilder.append(",");
               geoBuilder.append(lastLocation.getLongitude());
               geoBuilder.append("?q=");
               hasLocation = true;
            }
         }
         if (!hasLocation)
         {
            geoBuilder.append("0,0?q=");
         }

         // Encoding keeps spaces and symbols intact in the query part; this overload uses the
         // platform default charset, and spaces become plus signs.
         geoBuilder.append(URLEncoder.encode(searchTerm));

         Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoBuilder.toString()));
         startActivity(intent);

      }
   };

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.viewmerchant_activity);

      // Matching is case-insensitive containment, so any name that includes the library or
      // other-merchant name also counts.
      String merchantName = _card.getMerchant();
      if (Text.containsIgnoreCase(merchantName, _merchantService.getLibraryMerchantName())
            || Text.containsIgnoreCase(merchantName, _merchantService.getOtherMerchantDecoratedName()))
      {
         isOtherMerchant = true;
      }
      else
      {
         _merchant = _merchantService.getMerchant(merchantName);
         // An unknown merchant is logged as an app error and then treated the same as an
         // other-merchant card.
         if (_merchant == null)
         {
            String error = "Merchant wasn't found:" + merchantName;
            FlurryEventService.appError("ViewMerchantActivity.NoMerchant", error, "ERROR");
            Ln.e(error);
            isOtherMerchant = true;
         }
      }
      // Runs after isOtherMerchant and _merchant are settled, since every row helper reads them.
      initialize();
   }

   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      outState.putSerializable(CARD_BUNDLE_KEY, _card);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
      // The injected extra wins; the saved copy only fills a still-null field.
      if (_card == null)
      {
         _card = (Card)savedInstanceState.get(CARD_BUNDLE_KEY);
      }
   }

   @Override
   protected void onRestart() {
     super.onRestart();
     if (_card != null)
     {
        // Reload by id to pick up edits, then re-run initialize; isOtherMerchant and _merchant
        // keep the values from onCreate.
        Card reloadedCard = _cardService.getCardById(_card.getId());
        if (reloadedCard != null) {
           _card = reloadedCard;
           initialize();
        }
     }
   }
   
   private void initialize()
   {
      initializePhoneButton();
      initializeWebButton();
      initializeAccountButton();
      _locatorCell.setOnClickListener(_locatorCellClickListener);
   }

   private void initializePhoneButton()
   {
      // Without a number the row stays visible but is disabled and gets no click listener.
      if (isOtherMerchant || Text.isNullOrEmpty(_merchant.getPhone()))
      {
         _phoneCell.setEnabled(false);
      }
      else
      {
         _phoneText.setText(R.string.merchant_customer_service);
         _phoneCell.setOnClickListener(_phoneCellClickListener);
      }
   }

   private void initializeWebButton()
   {
      // Same rule as the phone row, applied to the web address.
      if (isOtherMerchant || Text.isNullOrEmpty(_merchant.getWeb()))
      {
         _webCell.setEnabled(false);
      }
      else
      {
         _webText.setText(R.string.merchant_home_page_button);
         _webCell.setOnClickListener(_webCellClickListener);
      }
   }

   private void initializeAccountButton()
   {
      // Without a login the account row is hidden, and the web row switches to the single-row
      // rounded background.
      if (isOtherMerchant || Text.isNullOrEmpty(_merchant.getLogin()))
      {
         _accountCell.setVisibility(View.GONE);
         _webCell.setBackgroundResource(R.drawable.rounded_single_background);
      }
      else
      {
         _accountCell.setOnClickListener(_accountCellClickListener);
      }
   }

   private Dialog connectionDialog;
}
