package com.oblavo.android.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.actionbarsherlock.view.Menu;
import com.oblavo.android.R;
import com.oblavo.android.model.Card2;
import com.oblavo.android.service.merchants.MerchantRepository;
import com.oblavo.android.widgets.PageIndicator;
import com.melvevex.ui.PositiveClickEvent;
import com.melvevex.ui.UpdateEvent;
import com.google.inject.Inject;

import roboguice.event.EventManager;
import roboguice.inject.InjectView;

/**
 * The new-card wizard: pick the merchant, then type or scan the number. Done saves the card and
 * opens it in the editor; a confirmed quick add saves the card at once.
 */
public class NewCardActivity extends ActionBarBaseActivity2 {

	@Inject
	MerchantRepository merchantService;

	@Inject
	private EventManager eventManager;

	@InjectView(R.id.pager)
	ViewPager pager;

	@InjectView(R.id.page_indicator)
	PageIndicator pageIndicator;

	@InjectView(R.id.previous_button)
	private Button previousButton;

	@InjectView(R.id.next_button)
	private Button nextButton;

	PagesAdapter pagesAdapter;

	SelectMerchantFragment merchantSelector;

	EditBarcodeFragment numberEditor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// pages restored from a saved state attach here (onAttachFragment)
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_new_card);
		if (merchantSelector == null) {
			merchantSelector = new SelectMerchantFragment();
		}
		if (numberEditor == null) {
			numberEditor = new EditBarcodeFragment();
		}
		pagesAdapter = new PagesAdapter(getSupportFragmentManager(), new int[2], new String[2],
				new Fragment[] { merchantSelector, numberEditor });
		pager.setAdapter(pagesAdapter);
		pager.setOnPageChangeListener(new NewCardPageChangeListener(this));
		previousButton.setOnClickListener(new PreviousPageClickListener(this));
		nextButton.setOnClickListener(new NextPageClickListener(this));

		eventManager.registerObserver(CardHolder.class, new FinishListener(this));
		eventManager.registerObserver(PositiveClickEvent.class, new NewCardDismissedListener(this));
		eventManager.registerObserver(MerchantEvent.class, new MerchantQuickAddListener(this));
		eventManager.registerObserver(UpdateEvent.class, new UpdateEventListener(this));

		pageIndicator.setCurrentPage(pager.getCurrentItem());
		updateNavigation();
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof SelectMerchantFragment) {
			merchantSelector = (SelectMerchantFragment) fragment;
		} else if (fragment instanceof EditBarcodeFragment) {
			numberEditor = (EditBarcodeFragment) fragment;
		}
	}

	/**
	 * The merchant page's search and category filter.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (pager.getCurrentItem() == 0) {
			getSupportMenuInflater().inflate(R.menu.act_new_card, menu);
		}
		return true;
	}

	/**
	 * Previous is off on the first page, Next waits there for a merchant, and on the last page it
	 * reads Done. The number page takes the chosen merchant, whose barcode format sets its
	 * keyboard.
	 */
	void updateNavigation() {
		int page = pager.getCurrentItem();
		boolean last = page == pagesAdapter.getCount() - 1;
		previousButton.setEnabled(page > 0);
		nextButton.setEnabled(page > 0 || merchantSelector.getSelectedMerchant() != null);
		nextButton.setText(last ? R.string.new_card_done : R.string.new_card_next);
		if (last) {
			numberEditor.setMerchant(merchantSelector.getSelectedMerchant());
		}
		invalidateOptionsMenu();
	}

	/**
	 * Saves the card of the chosen merchant with the number page's barcode; the task's CardHolder
	 * event then closes the wizard.
	 */
	static void finishWizard(NewCardActivity activity, boolean editAfterSave) {
		String merchant = activity.merchantSelector.getSelectedMerchant();
		EditBarcodeFragment number = activity.numberEditor;
		Card2 card = new Card2();
		card.setMerchant(merchant);
		card.setTitle(merchant);
		card.setCode(number.getBarcode());
		card.setFormat(number.getSymbology());
		card.setStartChar(number.getCodabarStart());
		card.setEndChar(number.getCodabarEnd());
		card.setScanned(number.isScanned());
		new AddCardTask(activity, card, editAfterSave).execute();
	}
}
