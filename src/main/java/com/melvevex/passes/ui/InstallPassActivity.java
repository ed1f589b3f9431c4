/*
 * Loads a pass from the intent's data URI with LoadPassFromUriTask, then offers one menu action
 * that installs it with InstallPassTask. The menu reads validating, isValid and pass to pick its
 * title and to decide whether a tap does anything. This class never assigns them after
 * construction, so only code outside it can change them.
 */
package com.melvevex.passes.ui;

import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.oblavo.android.R;
import com.melvevex.passes.pass.PassInstance;
import com.melvevex.passes.pass.PassStore;
import com.google.inject.Inject;

import java.io.File;

public class InstallPassActivity extends com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity {

	@Inject
	private PassStore passManager;

	/**
	 * Starts true, so the menu shows the validating title and taps install nothing until it is
	 * cleared.
	 */
	boolean validating = true;

	protected boolean isValid = false;

	File file;
	PassInstance pass;
	private final PassInstallCallback listener = new InstallPassCallback(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_install_pass);
		
		Uri uri = getIntent().getData();
		new LoadPassFromUriTask(this, uri, listener).execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.act_install_pass, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem add = menu.findItem(R.id.menu_add);
		if (add != null) {

			if (validating)
				add.setTitle(R.string.menu_validating);
			else if (pass != null && isValid) {

				// The action is titled update when the store already holds this pass and add
				// otherwise; an invalid pass keeps the inflated title.
				if (passManager.hasPass(pass))
					add.setTitle(R.string.menu_update);
				else
					add.setTitle(R.string.menu_add);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean success = false;

		// Handle item selection
		switch (item.getItemId()) {

		case R.id.menu_add:

			if (!validating) {

				if (isValid)
					new InstallPassTask(this, file, pass).execute();
			}

			// The tap is consumed whether or not an install started, so taps during validation or
			// on an invalid pass are swallowed.
			success = true;
			break;
		default:

			success = super.onOptionsItemSelected(item);
		}

		return success;
	}
}
