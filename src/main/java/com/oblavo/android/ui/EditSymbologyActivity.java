/*
 * Lets the user pick a barcode symbology, and for Codabar the start and end characters, while
 * showing a preview of the barcode. The barcode, merchant, inverted flag, symbology, scanned flag
 * and Codabar characters come in as intent extras. A spinner lists the types, with a "(Scanned)"
 * entry only for scanned barcodes. Done and cancel in the custom action bar go to
 * SymbologyDoneClickListener and SymbologyCancelClickListener. updateBarcodeImage redraws the
 * preview and updateCodabarSelectors shows and syncs the Codabar radio buttons from the current
 * fields.
 */
package com.oblavo.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.oblavo.android.R;
import com.oblavo.android.widgets.BarcodeView;
import com.oblavo.common.barcode.BarcodeGenerator;
import com.google.inject.Inject;

import javax.annotation.Nullable;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class EditSymbologyActivity extends ActionBarBaseActivity2 
{
    @Inject  private BarcodeGenerator barcodeGenerator;
    
    @Nullable @InjectExtra("merchant") private String merchant;
    /**
     * The key is spelled "bardcode", the same as the extra EditCardActivity reads back.
     */
    @Nullable @InjectExtra("bardcode") private String barcode;
    @InjectExtra("inverted") private boolean inverted;
    @InjectExtra("symbology") String symbology;
    @Nullable @InjectExtra("scanned") boolean scanned;
    @Nullable @InjectExtra("codabar_start") String codabarStart;
    @Nullable @InjectExtra("codabar_end") String codabarEnd;
    
    @InjectView(R.id.symbology_spinner) private Spinner symbologySpinner;
    @InjectView(R.id.codabar_selectors) View codabarSelectors;
    @InjectView(R.id.codabar_start_a) private RadioButton startA;
    @InjectView(R.id.codabar_start_b) private RadioButton startB;
    @InjectView(R.id.codabar_start_c) private RadioButton startC;
    @InjectView(R.id.codabar_start_d) private RadioButton startD;
    @InjectView(R.id.codabar_end_a) private RadioButton endA;
    @InjectView(R.id.codabar_end_b) private RadioButton endB;
    @InjectView(R.id.codabar_end_c) private RadioButton endC;
    @InjectView(R.id.codabar_end_d) private RadioButton endD;
    @InjectView(R.id.preview_barcode_image) private BarcodeView barcodeView;
    
    /**
     * Holds the real format when the activity opens for a scanned barcode; updateBarcodeImage uses
     * it while the spinner shows "(Scanned)".
     */
    private String scannedSymbology = null;
    /**
     * One listener instance is shared by the four start buttons and one by the four end buttons;
     * the button tags tell them apart.
     */
    private final CompoundButton.OnCheckedChangeListener startListener = new CodabarStartCheckedListener(this);
    private final CompoundButton.OnCheckedChangeListener endListener = new CodabarEndCheckedListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_edit_symbology);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.edit_symbology_title);
        actionBar.setDisplayHomeAsUpEnabled(true);

        LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View customActionBarView = inflater.inflate(R.layout.ab_done_cancel, null);
        customActionBarView.findViewById(R.id.actionbar_done).setOnClickListener(new SymbologyDoneClickListener( this));
        customActionBarView.findViewById( R.id.actionbar_cancel).setOnClickListener(new SymbologyCancelClickListener(this));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        final ArrayAdapter<CharSequence> adapter;
        int selectedPos;
        // A scanned barcode gets the list that has "(Scanned)" and selects that entry; otherwise
        // the list without it is used and the current symbology is selected.
        if (scanned) {
            scannedSymbology = symbology;
            adapter = ArrayAdapter.createFromResource(this, R.array.code_types_scanned, android.R.layout.simple_spinner_item);
            selectedPos = adapter.getPosition("(Scanned)"); 
        } else { // this is not a scanned barcode, no unknown option but allow changing type
            adapter = ArrayAdapter.createFromResource(this, R.array.code_types, android.R.layout.simple_spinner_item);
            selectedPos = adapter.getPosition(symbology); 
        }
        
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        symbologySpinner.setAdapter(adapter);
        symbologySpinner.setSelection(selectedPos);
        symbologySpinner.setOnItemSelectedListener(new SymbologySpinnerListener(this, adapter));
        // The preview and the radio states are set before the radio listeners are attached, so the
        // setChecked calls in updateCodabarSelectors do not reach startListener or endListener
        // during setup.
        updateBarcodeImage();
        updateCodabarSelectors();
        
        // Each tag is the Codabar letter that its button stands for.
        startA.setTag("A");
        startA.setOnCheckedChangeListener(startListener);
        startB.setTag("B");
        startB.setOnCheckedChangeListener(startListener);
        startC.setTag("C");
        startC.setOnCheckedChangeListener(startListener);
        startD.setTag("D");
        startD.setOnCheckedChangeListener(startListener);
        endA.setTag("A");
        endA.setOnCheckedChangeListener(endListener);
        endB.setTag("B");
        endB.setOnCheckedChangeListener(endListener);
        endC.setTag("C");
        endC.setOnCheckedChangeListener(endListener);
        endD.setTag("D");
        endD.setOnCheckedChangeListener(endListener);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean result = true;
        switch (item.getItemId()) {
        // Up finishes the activity without setting a result.
        case android.R.id.home:
            finish();
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    /**
     * "(Scanned)" is turned into the real format, and the barcode is rendered and scaled to 280 by
     * 90 pixels without filtering. Any exception during rendering is logged and clears the preview
     * instead of failing the activity.
     */
    final void updateBarcodeImage() 
    {
        try {
            String symbologyCode = symbology;
            if ("(Scanned)".equals(symbology))
                symbologyCode = scannedSymbology;
            
            Bitmap newImage = barcodeGenerator.renderBitmapWithOptions(merchant, barcode, symbologyCode, inverted, codabarStart, codabarEnd);
            newImage = Bitmap.createScaledBitmap(newImage, 280, 90, false);
            barcodeView.setImageBitmap(newImage);
        } catch( Exception e) {
            Ln.e(e, "Failed to create barcode image");
            barcodeView.setImageBitmap(null);
        }
        barcodeView.invalidate();        
    }

    /**
     * Only the symbology value "Codabar" shows the selectors, so a scanned Codabar, whose
     * symbology is "(Scanned)", hides them. A null start or end becomes "A" and stays in the
     * field, and exactly the button with the matching letter is checked.
     */
    final void updateCodabarSelectors() 
    {
        if ("Codabar".equals(symbology)) {
            codabarSelectors.setVisibility(View.VISIBLE);
            if (codabarStart == null)
                codabarStart = "A";
            startA.setChecked("A".equals(codabarStart));
            startB.setChecked("B".equals(codabarStart));
            startC.setChecked("C".equals(codabarStart));
            startD.setChecked("D".equals(codabarStart));

            if (codabarEnd == null)
                codabarEnd = "A";
            endA.setChecked("A".equals(codabarEnd));
            endB.setChecked("B".equals(codabarEnd));
            endC.setChecked("C".equals(codabarEnd));
            endD.setChecked("D".equals(codabarEnd));
        }
        else {
            // INVISIBLE hides the selectors but keeps their space, so the layout does not shift
            // when the type changes.
            codabarSelectors.setVisibility(View.INVISIBLE);
        }
    }
}
