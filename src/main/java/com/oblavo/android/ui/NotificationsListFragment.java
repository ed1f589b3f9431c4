package com.oblavo.android.ui;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.oblavo.android.model.Offer;
import com.oblavo.android.service.deals.DealRepository;
import com.melvevex.ui.MultiChoiceDeleteListener;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockListFragment;
import com.google.inject.Inject;

import java.util.ArrayList;

/**
 * Lists the notification deals; a tap opens one, and rows selected together can be deleted, which
 * hides their deals for good.
 */
public class NotificationsListFragment extends RoboSherlockListFragment implements LoaderManager.LoaderCallbacks<ArrayList<Offer>> {
	@Inject
	DealRepository offerStore;

	@Inject
	DealAdapter adapter;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setListAdapter(adapter);
		ListView list = getListView();
		list.setOnItemClickListener(new NotificationItemClickListener(this));
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		list.setMultiChoiceModeListener(new MultiChoiceDeleteListener(list, new NotificationSelectionCallback(this)));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloaded on each resume: an offer opened from here is no longer new.
		getLoaderManager().restartLoader(0, null, this);
	}

	public Loader<ArrayList<Offer>> onCreateLoader(int id, Bundle args) {
		return new NotificationsLoader(getActivity(), offerStore);
	}

	public void onLoadFinished(Loader<ArrayList<Offer>> loader, ArrayList<Offer> data) {
		adapter.setNotifyOnChange(false);
		adapter.clear();
		for (Offer o : data) {
			adapter.add(o);
		}
		adapter.notifyDataSetChanged();
	}

	public void onLoaderReset(Loader<ArrayList<Offer>> loader) {
		adapter.clear();
	}
}
