package com.oblavo.android.ui.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ImageButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.oblavo.android.R;
import com.oblavo.android.service.cards.CardSyncService;
import com.oblavo.android.service.cards.CardsService;
import com.oblavo.android.ui.TabbedPagerFragment;
import com.oblavo.android.ui.PagesAdapter;
import com.oblavo.android.ui.ProgressDisplay;
import com.melvevex.ui.AlertDialogFragmentBuilder;
import com.google.inject.Inject;

import roboguice.event.EventManager;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Shows the linked connect account and the backup, restore and sync options
 */
public class CardStarConnectActivity extends TabbedPagerFragment implements
		ProgressDisplay {

	/**
	 * All three buttons are injected from R.layout.act_view_card and are only usable after
	 * setContentView in onCreate.
	 */
	@InjectView(R.id.location)
	private ImageButton locationButton;

	@InjectView(R.id.web)
	private ImageButton webButton;

	@InjectView(R.id.contact)
	private ImageButton contactButton;

	/**
	 * This extra is optional and false when absent; when true, onResume opens the options menu 200
	 * ms after the screen resumes.
	 */
	@InjectExtra(value = "show_menu", optional = true)
	boolean showMenu = false;

	@Inject
	private EventManager eventManager;

	@Inject
	CardSyncService cardsHelper;

	/**
	 * Counts operations that are running but not yet completed. For example, two showProgress
	 * calls followed by one hideProgress leave 1, so the spinner stays visible.
	 */
	private int progressCount;

	/**
	 * Each receiver gets this activity both as its typed owner and as its progress display, and
	 * false is passed as launchIfNecessary; AutoSyncReceiver takes no such flag.
	 */
	private final BroadcastReceiver restoreReceiver = new RestoreReceiver(this,
			this, false);
	private final BroadcastReceiver backupReceiver = new BackupReceiver(this,
			this, false);
	private final BroadcastReceiver syncReceiver = new SyncReceiver(this, this,
			false);
	private final BroadcastReceiver autoSyncReceiver = new AutoSyncReceiver(
			this, this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, which is why this call
		// comes first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_view_card);

		// Starts hidden to match the zero progress count; only updateProgressIndicator changes it
		// later.
		setSupportProgressBarIndeterminateVisibility(false);

		final ActionBar actionBar = getSupportActionBar();

		actionBar.setTitle(R.string.connect_title);
		actionBar.setDisplayHomeAsUpEnabled(true);

		locationButton.setEnabled(false);

		// Pass the tab informations to our custom Pagers Adapter
		//
		final Fragment connectFragment = Fragment.instantiate(this,
				ConnectIdentityFragment.class.getName());
		// These are parallel arrays: entry i of fragments, tabTitles and icons describes one page,
		// so all three must keep the same length (one here).
		final Fragment[] fragments = { connectFragment };
		final String[] tabTitles = { getString(R.string.tab_card) };
		final int[] icons = { R.drawable.ic_tab_card };

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		setPagesAdapter(new PagesAdapter(this.getSupportFragmentManager(),
				icons, tabTitles, fragments));

		// a linked account without an email address is offered an upgrade
		if (settings.hasConnectUserId() && !settings.hasConnectUserEmail()) {
			// Dialog id 1000 is handled by onCreateDialog. Its positive button starts the upgrade
			// flow with request code 5000, which is separate from request code 1000 used for
			// backup.
			showDialog(1000);
		}

		// Setup bottom bar
		webButton.setOnClickListener(new UrlChoiceClickListener(this));
		contactButton.setOnClickListener(new ContactSupportClickListener(this));

		// register for connect link and unlink events
		eventManager.registerObserver(UnlinkEvent.class,
				new MenuRefreshOnStateListener(this));
		eventManager.registerObserver(ConnectEvent.class,
				new MenuRefreshOnUserListener(this));
		// Each receiver is registered under the same two action strings it returns from
		// getStartAction and getCompleteAction.
		registerReceivers(restoreReceiver, "RestoreStarted", "RestoreCompleted");
		registerReceivers(backupReceiver, "BackupStarted", "BackupCompleted");
		registerReceivers(syncReceiver, "SyncStarted", "SyncCompleted");
		registerReceivers(autoSyncReceiver, "AutoSyncStarted", "AutoSyncCompleted");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// unregister
		unregisterReceiver2(restoreReceiver);
		unregisterReceiver2(backupReceiver);
		unregisterReceiver2(syncReceiver);
		unregisterReceiver2(autoSyncReceiver);
	}

	@Override
	public void showProgress() {
		progressCount++;
		updateProgressIndicator();
	}

	@Override
	public void hideProgress() {
		// This guard keeps the count from going negative when hideProgress is called more often
		// than showProgress, so a later showProgress still shows the spinner.
		if (progressCount > 0) {
			progressCount--;
		}
		updateProgressIndicator();
	}

	private void updateProgressIndicator() {
		setSupportProgressBarIndeterminateVisibility(progressCount > 0);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The menu is rebuilt on every resume so onPrepareOptionsMenu can reapply visibility from
		// the current linked state.
		invalidateOptionsMenu();

		if (showMenu) {
			// The Handler is created on the main thread in onResume, so the runnable runs there
			// once the 200 ms delay has passed.
			new Handler().postDelayed(new OpenOptionsMenuRunnable(this), 200);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
		case 1000:
			AlertDialog.Builder upgradeDialogBuilder = new AlertDialog.Builder(
					this);
			upgradeDialogBuilder.setTitle(R.string.upgrade_account_title);
			upgradeDialogBuilder.setMessage(R.string.upgrade_account_message);
			upgradeDialogBuilder
					.setNegativeButton(R.string.upgrade_account_negative, null);
			upgradeDialogBuilder.setPositiveButton(
					R.string.upgrade_account_positive, new UpgradeClickListener(this));
			dialog = upgradeDialogBuilder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		// Only RESULT_OK with non-null data starts work; cancelled or other results are ignored.
		switch (resultCode) {
		case Activity.RESULT_OK:
			if (data == null) {
				break;
			}

			// These request codes match those used in onOptionsItemSelected (1000 backup, 2000
			// restore, 3000 sync) and in UpgradeClickListener (5000). Restore reads only the
			// passcode, and any unknown code is ignored.
			switch (requestCode) {
			case 1000:
				CardsService.startNewBackup(this,
						data.getStringExtra("connectAccount"),
						data.getStringExtra("passcode"));
				break;
			case 2000:
				CardsService.startRestore(this,
						data.getStringExtra("passcode"));
				break;
			case 3000:
				CardsService.startSync(this,
						data.getStringExtra("connectAccount"),
						data.getStringExtra("passcode"));
				break;
			case 5000:
				String connectId = data.getStringExtra("connectAccount");
				// run the upgrade account task
				new SetConnectEmailTask(this, connectId).execute();
				break;
			}

			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.act_view_connect, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// retrieve the states for our settings
		final boolean hasUser = settings.hasConnectUserId();
		// with a linked account backup and sync are managed automatically,
		// otherwise only the manual backup, restore and sync are offered
		menu.findItem(R.id.menu_sync).setVisible(!hasUser);
		menu.findItem(R.id.menu_backup).setVisible(!hasUser);
		menu.findItem(R.id.menu_restore).setVisible(!hasUser);
		MenuItem autoBackupItem = menu.findItem(R.id.menu_auto_backup);
		autoBackupItem.setVisible(hasUser);
		autoBackupItem.setChecked(settings.shouldAutoBackup());
		// Below Honeycomb, the check state is also shown by swapping the icon between the on and
		// off drawables.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			autoBackupItem
					.setIcon(settings.shouldAutoBackup() ? R.drawable.btn_check_on
							: R.drawable.btn_check_off);
		}
		menu.findItem(R.id.menu_backup_now).setVisible(hasUser);
		MenuItem autoSyncItem = menu.findItem(R.id.menu_auto_sync);
		autoSyncItem.setVisible(hasUser);
		autoSyncItem.setChecked(settings.shouldAutoSync());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			autoSyncItem
					.setIcon(settings.shouldAutoSync() ? R.drawable.btn_check_on : R.drawable.btn_check_off);
		}

		menu.findItem(R.id.menu_sync_now).setVisible(hasUser);

		menu.findItem(R.id.menu_unlink_account).setVisible(hasUser);
		menu.findItem(R.id.menu_delete_account).setVisible(hasUser);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item handled here returns true; unknown ids fall back to the superclass result.
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.menu_backup:
			// Each passcode request code must match the case in onActivityResult, or the entered
			// values are dropped.
			final Intent backup = new Intent(this, PasscodeEntryActivity.class);
			backup.putExtra("mode", ConnectAction.Backup);
			startActivityForResult(backup, 1000);
			break;
		case R.id.menu_restore:
			final Intent restore = new Intent(this, PasscodeEntryActivity.class);
			restore.putExtra("mode", ConnectAction.Restore);
			startActivityForResult(restore, 2000);
			break;
		case R.id.menu_sync:
			final Intent sync = new Intent(this, PasscodeEntryActivity.class);
			sync.putExtra("mode", ConnectAction.Sync);
			startActivityForResult(sync, 3000);
			break;
		case R.id.menu_auto_backup:
			// toggle the auto backup setting
			item.setChecked(!item.isChecked());
			settings.setAutoBackup(item.isChecked());
			if (item.isChecked()) {
				// sync our cards now
				CardsService.startAutoSync(this);
				// show a dialog describing how this works
				AlertDialogFragmentBuilder autoBackupDialog = new AlertDialogFragmentBuilder();
				autoBackupDialog.setTitleId(R.string.auto_backup_title);
				autoBackupDialog.setMessageId(R.string.auto_backup_message);
				autoBackupDialog.setPositiveTextId(android.R.string.ok);
				autoBackupDialog.show(this, "alert");
			}
			break;
		// Both items start the same auto sync operation.
		case R.id.menu_backup_now:
		case R.id.menu_sync_now:
			CardsService.startAutoSync(this);
			break;
		case R.id.menu_auto_sync:
			item.setChecked(!item.isChecked());
			settings.setAutoSync(item.isChecked());
			// if it is checked, then execute
			if (item.isChecked()) {
				// sync our cards now so they see their data is synced
				CardsService.startAutoSync(this);
				// show a dialog describing how this works
				AlertDialogFragmentBuilder autoSyncDialog = new AlertDialogFragmentBuilder();
				autoSyncDialog.setTitleId(R.string.auto_sync_title);
				autoSyncDialog.setMessageId(R.string.auto_sync_message);
				autoSyncDialog.setPositiveTextId(android.R.string.ok);
				autoSyncDialog.show(this, "alert");
			}
			break;
		case R.id.menu_unlink_account:
			// The dialog tags identify the fragments in the support fragment manager;
			// UnlinkDialogFragment fires UnlinkEvent, which this activity observes.
			DialogFragment unlinkDialog = (DialogFragment) Fragment
					.instantiate(this, UnlinkDialogFragment.class.getName());
			unlinkDialog.show(getSupportFragmentManager(), "UnlinkDialogFragment");
			break;
		case R.id.menu_delete_account:
			DialogFragment deleteDialog = (DialogFragment) Fragment
					.instantiate(this, DeleteDialogFragment.class.getName());
			deleteDialog.show(getSupportFragmentManager(), "DeleteDialogFragment");
			break;
		case android.R.id.home:
			// Home/up closes this screen rather than navigating to a parent activity.
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
}
