/*
 * Lets the user edit a Card2 received as an intent extra, without changing the card until it is
 * saved. onCreate copies the card's fields into the activity's own fields, builds the settings
 * rows in a linear list, and registers listeners and event observers. onActivityResult updates
 * those fields and row texts from request codes 1, 2 and 1200, and sets modified. saveCard checks
 * the edited values and, if they pass, writes them back to the card and runs AddCardTask. The
 * number row and the barcode settings rows are built only when the merchant has no image URL, so
 * the methods that update them need those rows to exist.
 */
package com.oblavo.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsLinearLayout;
import com.oblavo.android.R;
import com.oblavo.android.util.SymbologyHelper;
import com.oblavo.android.model.Card2;
import com.oblavo.android.model.Store;
import com.oblavo.android.service.cards.CardStore;
import com.oblavo.android.service.merchants.MerchantRepository;
import com.melvevex.ui.AlertDialogFragmentBuilder;
import com.melvevex.ui.NegativeClickEvent;
import com.melvevex.ui.PositiveClickEvent;
import com.google.inject.Inject;

import roboguice.event.EventManager;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class EditCardActivity extends ActionBarBaseActivity2 
{
    /**
     * cardService is used only by saveCard to check for a clash of titles; merchantService decides
     * in onCreate which rows to build and in saveCard whether an empty title is allowed.
     */
    @Inject private CardStore cardService;
    @Inject private MerchantRepository merchantService;
    @Inject private LayoutInflater layoutInflater;
    @Inject private EventManager eventManager;

    @InjectView(android.R.id.title) private TextView titleView;
    @InjectView(android.R.id.list) private IcsLinearLayout listLayout;
    /**
     * The card stays as it was while editing goes on; only saveCard copies the edited fields back
     * into it.
     */
    @InjectExtra("com.oblavo.android.NewCard") Card2 card;
    protected EditBarcodeFragment barcodeFragment;
    // row views
    private View numberRow, symbologyRow;
    View titleRow;
    private CheckedTextView invertedCheckBox, barcodeCheckBox;
    
    // editable data about the view
    String title, barcode, symbology, scannedSymbology, codabarStart, codabarEnd;
    /**
     * saveCard writes each of these flags back to Card2 through the matching setter.
     */
    boolean inverted, scanned, barcodeDisplayed;
    /**
     * landscape and favorite are not edited here: onCreate copies them from the card and saveCard
     * writes them back as they were.
     */
    private boolean landscape;
    private boolean favorite;
    /**
     * Set to true by every RESULT_OK branch of onActivityResult; onKeyDown reads it to decide
     * whether Back shows the modified dialog.
     */
    boolean modified = false;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_edit_card);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The header title shows the card's merchant name, not the card title.
        titleView.setText(card.getMerchant());

        // set up custom actionbar view
        LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The custom action bar view carries done and cancel buttons; done goes to
        // EditCardSaveClickListener and cancel to BackClickListener.
        final View customActionBarView = inflater.inflate(R.layout.ab_done_cancel, null);
        customActionBarView.findViewById(R.id.actionbar_done).setOnClickListener(new EditCardSaveClickListener(this));
        customActionBarView.findViewById( R.id.actionbar_cancel).setOnClickListener(new BackClickListener(this));
        // Only the bits in the mask change, so this turns the custom view on and turns the home
        // icon and the title off.
        actionBar.setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        title = card.getTitle();
        barcode = card.getCode();
        // A scanned card shows "(Scanned)" as its symbology and keeps its real format in
        // scannedSymbology; saveCard reverses this by writing scannedSymbology back when scanned
        // is true.
        if( card.isScanned() ) {
            symbology = "(Scanned)";
            scannedSymbology = card.getFormat();
        } else {
            symbology = card.getFormat();
        }
        codabarStart = card.getStartChar();
        codabarEnd = card.getEndChar();
        inverted = card.isInverted();
        scanned = card.isScanned();
        landscape = card.isLandscape();
        favorite = card.isFavorite();
        barcodeDisplayed = card.isBarcodeDisplayed();
        
        // set up non editable program details section 
        	
      	boolean hasImageUrl=false;
      	{
	        // A merchant that is not found counts the same as one without an image URL, so the
	        // full set of rows is built.
	        Store merchant = merchantService.findMerchant(card.getMerchant());
	        hasImageUrl = (merchant != null && merchant.hasImageUrl());
      	}
        // With an image URL the number row and the barcode section are skipped, and numberRow,
        // symbologyRow, barcodeCheckBox and invertedCheckBox stay null.
        if(!hasImageUrl)
        {
	        TextView categoryHeader = (TextView) layoutInflater.inflate(R.layout.li_category_header, null);
	        categoryHeader.setText(R.string.program_details);
	        categoryHeader.setEnabled(false);
	        listLayout.addView(categoryHeader);
	
	        numberRow = layoutInflater.inflate(R.layout.li_editable_2, null);
	        // Row tags are 0 for number, 1 for title, 2 for symbology, 3 for inverted and 4 for
	        // display barcode.
	        numberRow.setTag(0);
	        ((TextView)numberRow.findViewById(android.R.id.text1)).setText(R.string.number);
	        styleListItem(numberRow);

	        listLayout.addView(numberRow);
	        updateNumberText();
	        numberRow.setOnClickListener(new BarcodeEditClickListener(this));
      	}
        // set up card settings section
        TextView categoryHeader = (TextView) layoutInflater.inflate(R.layout.li_category_header, null);
        categoryHeader.setText(R.string.card_settings);
        categoryHeader.setEnabled(false);
        listLayout.addView(categoryHeader);

        titleRow = layoutInflater.inflate(R.layout.li_editable_2, null);
        titleRow.setTag(1);
        ((TextView)titleRow.findViewById(android.R.id.text2)).setText(card.getTitle());
        ((TextView)titleRow.findViewById(android.R.id.text1)).setText(R.string.title);
        styleListItem(titleRow);
        listLayout.addView(titleRow);
        titleRow.setOnClickListener( new TitleEditClickListener(this));
        // Title changes come back as a TitleChangedEvent through the event manager, not through an
        // activity result.
        eventManager.registerObserver(TitleChangedEvent.class, new TitleChangedListener(this));
        
        if(!hasImageUrl)
        {
	        // set up barcode settings section
	        categoryHeader = (TextView) layoutInflater.inflate(R.layout.li_category_header, null);
	        categoryHeader.setText(R.string.barcode_settings);
	        categoryHeader.setEnabled(false);
	        listLayout.addView(categoryHeader);
	        
	        barcodeCheckBox = (CheckedTextView) layoutInflater.inflate(R.layout.li_checkbox, null);
	        barcodeCheckBox.setTag(4);
	        // The display-barcode checkbox starts from barcodeDisplayed and is handled by
	        // InvertToggleClickListener.
	        barcodeCheckBox.setChecked( barcodeDisplayed);
	        ((TextView)barcodeCheckBox.findViewById(android.R.id.text1)).setText(R.string.display_barcode);
	        styleListItem(barcodeCheckBox);
	        listLayout.addView(barcodeCheckBox);
	        barcodeCheckBox.setOnClickListener(new InvertToggleClickListener(this));
	
	        symbologyRow = layoutInflater.inflate(R.layout.li_editable_2, null);
	        symbologyRow.setTag(2);
	        ((TextView)symbologyRow.findViewById(android.R.id.text1)).setText(R.string.symbology);
	        styleListItem(symbologyRow);
	        listLayout.addView(symbologyRow);
	        updateSymbologyText();
	        symbologyRow.setOnClickListener(new SymbologyClickListener(this));

	        invertedCheckBox = (CheckedTextView) layoutInflater.inflate(R.layout.li_checkbox, null);
	        // Starts from card.isInverted(), which at this point equals the inverted field.
	        invertedCheckBox.setChecked(card.isInverted());
	        invertedCheckBox.setTag(3);
	        ((TextView)invertedCheckBox.findViewById(android.R.id.text1)).setText(R.string.inverted);
	        styleListItem(invertedCheckBox);
	        listLayout.addView(invertedCheckBox);
	        invertedCheckBox.setOnClickListener(new InvertedToggleClickListener(this));
	
	        // Must run after both the symbology row and the inverted checkbox exist, because it
	        // sets the visibility of both.
	        updateBarcodeRows();
        }
               
        // set up event listeners
        eventManager.registerObserver(ScanResult.class, new ScanResultListener(this));
        // The PositiveClickEvent and NegativeClickEvent observers answer the "ModifiedDialog" that
        // onKeyDown shows.
        eventManager.registerObserver(CardHolder.class, new CardSavedListener(this));
        eventManager.registerObserver(PositiveClickEvent.class, new ModifiedDialogRefreshListener(this));
        eventManager.registerObserver(NegativeClickEvent.class, new ModifiedDialogExitListener(this));      
    }
    
    /**
     * Makes a row clickable, gives it the list item background and a minimum height from
     * list_item_height, and fills the list's width. Setting a background drawable can change a
     * view's padding, so the padding is saved first and put back after.
     */
    private void styleListItem(View view) 
    {
        view.setClickable(true);
        
        int padL = view.getPaddingLeft();
        int padR = view.getPaddingRight();
        int padT = view.getPaddingTop();
        int padB = view.getPaddingBottom();
        
        view.setBackgroundResource(R.drawable.abs__item_background_holo_light);
        view.setPadding(padL, padT, padR, padB);
        
        int height = (int) getResources().getDimension(R.dimen.list_item_height);
        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        view.setMinimumHeight(height);
        view.setLayoutParams(params);
    }
    
    /**
     * Back with unsaved changes shows the modified dialog and returns true, which consumes the
     * key; every other key, and Back with no changes, goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        boolean result = true;
        if( keyCode == KeyEvent.KEYCODE_BACK && modified) {
            // Make alertbox asking do you want to save the details or not
            final AlertDialogFragmentBuilder builder = new AlertDialogFragmentBuilder();
            builder.setCancelable(true);
            builder.setMessageId(R.string.modified_alert_message);
            builder.setPositiveTextId(R.string.modified_alert_positive);
            builder.setNegativeTextId(R.string.modified_alert_negative);
            builder.show(this, "ModifiedDialog");
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Shows barcode in the second text of the number row; it only works when onCreate built
     * numberRow.
     */
    final void updateNumberText() 
    {
        ((TextView)numberRow.findViewById(android.R.id.text2)).setText(barcode);
    }

    /**
     * Shows symbology, which is "(Scanned)" for scanned barcodes, in the symbology row; it needs
     * symbologyRow to exist.
     */
    private void updateSymbologyText() 
    {
        ((TextView)symbologyRow.findViewById(android.R.id.text2)).setText(symbology);
    }

    final void updateBarcodeRows() 
    {
        // GONE removes the rows from the layout, so the rows below move up.
        symbologyRow.setVisibility(barcodeDisplayed ? View.VISIBLE : View.GONE);
        invertedCheckBox.setVisibility(barcodeDisplayed ? View.VISIBLE : View.GONE);
    }

    /**
     * The checks run in order and the first one that fails shows a dialog and saves nothing. A
     * title clash counts only when the title changed: a card still titled "Gym" passes even though
     * hasTitle("Gym") is true. An empty title is rejected only for cards whose merchant
     * isMerchantOther reports as other.
     */
    final void saveCard() 
    {
        if(!card.getTitle().equals(title) && cardService.hasTitle(title) ) { // no overwriting cards with the same name
            final AlertDialogFragmentBuilder builder = new AlertDialogFragmentBuilder();
            builder.setMessage(getString(R.string.overwrite_card_dialog_message, card.getTitle()));
            builder.show(this, "OverwriteDialog");
        } else if (barcode.length() == 0) { // don't allow empty barcode 
            // If the barcode is empty do not save
            final AlertDialogFragmentBuilder builder = new AlertDialogFragmentBuilder();
            builder.setCancelable(true);
            builder.setTitleId(R.string.barcode_empty_title);
            builder.setMessageId(R.string.barcode_empty_message);
            builder.show(this, "BarcodeEmpty");
        } else if (merchantService.isOtherMerchant(card.getMerchant()) &&
                title.length() == 0) { // don't allow empty title for known issuer codes
            // if the title is empty and this is a supported barcode we need a title
            final AlertDialogFragmentBuilder builder = new AlertDialogFragmentBuilder();
            builder.setCancelable(true);
            builder.setTitleId(R.string.card_title_empty_title);
            builder.setMessageId(R.string.card_title_empty_message);
            builder.show(this, "CardTitleEmpty");
        } else { // save the card
            // All checks passed: each edited field is written back to the card before AddCardTask
            // runs with it.
            card.setTitle(title);
            card.setCode(barcode);
            card.setStartChar(codabarStart);
            card.setEndChar(codabarEnd);
            card.setInverted(inverted);
            card.setScanned(scanned);
            
            // For a scanned card the stored format is the real one, not the "(Scanned)" label.
            if(scanned)
                card.setFormat(scannedSymbology);
            else
                card.setFormat(symbology);
            
            card.setFavorite(favorite);
            card.setLandscape(landscape);
            card.setBarcodeDisplayed(barcodeDisplayed);
            new AddCardTask(this, card, false).execute();
         }
    }
    
    /**
     * Handles request codes 1, 2 and 1200; any other result code than RESULT_OK leaves all fields
     * as they were and leaves modified unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) 
    {
        switch (requestCode) {
        case 1:
            if (resultCode == RESULT_OK) {
                modified = true;
                scanned = data.getBooleanExtra("scanned", false);
                // The extra key is spelled "bardcode", the same spelling EditSymbologyActivity
                // reads.
                barcode = data.getStringExtra("bardcode");
                symbology = data.getStringExtra("symbology");
                // If scanned is true, the shown symbology becomes "(Scanned)" and the returned
                // symbology moves to scannedSymbology.
                if (scanned) {
                    symbology = "(Scanned)";
                    scannedSymbology = data.getStringExtra("symbology");
                }
                updateNumberText();
                updateSymbologyText();

                Toast.makeText(this, R.string.successful_scan_message, Toast.LENGTH_LONG).show();
            }
            break;
            // Result from the symbology editor: choosing "(Scanned)" keeps the card scanned and
            // any other entry makes it not scanned; the Codabar start and end characters are
            // replaced and may be null.
            case 2:
                if (resultCode == RESULT_OK){                     
                    modified = true;
                    String newSymbology = data.getStringExtra("symbology");
                    if ("(Scanned)".equals(newSymbology)) {
                        scanned = true;
                    }
                    else scanned = false;
                    symbology = newSymbology;
                    codabarStart = data.getStringExtra("codabar_start");
                    codabarEnd = data.getStringExtra("codabar_end");
                    updateSymbologyText();
                } 
                break;
            // The raw scan comes as the intent's data string, and the symbol_type number, -1 when
            // missing, is mapped to a format name by SymbologyHelper.
            case 1200:
                if(resultCode == RESULT_OK){ 
                    modified = true;
                    barcode = data.getDataString();
                    int symbolType = data.getIntExtra("symbol_type", -1);
                    symbology = "(Scanned)"; 
                    scannedSymbology = SymbologyHelper.fromSymbolType(symbolType); 
                    
                    // A Codabar scan holds its start and end characters, so they are split off:
                    // "A12345B" gives start "A", end "B" and barcode "12345". It needs at least
                    // two characters.
                    if ("Codabar".equals(scannedSymbology)) { // save codabar start and end chars
                        codabarStart = barcode.substring(0, 1);
                        codabarEnd = barcode.substring(barcode.length() - 1);
                        barcode = barcode.substring(1, barcode.length() - 1);
                    }
                    scanned = true;
                    Ln.d("Scanned: " + barcode + " " + scannedSymbology);
                    updateNumberText(); 
                    updateSymbologyText();

                    Toast.makeText(this, R.string.successful_scan_message, Toast.LENGTH_LONG).show();
                 }
                break;
        }
    }
}
