/*
 * Builds the back of one pass from a PassInstance held in the arguments or saved state. onCreate
 * restores pass and isInstalling, and onViewCreated fills the injected views through showPass. The
 * options menu mirrors the pass's update and location notification flags and flips them by
 * starting UpdatePassSettingsTask. Colors come from the pass throughout: the label color for
 * titles, the foreground color for values and descriptions, and the background color for the
 * gradient.
 */
package com.melvevex.passes.ui;

import android.annotation.SuppressLint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.oblavo.android.R;
import com.melvevex.passes.ColorUtils;
import com.melvevex.passes.pass.PassField;
import com.melvevex.passes.pass.PassInstance;
import com.melvevex.passes.pass.PassLayout;
import com.melvevex.passes.pass.PassSection;
import com.melvevex.passes.pass.PassStore;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Iterator;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Back side of a pass: last-updated line, notification and location toggles, back fields and
 * a gradient background.
 */
public class PassBackFragment extends RoboSherlockFragment {

	@InjectView(R.id.fields)
	private LinearLayout fieldsLayout;
	@InjectView(R.id.container)
	private View container;
	@InjectView(R.id.updated)
	private TextView updatedView;

	@InjectResource(R.string.last_updated_format)
	private String updatedFormat;

	@Inject
	private LayoutInflater inflater;

	@Inject
	private PassStore passManager;

	/**
	 * Set only in restoreState within this class, and saved whole as a Serializable under the key
	 * Pass.
	 */
	PassInstance pass;

	/**
	 * When true, showPass hides the last-updated line instead of asking passManager for the pass's
	 * update time.
	 */
	private boolean isInstalling = false;

	public PassBackFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Saved state wins over arguments, so values written by onSaveInstanceState are used after
		// recreation; with neither bundle, pass stays null and showPass draws nothing.
		if (savedInstanceState != null)
			restoreState(savedInstanceState);
		else
			restoreState(getArguments());
		
		setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// These keys must match those read in restoreState, where Pass is required.
		outState.putSerializable("Pass", pass);
		outState.putBoolean("IsInstalling", isInstalling);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so layout parameters on the layout's root element are not
		// applied.
		return inflater.inflate(R.layout.frag_pass_back, null);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Runs after super.onViewCreated, which binds the @InjectView fields that showPass writes
        // to.
        showPass();
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		getSherlockActivity().getSupportMenuInflater().inflate(
				R.menu.frag_pass_back, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);

		MenuItem notifyUpdates = menu.findItem(R.id.menu_notify_updates);
		if (notifyUpdates != null) {
			// Menu checks mirror the pass: updates follow isNotifyUpdates, location follows isNotifyLocation.
			notifyUpdates.setChecked(pass.isNotifyUpdates());
		}
		
		MenuItem notifyLocation = menu.findItem(R.id.menu_notify_location);
		if (notifyLocation != null) {
			notifyLocation.setChecked(pass.isNotifyLocation());
		}
		
		MenuItem info = menu.findItem(R.id.menu_information);
		if (info != null) {
			// The information action is hidden on this side of the pass.
			info.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_notify_updates:
			// Invert state
			item.setChecked(!pass.isNotifyUpdates());

			// Only the tapped flag is inverted and the other is passed through unchanged: with
			// updates on and location off, tapping updates sends false and false. The check mark
			// changes at once, while this method leaves pass itself as it was.
			new UpdatePassSettingsTask(getActivity(), pass, !pass.isNotifyUpdates(), pass.isNotifyLocation())
					.execute();
			break;

		case R.id.menu_notify_location:
			// Invert state
			item.setChecked(!pass.isNotifyLocation());

			new UpdatePassSettingsTask(getActivity(), pass, pass.isNotifyUpdates(), !pass.isNotifyLocation())
					.execute();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	private void restoreState(Bundle state) {

		if (state != null) {

			// A bundle without Pass fails at once with IllegalArgumentException; IsInstalling is
			// optional and stays false when absent.
			if (!state.containsKey("Pass"))
				throw new IllegalArgumentException("Required bundle Pass missing");

			pass = (PassInstance) state.getSerializable("Pass");

			if (state.containsKey("IsInstalling"))
				isInstalling = state.getBoolean("IsInstalling");
		}
	}

	@SuppressLint("InlinedApi")
	private void showPass() {

		if (pass != null) {

			// INVISIBLE keeps the line's space in the layout, unlike GONE.
			if (isInstalling)
				updatedView.setVisibility(View.INVISIBLE);
			else {

				long lastUpdated = passManager.getLastUpdated(pass);
				// Minute resolution: with lastUpdated 90 seconds before now, the span reads about
				// one minute ago, and that text fills the last_updated_format string.
				CharSequence actualTime = DateUtils.getRelativeTimeSpanString(
						lastUpdated, System.currentTimeMillis(),
						DateUtils.MINUTE_IN_MILLIS);

				updatedView.setText(String.format(updatedFormat, actualTime));
				updatedView.setTextColor(pass.getLabelColor());
			}
			
			// Add update settings toggle

			View notificationsToggle = inflater.inflate(R.layout.li_two_line_checked, null);
			TextView notificationsTitle = (TextView) notificationsToggle.findViewById(android.R.id.text1);
			notificationsTitle.setText(R.string.notifications_toggle);
			notificationsTitle.setTextColor(pass.getLabelColor());

			TextView notificationsDescription = (TextView) notificationsToggle.findViewById(android.R.id.text2);
			notificationsDescription.setText(R.string.notifications_toggle_description);
			
			notificationsDescription.setTextColor(pass.getForegroundColor());
			
			CheckBox notificationsCheckBox = (CheckBox) notificationsToggle.findViewById(android.R.id.checkbox);
			
			// The checkbox itself is made clickable, so taps toggle it directly and fire the
			// listener set below.
			notificationsCheckBox.setClickable(true);
			
			notificationsCheckBox.setChecked(pass.isNotifyUpdates());
			
			// Each toggle is added to fieldsLayout on every showPass call, ahead of the back
			// fields.
			notificationsCheckBox.setOnCheckedChangeListener(new PassBackToggleTrueListener(this));
			
			fieldsLayout.addView(notificationsToggle,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			
			// Add location settings toggle
			View locationToggle = inflater.inflate(R.layout.li_two_line_checked, null);
			
			TextView locationsTitle = (TextView) locationToggle.findViewById(android.R.id.text1);
			locationsTitle.setText(R.string.locations_toggle);
			locationsTitle.setTextColor(pass.getLabelColor());
			
			TextView locationsDescription = (TextView) locationToggle.findViewById(android.R.id.text2);
			locationsDescription.setText(R.string.locations_toggle_description);
			
			locationsDescription.setTextColor(pass.getForegroundColor());
						
			CheckBox locationsCheckBox = (CheckBox) locationToggle.findViewById(android.R.id.checkbox);
			
			locationsCheckBox.setClickable(true);
			
			locationsCheckBox.setChecked(pass.isNotifyLocation());
			
			locationsCheckBox.setOnCheckedChangeListener(new PassBackToggleStateListener(this));
			
			fieldsLayout.addView(locationToggle,ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			
			// Add each back field
			HashMap<String, PassField> backFields = pass.getBackFields();
			if (backFields != null) {
				Iterator<PassField> enumerator = backFields.values().iterator();
				while (enumerator.hasNext()) {
					View row = inflater.inflate(R.layout.li_two_line, null);

					TextView title = (TextView) row
							.findViewById(android.R.id.text1);
					TextView detail = (TextView) row
							.findViewById(android.R.id.text2);

					// The row is attached before it is filled; its two text views are looked up
					// inside the row, so each pass through the loop fills its own pair.
					fieldsLayout.addView(row,
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

					PassField field = enumerator.next();

					// One gravity, taken from the field's alignment in the Back section, is
					// applied to both label and value so they line up.
					int gravity = PassLayout.gravityFor(PassSection.Back, field.getAlignment());
					
					title.setText(field.getLabel());
					title.setTextColor(pass.getLabelColor());
					title.setGravity(gravity);
					
					detail.setText(field.getValue());
					
					// Linkify.ALL turns web addresses, email addresses, phone numbers and map
					// addresses in the value into tappable links.
					Linkify.addLinks(detail, android.text.util.Linkify.ALL);
					
					detail.setTextColor(pass.getForegroundColor());
					detail.setGravity(gravity);
							
				}
			}

			// BOTTOM_TOP puts the first color at the bottom, so the pass background fades upward
			// into ColorUtils.brighten(background, 0.8).
			int[] colors = { pass.getBackgroundColor(),
					ColorUtils.brighten(pass.getBackgroundColor(), 0.8) };

			@SuppressWarnings("deprecation")
			GradientDrawable grad = new GradientDrawable(
					GradientDrawable.Orientation.BOTTOM_TOP, colors);
			container
					.setBackgroundDrawable(grad);
		}
	}
}
