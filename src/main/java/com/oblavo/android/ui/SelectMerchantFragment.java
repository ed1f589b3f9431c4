/*
 * Shows a searchable merchant list for a card wizard, with one extra footer row for the decorated
 * "other merchant" name. Typing in the action bar search view filters the cursor adapter through
 * MerchantFilterQueryProvider, the filter menu opens the category dialog, and picking a merchant
 * stores it and advances the wizard's pager. Category, query, hint, selected merchant and first
 * visible position are saved to the bundle and read back in onViewCreated. A handler outlives view
 * re-creation, and any pending scroll runnable is removed from it on destroy.
 */
package com.oblavo.android.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.oblavo.android.R;
import com.oblavo.android.service.merchants.MerchantRepository;
import com.oblavo.android.widgets.HeaderViewListAdapter;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockListFragment;
import com.google.inject.Inject;

import java.util.ArrayList;

import roboguice.event.EventManager;
import roboguice.inject.InjectResource;
import roboguice.util.Ln;

public class SelectMerchantFragment extends RoboSherlockListFragment {

	@Inject MerchantRepository merchantStore;
	@Inject EventManager eventManager;
	
	@InjectResource(R.string.merchant_search_prompt_default)
	private String defaultSearchPrompt;

	String category;
	HeaderViewListAdapter headerAdapter;
	Handler handler;
	protected AlphabetIndexer alphabetIndexer;
	SimpleCursorAdapter adapter;
	private SearchView searchView;
	/**
	 * The query and hint are kept in fields because the menu, and so the search view, may be
	 * created before or after the view; updateSearchView copies them in whenever both exist.
	 */
	CharSequence searchQuery = "";
	CharSequence searchQueryHint = "";
	protected String selectedMerchant;
	/**
	 * -1 means no scroll position has been restored.
	 */
	int listPosition = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
	    // The default prompt is only a starting hint; a saved hint replaces it in onViewCreated.
	    searchQueryHint = defaultSearchPrompt;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_select_merchant, container, false);
	}

	@SuppressLint("NewApi")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// start with an empty adapter.
		if (handler == null) {
	    	handler = new Handler();
		}
		
		String[] columnNames = new String[]{"Name"};
		int[] layoutIds = new int[]{android.R.id.text1};
		adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.select_dialog_singlechoice, null, columnNames, layoutIds);
		// Filtering, and so the cursor itself, comes from MerchantFilterQueryProvider, which is
		// given this fragment.
		adapter.setFilterQueryProvider(new MerchantFilterQueryProvider(this));
		
		ListView listView = getListView();
		
		ArrayList<ListView.FixedViewInfo> footers = new ArrayList<ListView.FixedViewInfo>(1);
		ListView.FixedViewInfo resetFooter = listView.new FixedViewInfo();
		// The footer's text and its data are both the decorated other-merchant name.
		resetFooter.view = getLayoutInflater(savedInstanceState).inflate(android.R.layout.select_dialog_singlechoice, null);
		((TextView)resetFooter.view).setText(merchantStore.getOtherMerchantDecoratedName());
		resetFooter.data = merchantStore.getOtherMerchantDecoratedName();
		resetFooter.isSelectable = true;
		footers.add(resetFooter);
		// The footer follows the cursor rows, so with n merchants it sits at position n.
		headerAdapter = new HeaderViewListAdapter(footers, null, adapter);
				
		listView.setAdapter(headerAdapter);
		
		listView.setOnItemClickListener(new MerchantItemClickListener(this));
		
		adapter.registerDataSetObserver(new MerchantDataSetObserver(this));
		
		// Selection events from elsewhere reach this fragment through the event manager as well as
		// through direct list clicks.
		eventManager.registerObserver(MerchantSelectedEvent.class, new MerchantSelectedEventListener(this));
		
		// Saved values are read before updateSearchView and the first filter run, so both use the
		// restored query and hint rather than the defaults.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("category")) {
				category = savedInstanceState.getString("category");
			}
			if (savedInstanceState.containsKey("search_query")) {
				searchQuery = savedInstanceState.getCharSequence("search_query");
			}
			if (savedInstanceState.containsKey("search_query_hint")) {
				searchQueryHint = savedInstanceState.getCharSequence("search_query_hint");
			}
			if (savedInstanceState.containsKey("selected_merchant")) {
				selectedMerchant = savedInstanceState.getString("selected_merchant");
			}
		}
		
		updateSearchView();
		
		// Filter.filter runs asynchronously, so the cursor arrives later and the list may hold
		// only the footer when the saved position is read below.
		adapter.getFilter().filter(searchQuery);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("list_position")) {
				Ln.d("data items: " + getListView().getCount());
				// The position is kept in listPosition instead of being applied now, since the
				// rows it refers to are not loaded yet.
				listPosition = savedInstanceState.getInt("list_position");
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
    	if (handler != null) {
    		// The one scrollRunnable instance is removed so a pending scroll never runs after the
    		// fragment is destroyed.
    		handler.removeCallbacks(scrollRunnable);
    	}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putString("category", category);
		// The query and hint are saved only while a search view exists; otherwise a restore keeps
		// the empty query and the resource prompt.
		if (searchView != null) {
			bundle.putCharSequence("search_query", searchView.getQuery());
			bundle.putCharSequence("search_query_hint", searchView.getQueryHint());
		}
		bundle.putString("selected_merchant", selectedMerchant);
		// Without a view (e.g. on the back stack) no position is saved, and restore keeps -1.
		if (getView() != null) {
			bundle.putInt("list_position", getListView().getFirstVisiblePosition());
		}
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		MenuItem searchItem = menu.findItem(R.id.menu_search);
		// Once the search view exists, the stored query, hint and listener are pushed into it.
		searchView = (SearchView) searchItem.getActionView();
		updateSearchView();
	}
	
	@Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_filter:
        	// The category picker is shown as a separate dialog fragment under a fixed tag.
        	DialogFragment dialog = (DialogFragment)Fragment.instantiate(getActivity(), SelectCategoryDialogFragment.class.getName());
        	dialog.show(getFragmentManager(), "SelectCategoryDialogFragment");
        	return true;
        default:
        	return super.onOptionsItemSelected(item);
        }
    }

	public String getSelectedMerchant() {
		return selectedMerchant;
	}

	/**
	 * Takes the merchant and moves the wizard on to the number page.
	 */
	public void selectMerchant(String merchant) {
		selectedMerchant = merchant;
		// The cast requires the host activity to be NewCardActivity; the pager simply moves one
		// page forward from wherever it is.
		NewCardActivity wizard = (NewCardActivity) getActivity();
		wizard.pager.setCurrentItem(wizard.pager.getCurrentItem() + 1);
	}
	
	final void updateSearchView() {
		if (searchView != null) {
			// The query is set without submitting, and the listener is attached only afterwards,
			// so restoring the text does not trigger a query callback.
			searchView.setQuery(searchQuery, false);
			searchView.setQueryHint(searchQueryHint);
			searchView.setOnQueryTextListener(new MerchantQueryTextListener(this));
		}
	}
	
	/**
	 * A single instance is kept in a field so that removeCallbacks can match it later.
	 */
	final Runnable scrollRunnable = new ScrollToSelectionRunnable(this);
}
