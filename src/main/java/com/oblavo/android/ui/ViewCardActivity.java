/*
 * Builds the card screen in onCreate. It looks up the card's merchant record, hides the action bar
 * and bottom buttons in landscape, and pages a details fragment, adding a deals fragment in
 * portrait. It wires the location, web and contact buttons from merchant data and disables any
 * that have nothing to offer. The menu opens the editor, or deletes the card and broadcasts
 * "CardDeleted" locally. onRestart reloads the card by id and sets restarted, so onStart reports
 * the card to analytics only on the first start.
 */
package com.oblavo.android.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.oblavo.android.R;
import com.oblavo.android.util.StringUtils;
import com.oblavo.android.model.Card2;
import com.oblavo.android.model.Store;
import com.oblavo.android.service.AnalyticsTracker;
import com.oblavo.android.service.PreferenceService;
import com.oblavo.android.service.cards.CardStore;
import com.oblavo.android.service.merchants.MerchantRepository;
import com.google.inject.Inject;

import java.util.ArrayList;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Shows one card with a card tab, a deals tab in portrait, and location, web and contact buttons.
 * The card arrives in the "com.oblavo.android.NewCard" extra.
 */
public class ViewCardActivity extends TabbedPagerFragment
{
    /**
     * Injected from the intent extra. onRestoreInstanceState falls back to the saved copy, and
     * onRestart may replace it with a fresh copy from the store.
     */
    @InjectExtra("com.oblavo.android.NewCard") Card2 card;

    @InjectView(R.id.bottom_actions) private View bottomActions;
    @InjectView(R.id.location) private ImageButton locationButton;
    @InjectView(R.id.web) private ImageButton webButton;
    @InjectView(R.id.contact) private ImageButton contactButton;
    @InjectResource(R.string.menu_home_page) private String homePageLabel;
    @InjectResource(R.string.menu_online_account) private String onlineAccountLabel;
    @InjectResource(R.string.menu_customer_service) private String customerServiceLabel;

	/**
	 * Receives the title of the card being viewed, in onCreate and again after a successful reload
	 * in onRestart.
	 */
	@Inject private PreferenceService lastSeenService;
	@Inject private CardStore cardService;
    @Inject private MerchantRepository merchantService;
	
	/**
	 * False until the first onRestart and never reset, which limits the analytics event in onStart
	 * to one per activity instance.
	 */
	private boolean restarted;
    /**
     * Null when the repository has no record for the card's merchant; every merchant-based step
     * below checks for that.
     */
    Store merchant;
	
	@Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.act_view_card);

        // Load merchant details (if available) - certain details are used in launching intents
        merchant = merchantService.findMerchant(card.getMerchant());

        ActionBar ab = getSupportActionBar();

        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Landscape shows only the card: no action bar, no navigation mode and no bottom buttons.
        if(isLandscape)
        {
            ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            ab.hide();
            bottomActions.setVisibility(View.GONE);
        }
        else
        {
            ab.setTitle(card.getTitle());
            ab.setDisplayHomeAsUpEnabled(true);
        }

		lastSeenService.setLastSeenCard(card.getTitle());

        // Each fragment gets its own new Bundle, so the details fragment carries only the card and
        // not the "merchant" entry.
        Bundle args = new Bundle(1);
        args.putSerializable("merchant", card.getMerchant());
        Fragment deals = Fragment.instantiate(this, DealsListFragment.class.getName(), args);

        args = new Bundle(1);
        args.putSerializable("com.oblavo.android.NewCard", card);
        Fragment detail = Fragment.instantiate(this, CardDetailsFragment.class.getName(), args);
	        
        // These three arrays are parallel: entry i of each describes tab i, so they must keep the
        // same length and order.
        Fragment fragments[];
        String titles[];
        int icons[];
        if(isLandscape)
        {
            fragments = new Fragment[] { detail };
            titles = new String[] { getString(R.string.tab_card) };
            icons = new int[] { R.drawable.ic_tab_card };
        }
        else
        {
            fragments = new Fragment[] { detail, deals };
            titles = new String[] { getString(R.string.tab_card), getString(R.string.tab_deals) };
            icons = new int[] { R.drawable.ic_tab_card, R.drawable.ic_tab_tag_light };
        }

        PagesAdapter adapter = new PagesAdapter(getSupportFragmentManager(), icons, titles, fragments);
        setPagesAdapter(adapter);

        String locationQuery = getMerchantLabel(); 
        // The map button is disabled, not hidden, when the label is empty or equals "N/A" in any
        // letter case.
        if (TextUtils.isEmpty(locationQuery) || "N/A".equalsIgnoreCase(locationQuery))
        {
            locationButton.setEnabled(false);
        }
        else
        {
            locationButton.setOnClickListener(new OpenMapClickListener(this, locationQuery));
        }

        // Labels and URLs are filled in step, index for index, so each add to one list needs a
        // matching add to the other.
        ArrayList<String> websiteLabels = new ArrayList<String>(2);
        ArrayList<String> websiteUrls = new ArrayList<String>(2);
        if(merchant != null)
        {
            if(!TextUtils.isEmpty(merchant.getWeb()))
            {
                websiteLabels.add(homePageLabel);
                websiteUrls.add(ensureHttp(merchant.getWeb()));
            }

            if(!TextUtils.isEmpty(merchant.getLogin()))
            {
                websiteLabels.add(onlineAccountLabel);
                websiteUrls.add(ensureHttp(merchant.getLogin()));
            }
        }

        // The web button is disabled unless the merchant has a home page or a login page.
        if(websiteUrls.isEmpty())
        {
            webButton.setEnabled(false);
        }
        else
        {
            webButton.setOnClickListener(new WebAccountClickListener(this, websiteLabels, websiteUrls));
        }

        ArrayList<String> contactLabels = new ArrayList<String>(2);
        ArrayList<String> contactUrls = new ArrayList<String>(2);
        if(merchant != null)
        {
            if(!TextUtils.isEmpty(merchant.getPhone()))
            {
                contactLabels.add(customerServiceLabel);
                // Phone numbers become tel: URIs.
                contactUrls.add("tel:" + merchant.getPhone());
            }

            if(!TextUtils.isEmpty(merchant.getContact()))
            {
                String share = merchant.getContact();
                // A mailto: contact gets an email-support label, or a customer-support label for
                // one specific merchant name. Any other contact value is labelled as online
                // support.
                if(share.startsWith("mailto:"))
                {
                    if(merchant.getName().equals("CardStar Connect"))
                        contactLabels.add(getString(R.string.menu_customer_support));
                    else
                        contactLabels.add(getString(R.string.menu_email_support));
                }
                else
                {
                    contactLabels.add(getString(R.string.menu_online_support));
                }
                contactUrls.add(share);
            }

            if(!TextUtils.isEmpty(merchant.getTwitter()))
            {
                contactLabels.add(getString(R.string.twitter_feed));
                // Twitter and Facebook values are treated as account names and appended to the
                // site's base address.
                contactUrls.add("http://twitter.com/" + merchant.getTwitter());
            }

            if(!TextUtils.isEmpty(merchant.getFacebook()))
            {
                contactLabels.add(getString(R.string.facebook_page));
                contactUrls.add("http://facebook.com/" + merchant.getFacebook());
            }
        }

        // With no merchant, or a merchant with no phone, contact, Twitter or Facebook value, the
        // contact button is disabled.
        if(contactLabels.isEmpty())
        {
            contactButton.setEnabled(false);
        }
        else
        {
            contactButton.setOnClickListener(new ContactClickListener(this, contactLabels, contactUrls));
        }
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getSupportMenuInflater().inflate(R.menu.act_view_card, menu);

        configureMenu(menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        configureMenu(menu);
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        boolean result = true;

        switch(item.getItemId())
        {
            // The up button in the action bar just closes this screen.
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_edit_card:
            {
                // Opens the editor with the same card under the extra key this screen reads. This
                // screen stays underneath, and onRestart reloads the card when the user comes
                // back.
                final Intent editIntent = new Intent(this, EditCardActivity.class);
                editIntent.putExtra("com.oblavo.android.NewCard", card);
                startActivity(editIntent);
                break;
            }

            case R.id.menu_delete_card:
                // The card is deleted from the store first. It is then broadcast as "CardDeleted"
                // through LocalBroadcastManager, so only receivers inside this app hear it, and
                // the screen closes.
                cardService.deleteCard(card);
                Intent intent = new Intent("CardDeleted");
                intent.putExtra("card", card);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                finish();
                break;

            default:
                // Unhandled items go to the base class, and its answer is returned.
                result = super.onMenuItemSelected(featureId, item);
        }

        return result;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // Saved under its own key for onRestoreInstanceState.
        outState.putSerializable("ViewCardActivity.Card", card);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        
        // The saved copy is used only when injection left card null.
        if(card == null)
        {
            card = (Card2) savedInstanceState.get("ViewCardActivity.Card");
        }
    }

	@Override
	protected void onStart()
	{
		super.onStart();

		// Skipped once onRestart has run, so returning from the editor or another app does not
		// count another view.
		if(!restarted)
		{
			AnalyticsTracker.trackCardShown(card.getTitle(), card.getMerchant(), card.getFormat());
		}
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if(card != null)
		{
			// Reloads the card by id when returning to this screen, so the title and the last-seen
			// card's title reflect edits. The old card is kept if the lookup finds nothing.
			Card2 found = cardService.findById(card.getCardId());
			if(found != null)
			{
				card = found;
				
				ActionBar ab = getSupportActionBar();
				ab.setTitle(card.getTitle());
	
				lastSeenService.setLastSeenCard(card.getTitle());
			}
		}

		// Set in onRestart, which runs before onStart, so the following onStart already sees true.
		restarted = true;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	private void configureMenu(Menu menu)
	{

	}

    /**
     * The location label is the merchant. It becomes the title when the merchant matches
     * merchantService.getOtherMerchantDecoratedName() or getLibraryMerchantName(). A non-empty
     * ForceLocation of the merchant overrides both.
     */
    private String getMerchantLabel()
    {
        String label = card.getMerchant();
        // Example: a card whose merchant text contains the library merchant name, ignoring case,
        // uses its own title as the map query instead of the merchant.
        if(StringUtils.containsIgnoreCase(label, merchantService.getOtherMerchantDecoratedName()) ||
           StringUtils.containsIgnoreCase(label, merchantService.getLibraryMerchantName()))
        {
            label = card.getTitle();
        }

        if(merchant != null)
        {
            // A non-empty ForceLocation wins over both the merchant and the title.
            String mapUrl = merchant.getForceLocation();
            if(!TextUtils.isEmpty(mapUrl))
                label = mapUrl;
        }
        
        return label;
    }

    private String ensureHttp(String url)
    {
        if(!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        return url;
    }
}
