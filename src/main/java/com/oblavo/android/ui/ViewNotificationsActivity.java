/*
 * Notification list screen. On first creation it adds a NotificationsListFragment with a fixed
 * "merchant" argument to the fragment container, tagged with the fragment's class name. The action
 * bar's up button closes the activity.
 */
package com.oblavo.android.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.oblavo.android.R;

public class ViewNotificationsActivity extends ActionBarBaseActivity2
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_view_notifications);
		
        final ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

		// A re-created activity gets its list fragment back from the fragment manager.
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			args.putString("merchant", "CardStarAds");
			Fragment fragment = Fragment.instantiate(this, NotificationsListFragment.class.getName(), args);

			FragmentTransaction tr = getSupportFragmentManager().beginTransaction();

			tr.add(R.id.fragment_container, fragment, NotificationsListFragment.class.getName());

			// The transaction is committed only on first creation.
			tr.commit();
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean result = true;
    	
        switch(item.getItemId())
        {
	        // Up is handled here by finishing; every other item goes to the base class, and its
	        // answer is returned.
	        case android.R.id.home:
	        	finish();
	            break;

	        default:
	            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
