/*
 * Lists the deals for one merchant. The merchant comes from saved state or the fragment arguments,
 * and a DealsLoader from the injected provider is given that merchant and run as loader 0. The
 * loader's result replaces the contents of the injected DealAdapter, and a DealItemClickListener
 * handles taps. The loader is restarted on every resume and destroyed with the fragment, so the
 * list reloads each time the fragment comes back to the foreground.
 */
package com.oblavo.android.ui;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblavo.android.R;
import com.oblavo.android.model.Offer;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockListFragment;
import com.google.inject.Inject;

import java.util.ArrayList;

import javax.inject.Provider;

public class DealsListFragment extends RoboSherlockListFragment implements LoaderManager.LoaderCallbacks<ArrayList<Offer>> {
	@Inject
	private Provider<DealsLoader> dealsLoaderProvider;
	
	@Inject
	private DealAdapter dealAdapter;
	
    private String merchant;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_deals_list, container, false);
	}
	
	@Override
	public void onViewCreated(View v, Bundle args) {
		super.onViewCreated(v, args);
		
		// Recall from saved view state
		if (args == null)
			args = getArguments();
		
		// Saved state wins over the arguments; a merchant missing from both stays null and is
		// handed to the loader as is.
		if (args != null) {
		    if (args.containsKey("merchant")) {
    		    merchant = args.getString("merchant");
		    }
		}
		
        getListView().setAdapter(dealAdapter);
        getListView().setOnItemClickListener(new DealItemClickListener(this));
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    
		// restartLoader drops any earlier loader 0 and calls onCreateLoader again, so a new
		// DealsLoader picks up the current merchant.
		getLoaderManager().restartLoader(0, null, this);
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    
		getLoaderManager().destroyLoader(0); 
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putString("merchant", merchant);
    }

	public Loader<ArrayList<Offer>> onCreateLoader(int arg0, Bundle arg1) {
		DealsLoader dl = dealsLoaderProvider.get();
		dl.setMerchant(merchant);
		
		return dl;
	}

	public void showDeals(Loader<ArrayList<Offer>> loader, ArrayList<Offer> data) {
		// Notification is off so that clear and each add do not refresh the list one at a time;
		// the single notifyDataSetChanged below redraws once and, in ArrayAdapter, turns automatic
		// notification back on.
		dealAdapter.setNotifyOnChange(false);
		dealAdapter.clear();
		
		for (Offer o : data) {
			dealAdapter.add(o);
		}
		
		dealAdapter.notifyDataSetChanged();
		getListView().setAdapter(dealAdapter);
	}

	public void onLoadFinished(Loader<ArrayList<Offer>> loader,
			ArrayList<Offer> data) {
		showDeals(loader, data);
	}

	public void onLoaderReset(Loader<ArrayList<Offer>> loader) {
		// Empties the list when the loader's data is no longer valid, so rows never point at stale
		// offers.
		dealAdapter.clear();
	}
}
