/*
 * Hosts the passes of one organisation. It titles the action bar with the organisation name taken
 * from the intent's content URI, or from saved state. It adds a PassContainerFragment only on
 * first creation. It forces full screen brightness while resumed and restores the window's
 * previous value on pause. It finishes when a PassDeletedEvent is observed and clears the viewed
 * pass preference on destroy.
 */
package com.melvevex.passes.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.oblavo.android.R;
import com.melvevex.passes.PassPreferences;
import com.melvevex.passes.pass.PassStore;
import com.google.inject.Inject;

import java.util.List;

import roboguice.event.Observes;

public class ViewPassActivity  extends com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity
{        
	@Inject
	private PassPreferences passPreferences;
	
	/**
	 * Captured from the window in onCreate and written back in onPause.
	 */
	private float originalBrightness;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.act_view_org_passes);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
			
		// The title is the first path segment of the intent data, or empty if there is none. After
		// recreation it is read from the "OrgName" state key that onSaveInstanceState writes.
		String orgName = "";
		if (savedInstanceState == null)
		{
			Intent startIntent = getIntent();
			if (startIntent != null)
			{
				Uri contentUri = startIntent.getData();
				List<String> pathSegments  = contentUri.getPathSegments();
				if (pathSegments != null && pathSegments.size() > 0)
				{
					orgName = pathSegments.get(0);
				}
			}
		}
		else
		{
			orgName = savedInstanceState.getString("OrgName");
		}
		actionBar.setTitle(orgName);

		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		originalBrightness = attrs.screenBrightness;			
		// The attributes are written back unchanged; the only thing taken from them is
		// originalBrightness.
		getWindow().setAttributes(attrs);
		
		// On recreation the fragment manager restores the container fragment, so it is added only
		// on first creation.
		if (savedInstanceState == null) 
        {
			Fragment passContainer = new PassContainerFragment();	
			PassStore.addFragment(getSupportFragmentManager(), R.id.fragment_container, passContainer, "passes", false);
        }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// String.valueOf stores "null" if the title is null. onCreate reads this key back after
		// recreation.
		outState.putString("OrgName", String.valueOf(getSupportActionBar().getTitle()));
	}

	/** The organisation's last pass was deleted: nothing is left to show. */
	public void onPassDeleted(@Observes PassDeletedEvent event)
	{
		finish();
	}

	@Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        //Clear viewed pass
        passPreferences.setViewedPass(null);
    }
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if (intent != null)
		{			
			Uri contentUri = intent.getData();
			List<String> pathSegments  = contentUri.getPathSegments();
			
			//Update the title with the new org name
			ActionBar actionBar = getSupportActionBar();
			// Only the title changes here; the hosted fragments are left as they are.
			actionBar.setTitle(pathSegments.get(0));
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		WindowManager.LayoutParams attrs = getWindow().getAttributes();				
		// Brightness stays at full while the activity is resumed, and onPause puts back
		// originalBrightness.
		attrs.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;			
		getWindow().setAttributes(attrs);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();		
		
		WindowManager.LayoutParams attrs = getWindow().getAttributes();			
		attrs.screenBrightness = originalBrightness;			
		getWindow().setAttributes(attrs);
	}

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportMenuInflater().inflate(R.menu.act_view_pass, menu);
        return true;
    }
}
