/*
 * Builds a three-tab screen for one card, with card, info and deals tabs, each running its own
 * activity that receives the card under the shared extra key. While resumed, it listens for the
 * deals-changed broadcast from the deals tab and refreshes a count badge on the deals tab's
 * indicator. Tab changes and onResume both call updateScreenSettings, which hides the window
 * chrome only for the first tab in landscape. The card is saved in the instance state bundle and
 * reloaded by id from the card service on restart, so the title and last-seen preference follow
 * edits made elsewhere.
 */
package com.oblavo.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.oblavo.android.R;
import com.oblavo.android.model.Card;
import com.oblavo.android.service.PreferenceService;
import com.oblavo.android.service.card.CardService;
import com.oblavo.android.service.deal.DealsService;
import com.google.inject.Inject;
import com.markupartist.android.widget.ActionBar;

import roboguice.activity.RoboTabActivity;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Hosts three tabs for one card (card, info, deals). Each tab's activity receives the card under
 * the same "com.oblavo.android.NewCard" extra key.
 */
public class TabbedViewCardActivity extends RoboTabActivity
{
   /**
    * Bundle key under which onSaveInstanceState stores the card, read back by
    * onRestoreInstanceState only when injection left the field empty.
    */
   private static final String CARD_BUNDLE_KEY = "TabbedViewCardActivity.Card";

   @Inject
   private LayoutInflater _layoutInflater;

   @Inject
   private CardService _cardService;

   @Inject
   private DealsService _dealsService;

   @Inject
   private PreferenceService _preferenceService;

   @InjectView(R.id.actionbar)
   private ActionBar _actionBar;

   /**
    * Replaced in onRestart by a freshly loaded copy when the card service still finds its id.
    */
   @InjectExtra(value = "com.oblavo.android.NewCard")
   private Card _card;

   /**
    * Re-applies the fullscreen and chrome rules on every tab switch, because only the first tab
    * may hide them.
    */
   private final TabHost.OnTabChangeListener _tabChangedListener = new TabHost.OnTabChangeListener()
   {
      @Override
      public void onTabChanged(String tabId)
      {
         updateScreenSettings();
      }
   };

   /**
    * Registered in onResume and unregistered in onPause, so badge refreshes arrive only while this
    * screen is in the foreground.
    */
   private final BroadcastReceiver _dealsChangedReceiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         updateDealIndicator();
      }
   };

   /**
    * Deals tab indicator, kept so updateDealIndicator can reach the badge views inside it after
    * the tabs are built.
    */
   private View _dealIndicator;

   /** Called when the activity is first created. */
   @Override
   protected void onCreate(Bundle savedInstance)
   {
      super.onCreate(savedInstance);
     
      // The injected action bar is looked up in this layout, so it can only be used after the
      // content view is set.
      setContentView(R.layout.tabbedcardactivity);
      _actionBar.setTitle(_card.getTitle());
      _actionBar.setDisplayHomeAsUpEnabled(true);
      // Tapping the title closes this screen.
      _actionBar.setOnTitleClickListener(new View.OnClickListener()
      {

         @Override
         public void onClick(View v)
         {
            finish();
         }
      });
      
      
      // The edit intent holds the card as it is at creation; a later reload in onRestart does not
      // rebuild this action.
      Intent intent = new Intent(TabbedViewCardActivity.this, EditCardActivity.class);
      intent.putExtra("com.oblavo.android.NewCard", _card);
      _actionBar.addAction(new ActionBar.IntentAction(this, intent, R.drawable.edit));      
      
      _preferenceService.setLastSeenCard(_card.getTitle());
      
      getResources();
      TabHost tabHost = getTabHost();
      TabHost.TabSpec spec;

      Intent intentCard = new Intent(TabbedViewCardActivity.this, ViewCardActivity.class);
      intentCard.putExtra("com.oblavo.android.NewCard", _card);
      // The card tab is added first and so has index 0, which updateScreenSettings relies on to
      // decide when to go fullscreen.
      spec = tabHost
            .newTabSpec("card")
            .setIndicator(getIndicator("Card", R.drawable.ic_tab_card))
            .setContent(intentCard);
      tabHost.addTab(spec);

      Intent intentMerchantInfo = new Intent(TabbedViewCardActivity.this,
            ViewMerchantActivity.class);
      intentMerchantInfo.putExtra("com.oblavo.android.NewCard", _card);
      spec = tabHost.newTabSpec("info").setIndicator(getIndicator("Info", R.drawable.ic_tab_info))
            .setContent(intentMerchantInfo);
      tabHost.addTab(spec);

      Intent intentDeals = new Intent(TabbedViewCardActivity.this, ViewDealsActivity.class);
      intentDeals.putExtra("com.oblavo.android.NewCard", _card);
      // Only the deals indicator is stored, since it alone carries a badge that changes later.
      _dealIndicator = getIndicator("Deals", R.drawable.ic_tab_deal);
      spec = tabHost.newTabSpec("deals").setIndicator(_dealIndicator)
            .setContent(intentDeals);
      tabHost.addTab(spec);

      // onResume applies the settings for the initial tab; this listener covers later switches.
      tabHost.setOnTabChangedListener(_tabChangedListener);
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
      // The injected extra wins; the saved copy is a fallback for when the field is still null.
      if (_card == null)
      {
         _card = (Card)savedInstanceState.get(CARD_BUNDLE_KEY);
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      // Refresh before registering, since broadcasts sent while paused were not received.
      updateDealIndicator();

      // Same action that ViewDealsActivity broadcasts after clearing deals.
      IntentFilter intentFilter = new IntentFilter(ViewDealsActivity.DEALS_VIEW_CHANGED_INTENT);
      registerReceiver(_dealsChangedReceiver, intentFilter);
      
      updateScreenSettings();
   }

   @Override
   protected void onRestart() {
     super.onRestart();
     // If the card is no longer found, the previous copy and title stay in place.
     if (_card != null)
     {
        Card reloadedCard = _cardService.getCardById(_card.getId());
        if (reloadedCard != null) {
           _card = reloadedCard;
           
           _actionBar.setTitle(_card.getTitle());
           _preferenceService.setLastSeenCard(_card.getTitle());
        }
     }
   }

   private void updateScreenSettings()
   {
      TabHost tabHost = getTabHost();
      // Example: tab 0 in landscape sets FLAG_FULLSCREEN and hides the action bar and tab strip;
      // tab 0 in portrait, or any other tab, clears the flag and shows both again.
      if (tabHost.getCurrentTab() == 0)
      {
         if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
         {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            _actionBar.setVisibility(View.GONE);
            tabHost.getTabWidget().setVisibility(View.GONE);
         }
         else
         {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            _actionBar.setVisibility(View.VISIBLE);
            tabHost.getTabWidget().setVisibility(View.VISIBLE);
         }
      }
      else
      {
         getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
         _actionBar.setVisibility(View.VISIBLE);
         tabHost.getTabWidget().setVisibility(View.VISIBLE);
      }
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // Pairs with the registration in onResume; the two calls must stay balanced.
      unregisterReceiver(_dealsChangedReceiver);
   }

   /**
    * Each call inflates a new, parentless tab_indicator view and fills in its title text and icon.
    */
   private View getIndicator(String title, int resourceId)
   {
      View v = _layoutInflater.inflate(R.layout.tab_indicator, null);
      TextView tv = (TextView)v.findViewById(R.id.title);
      tv.setText(title);
      ImageView iv = (ImageView)v.findViewById(R.id.icon);
      iv.setImageResource(resourceId);
      return v;
   }

   private void updateDealIndicator()
   {
      // With the preference off, the badge keeps whatever state it already had. Otherwise a count
      // of 3 shows the badge frame with the text 3, and a count of 0 hides the frame.
      if (_preferenceService.isShowNewDealsEnabled())
      {
         int count = _dealsService.getDealCountForCard(_card);
         View badge = _dealIndicator.findViewById(R.id.badge_frame);
         if (count > 0)
         {
            badge.setVisibility(View.VISIBLE);
            TextView dealCountView = (TextView)_dealIndicator.findViewById(R.id.badge_count);
            dealCountView.setText(Integer.toString(count));
         }
         else
         {
            badge.setVisibility(View.GONE);
         }
      }
   }
}
