/*
 * Lists the deals of the card's merchant through a cursor-backed adapter and opens an offer screen
 * for a tapped row. A menu item marks all of that merchant's deals redeemed, requeries the list
 * and broadcasts DEALS_VIEW_CHANGED_INTENT so the hosting tab screen can recount its badge. The
 * adapter is created in onCreate and closed in onDestroy.
 */
package com.oblavo.android.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.oblavo.android.R;
import com.oblavo.android.adapter.DealAdapter;
import com.oblavo.android.model.Card;
import com.oblavo.android.model.Deal;
import com.oblavo.android.service.deal.DealsService;
import com.google.inject.Inject;
import com.google.inject.Provider;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ViewDealsActivity extends CardstarTrackingActivity
{
   /**
    * Broadcast action listened for by TabbedViewCardActivity to refresh its deal badge.
    */
   public static final String DEALS_VIEW_CHANGED_INTENT = "com.oblavo.android.DealsViewChanged";

   @InjectView(R.id.deal_list)
   private ListView dealListView;

   @InjectView(R.id.deal_empty)
   private ImageView dealHelp;

   @Inject
   private Provider<DealAdapter> _dealAdapterProvider;

   @Inject
   private DealsService _dealsService;

   /**
    * Supplied under the same extra key the tab host uses; its merchant selects which deals are
    * listed.
    */
   @InjectExtra("com.oblavo.android.NewCard")
   private Card card;

   private DealAdapter _dealAdapter;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.deal_list_activity);
      initializeDealList();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Order matters: marking redeemed first lets the requery and the broadcast receiver both see
      // the updated deals.
      MenuItem clearMenuItem = addMenuItem(menu, getString(R.string.clear_deals), new Runnable()
      {
         @Override
         public void run()
         {
            _dealsService.markMerchantDealsRedeemed(card.getMerchant());
            _dealAdapter.requery();
            
            Intent intent = new Intent(DEALS_VIEW_CHANGED_INTENT);
            ViewDealsActivity.this.sendBroadcast(intent);
         }
      });
      clearMenuItem.setIcon(android.R.drawable.ic_menu_delete);

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      _dealAdapter.close();
   }

   private void initializeDealList()
   {
      _dealAdapter = _dealAdapterProvider.get();
      _dealAdapter.setMerchant(card.getMerchant());
      // The help image takes the list's place whenever the adapter has no rows.
      dealListView.setEmptyView(dealHelp);
      dealListView.setAdapter(_dealAdapter);
      dealListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         public void onItemClick(AdapterView<?> parent, View view, int position, long id)
         {
            Cursor c = (Cursor)parent.getItemAtPosition(position);
            // Column 1 of the adapter's cursor holds the deal id used to load the full deal for
            // the offer screen.
            String dealId = c.getString(1);
            Deal deal = _dealsService.getDeal(dealId);

            Intent dealIntent = new Intent(ViewDealsActivity.this, OfferActivity.class);
            dealIntent.putExtra("com.oblavo.android.ui.OfferActivity.Deal", deal);
            startActivity(dealIntent);
         }
      });

      // First query runs after setMerchant so the cursor is filtered to this card's merchant.
      _dealAdapter.requery();
   }

}
