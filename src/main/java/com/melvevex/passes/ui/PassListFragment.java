/*
 * Lists one row per organisation from the pass database and opens ViewPassActivity for the tapped
 * row. A SQLiteCursorLoader supplies the cursor and is restarted on every resume. While the
 * fragment is resumed, a PassReloadReceiver built on this fragment receives pass-changed and
 * pass-installed broadcasts for content URIs. The action button gets an ActionButtonListener.
 */
package com.melvevex.passes.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.oblavo.android.R;
import com.melvevex.passes.PassDatabaseHelper;
import com.melvevex.passes.loyalty.SearchUrlProvider;
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockListFragment;
import com.google.inject.Inject;

import java.security.InvalidParameterException;

public class PassListFragment extends RoboSherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	@Inject
	private PassDatabaseHelper passDatabase;
	@Inject
	SearchUrlProvider searchUrlProvider;
	@Inject
	private PassListAdapter adapter;

    private Button actionButton;
	/**
	 * Registered in onResume and unregistered in onPause, so it is active only while the fragment
	 * is resumed.
	 */
	private final BroadcastReceiver passChangeReceiver = new PassReloadReceiver(this);	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.frag_pass_list, container, false);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(adapter);
        final ListView listView = getListView();
        listView.setDivider(null);
        listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.pass_list_divider_height));
        listView.setDrawSelectorOnTop(true);

        actionButton = (Button) view.findViewById(R.id.action_button);
        actionButton.setOnClickListener(new ActionButtonListener(this));
    }
	
	@Override
	public void onDetach()
	{
		super.onDetach();		
		// Loader 0 is the only loader this fragment uses.
		getLoaderManager().destroyLoader(0);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Restarting rather than initialising runs the query again each time the fragment resumes.
		getLoaderManager().restartLoader(0, null, this);
		
		IntentFilter passFilter = new IntentFilter("com.melvevex.lassie.PASS_CHANGED");
        passFilter.addAction("com.melvevex.lassie.PASS_INSTALLED");
		passFilter.addDataScheme("content");
		// In a simple glob ".*" matches any path, so any content URI carrying either action is
		// received.
		passFilter.addDataPath(".*", PatternMatcher.PATTERN_SIMPLE_GLOB);
		getActivity().registerReceiver(passChangeReceiver, passFilter);		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		try
		{
			getActivity().unregisterReceiver(passChangeReceiver);
		}
		catch (InvalidParameterException ignored)
		{
			//Already unregistered
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{		
		// The adapter item is its cursor, and only its OrgName column is read here.
		Cursor item = (Cursor)adapter.getItem(position);
		Intent viewPassIntent = new Intent(getActivity(), ViewPassActivity.class);
		
		Uri.Builder builder = new Uri.Builder();
		String orgName = item.getString(item.getColumnIndex("OrgName"));
		// OrgName is added as one encoded segment. ViewPassActivity reads it back as the first path
		// segment.
		builder.scheme("content").appendPath(orgName);	
		viewPassIntent.setData(builder.build());
		
		startActivity(viewPassIntent);
	}

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle bndl) {
        // The spinner stays visible until onLoadFinished hides it.
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
        // Returns one row per OrgName, with the most recently updated first. Count is that
        // organisation's number of passes, so two passes of A and one of B give A (2) and B (1).
        // Aliasing rowid as _id provides the id column that cursor adapters need.
        return new SQLiteCursorLoader(getActivity(), passDatabase, "SELECT p.rowid as _id, p.PassTypeId, p.SerialNumber, p.LogoText, p.OrgName, p.ForegroundColor, p.BackgroundColor, p.LabelColor, p.PassType, (SELECT COUNT(rowid) FROM Passes p2 WHERE p2.OrgName = p.OrgName) AS Count FROM Passes p GROUP BY OrgName ORDER BY LastUpdated DESC", null);

    }

    @Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        adapter.changeCursor(data);
       }
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Drops the old cursor so the adapter no longer refers to it.
		adapter.changeCursor(null);
	}
}
