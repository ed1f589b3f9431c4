/*
 * Saves a new card on a background thread and, on success, tells the rest of the app about it. The
 * constructor shows a cancellable progress dialog only when the user has a connect id and
 * auto-backup is on, and onFinally closes that dialog whether the task succeeded or threw. call
 * runs saveCard, which stores the card, sets the first-card and backup-required flags and starts a
 * deal refresh for a known merchant. onSuccess hands the result to handleResult, which starts a
 * backup under the same connect check, fires a CardHolder event, broadcasts CardPersisted and can
 * open the card editor.
 */
package com.oblavo.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.oblavo.android.R;
import com.oblavo.android.model.Card2;
import com.oblavo.android.model.Store;
import com.oblavo.android.service.AnalyticsTracker;
import com.oblavo.android.service.PreferenceService;
import com.oblavo.android.service.cards.CardStore;
import com.oblavo.android.service.cards.CardsService;
import com.oblavo.android.service.cards.ServiceResult;
import com.oblavo.android.service.deals.DealsService;
import com.oblavo.android.service.merchants.MerchantRepository;

import javax.inject.Inject;

import roboguice.event.EventManager;
import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

public class AddCardTask extends RoboAsyncTask<ServiceResult> {
	private final Card2 card;
	/**
	 * RoboGuice injects these fields when the superclass constructor runs, which is why the
	 * constructor below can already read userPreferences.
	 */
	@Inject
	private PreferenceService userPreferences;
	@Inject
	private CardStore cardService;
	@Inject
	private EventManager eventManager;
	@Inject
	private MerchantRepository merchantService;
	/**
	 * Null unless the connect and auto-backup check passed in the constructor; onFinally dismisses
	 * it only when it was set.
	 */
	private ProgressDialog progressDialog;
	private final boolean editAfterSave;

	public AddCardTask(Context context, Card2 card, boolean editAfterSave) {
		super(context);
		this.card = card;
		this.editAfterSave = editAfterSave;

		if (userPreferences.hasConnectUserId() && userPreferences.shouldAutoBackup()) {
			progressDialog = ProgressDialog.show(context, null, context.getString(R.string.sync_progress_message), true, true, new AddCardCancelListener(this));
		}
	}

	@Override
	public ServiceResult call() {
		return saveCard();
	}

	@Override
	protected void onSuccess(ServiceResult result) {
		handleResult(result);
	}

	/**
	 * Returns success with no message whenever the store call returns normally; an exception
	 * thrown here goes to onException, which only logs it, so no event or broadcast is sent.
	 */
	public ServiceResult saveCard() {
		cardService.saveCard(card);
		userPreferences.setAddedFirstCard(true);
		userPreferences.setBackupRequired(true);
		Store merchant = merchantService.findMerchant(card.getMerchant());
		// A card whose merchant is not found still saves, but no deal refresh is started.
		if (merchant != null) {
			DealsService.startForMerchant(getContext(), merchant.getMerchantCode());
		}
		return new ServiceResult(true, null);
	}

	protected void handleResult(ServiceResult result) {
		if (result.succeeded) {
			if (userPreferences.hasConnectUserId() && userPreferences.shouldAutoBackup()) {
				CardsService.startBackup(getContext());
			}

			AnalyticsTracker.trackCardAdded(card.getTitle(), card.getMerchant(), card.getFormat());

			eventManager.fire(new CardHolder(card));
			// The home screen's CardPersisted receiver reloads its list on this local broadcast;
			// the saved card travels in the card extra.
			Intent intent = new Intent("CardPersisted");
			intent.putExtra("card", card);
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
			if (editAfterSave) {
				Intent editIntent = new Intent(getContext(), EditCardActivity.class);
				editIntent.putExtra("com.oblavo.android.NewCard", card);
				getContext().startActivity(editIntent);
			}
		} else if (result.message != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(result.message); 
			builder.setPositiveButton(android.R.string.ok, null);
			builder.show();
		}
	}

	@Override
	protected void onException(Exception e) {
		Ln.e(e);
	}

	@Override
	protected void onFinally() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
