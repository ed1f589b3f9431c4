/*
 * Hosts a ViewPager of one organization's passes with a circle indicator. onAttach takes the
 * organization, and optionally one pass, from the activity intent's data path. It registers
 * receivers for PASS_CHANGED and PASS_INSTALLED content URIs under that organization, and onDetach
 * unregisters them. onCreate restores the same values from a bundle and builds the adapter, and
 * onViewCreated selects the requested page. refresh rebuilds the pager only while the fragment is
 * resumed; otherwise it sets pendingRefresh, which onResume replays.
 */
package com.melvevex.passes.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.MenuItem;
import com.oblavo.android.R;
import com.melvevex.passes.PassPreferences;
import com.melvevex.passes.pass.PassStore;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.inject.Inject;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

import roboguice.event.EventManager;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class PassContainerFragment extends RoboSherlockFragment {

	@InjectView(R.id.pager)
	ViewPager pager;

	@InjectView(R.id.pager_indicator)
	private CirclePageIndicator pagerIndicator;

	@Inject
	PassStore passManager;

	@Inject
	EventManager eventManager;

	@Inject
	PassPreferences passPreferences;

	String orgName;
	private String passTypeId;
	private String serialNumber;

	PassPagerAdapter adapter;

	/**
	 * The page refresh returns to; nothing in this class assigns it.
	 */
	protected int currentPage;

	/**
	 * Set when refresh is called while paused; onResume then runs the deferred refresh.
	 */
	protected boolean pendingRefresh;

	private boolean resumed;

	private boolean showBack = false;

	private final PassLoadCallback pageListener = new LoadPassesCallback(this);
	private final BroadcastReceiver passChangedReceiver = new PassChangedReceiver(this);
	private final BroadcastReceiver passInstalledReceiver = new PassRefreshReceiver(this);

	final PassUpdateListener passUpdateCallback = new PassAddedLoaderCallback(this);
	final PassUpdateListener passDeleteCallback = new PassDeletedLoaderCallback(this);

	public PassContainerFragment() {
		super();
		Ln.d("PassContainerFragment constructed");
	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// onAttach has already run by this point, so a bundle overwrites the intent's values.
		// Bundle.getString returns null for a missing key, so a bundle lacking OrgName clears the
		// name taken from the intent.
		if (savedInstanceState != null)
			restoreState(savedInstanceState);
		else
			restoreState(getArguments());

		// The adapter holds the passes for orgName as read once here; refresh reuses this same
		// adapter.
		adapter = new PassPagerAdapter(
				getActivity(),
				passManager.getPassesForOrg(orgName));
	}

	private void restoreState(Bundle state) {

		if (state != null) {
			orgName = state.getString("OrgName");
			passTypeId = state.getString("PassTypeId");
			serialNumber = state.getString("SerialNumber");
			showBack = state.getBoolean("ShowBack");
		}
	}

    @Override
	public void onSaveInstanceState(Bundle outState) {
	
		super.onSaveInstanceState(outState);
		outState.putString("OrgName", orgName);
		outState.putString("PassTypeId", passTypeId);
		outState.putString("SerialNumber", serialNumber);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_pass_pager, null);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        pagerIndicator.setOnPageChangeListener(new PassPageChangeListener(this));

        pager.setAdapter(this.adapter);
        
        float density = getResources().getDisplayMetrics().density;
        
        // Converts a 10 dp gap between pages to pixels: at density 2.0 the margin is 20 px.
        pager.setPageMargin((int) (10 * density));
        
        pagerIndicator.setViewPager(pager);

        if (passTypeId != null && serialNumber != null) {
            // The index from indexOfPass is used as is, both for the viewed-pass preference and
            // for the current page.
            int position = adapter.indexOfPass(passTypeId, serialNumber);
            passPreferences.setViewedPass(adapter.describePass(position));
            pager.setCurrentItem(position);
            
            if (showBack) {
            	PassFragment fragment = (PassFragment) adapter.getItem(position);
            	// showBack is read only from the bundle in restoreState.
            	fragment.openBackFragment();
            }
        } else {
        	passPreferences.setViewedPass(adapter.describePass(0));
        	pager.setCurrentItem(0);
        }

        // A single pass needs no page dots, so the indicator is hidden; refresh checks the count
        // again.
        if (adapter.getCount() == 1) {
        	pagerIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Intent intent = activity.getIntent();

        if (intent != null) {

            Uri uri = intent.getData();
            // A data path of /orgA/typeX/123 gives the segments orgA, typeX and 123, which set
            // orgName plus type and serial; a path of one or two segments sets only orgName.
            List<String> segments = uri.getPathSegments();

            if (segments != null && segments.size() > 0)
            {
            	orgName = segments.get(0);
            	if (segments.size() == 3)
            	{
            		passTypeId = segments.get(1);
            		serialNumber = segments.get(2);
            	}
            }
        }
        
        if (orgName != null) {
        	
			IntentFilter changedFilter = new IntentFilter(
					"com.melvevex.lassie.PASS_CHANGED");
			changedFilter.addDataScheme("content");
			// PATTERN_PREFIX limits each receiver to content URIs whose path starts with orgName,
			// so broadcasts for other organizations are ignored.
			changedFilter.addDataPath(orgName, PatternMatcher.PATTERN_PREFIX);
			getActivity().registerReceiver(passChangedReceiver, changedFilter);

			IntentFilter installedFilter = new IntentFilter(
					"com.melvevex.lassie.PASS_INSTALLED");
			installedFilter.addDataScheme("content");
			installedFilter.addDataPath(orgName, PatternMatcher.PATTERN_PREFIX);
			getActivity().registerReceiver(passInstalledReceiver, installedFilter);
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        try
        {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, which happens when orgName was null in onAttach; the empty catch absorbs
            // that case.
            getActivity().unregisterReceiver(passChangedReceiver);
        }
        catch(IllegalArgumentException e)
        {

        }

        try
        {
            getActivity().unregisterReceiver(passInstalledReceiver);
        }
        catch(IllegalArgumentException e)
        {

        }
    }

    @Override
    public void onResume() {

        super.onResume();

        resumed = true;

        if (pendingRefresh)
            refresh();
    }

    @Override
    public void onPause() {

        super.onPause();

        resumed = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean success;

        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.menu_delete:

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // Placed on the back stack, so Back closes the dialog and refresh's
                // popBackStackImmediate removes it too.
                transaction.addToBackStack(null);

                // This explicit handler is not kept if the dialog is recreated; the no-arg
                // constructor path then rebuilds one from the fragment tagged passes.
                DeletePassAlertFragment alert = new DeletePassAlertFragment(new PassDeleteHandler(this));
                alert.show(transaction, "dialog");
                success = true;
                break;
            default:

                success = super.onOptionsItemSelected(item);
        }

        return success;
    }

	final void refresh() {

		// Any dialog tagged alert is dismissed first, whether or not the rebuild can run now.
		DialogFragment dialog = (DialogFragment) getFragmentManager()
				.findFragmentByTag("alert");
		if (dialog != null)
			dialog.dismiss();

		if (resumed) {

			pendingRefresh = false;

			Ln.d("Popping back stack");
			
			// Pops the top back stack entry at once, such as the delete confirmation added in
			// onOptionsItemSelected.
			getFragmentManager().popBackStackImmediate();

			if (adapter.getCount() == 1) {
				Ln.d("Hiding pager indicator");
				pagerIndicator.setVisibility(View.GONE);
			} else {
				Ln.d("Showing pager indicator");
				pagerIndicator.setVisibility(View.VISIBLE);
			}

			Ln.d("Settings adapter");
			// Setting the same adapter again makes the pager rebuild its pages, after which
			// currentPage is selected with a smooth scroll.
			pager.setAdapter(adapter);
			
			Ln.d("Setting pager current item to: " + currentPage);
			pager.setCurrentItem(currentPage, true);

			pagerIndicator.invalidate();

		} else
			pendingRefresh = true;
	}
}
