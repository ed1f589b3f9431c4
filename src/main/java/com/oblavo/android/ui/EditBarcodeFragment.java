/*
 * Lets the user type or scan a barcode and keeps its value, symbology, Codabar start and stop
 * characters and a scanned flag in fields that callers read through the getters. It runs either as
 * an AlertDialog built in onCreateDialog, with OK, Cancel and, when the device has a camera, a
 * Scan button, or as an embedded view that uses its own scan button. Both paths fill the fields
 * through loadArguments, which also picks the keyboard type for the symbology. onSaveInstanceState
 * writes the fields back under the same keys.
 */
package com.oblavo.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.oblavo.android.R;
import com.oblavo.android.util.SymbologyHelper;
import com.oblavo.common.barcode.BarcodeGenerator;
import com.melvevex.dates.FeatureChecker;

import javax.inject.Inject;

import roboguice.event.EventManager;
import roboguice.fragment.RoboDialogFragment;
import roboguice.inject.InjectView;

public class EditBarcodeFragment extends RoboDialogFragment {
	@Inject InputMethodManager inputMethodManager;
	@Inject EventManager eventManager;
	@InjectView(android.R.id.title) private TextView titleView;
	@InjectView(R.id.barcode_text) EditText barcodeText;
	@InjectView(R.id.scan_card_button) private Button scanCardButton;
	
	@Inject
	private BarcodeGenerator barcodeProcessor;
	
	private String merchant; // used to pick the barcode format when the symbology is (Auto)
    /**
     * These are the defaults when neither saved state nor the arguments carry a value; "(Auto)"
     * means the format is worked out from the merchant.
     */
    String barcode = "";
    String symbology = "(Auto)";
    String codabarStart = "";
    String codabarEnd = "";
    boolean isScanned = false;
    /**
     * Set only in onCreateDialog, which runs before onCreateView, so onCreateView can tell which
     * of the two layouts to use.
     */
    private boolean isDialog;
    
    public String getBarcode() {
    	return barcode;
    }
    
    public String getSymbology() {
    	return symbology;
    }
    
    public boolean isScanned() {
    	return isScanned;
    }
    
    public String getCodabarStart() {
        return codabarStart;
    }
    
    public String getCodabarEnd() {
        return codabarEnd;
    }
    
    /**
     * Only an (Auto) symbology with a non-null merchant asks barcodeProcessor for a format from
     * the merchant and the current barcode; in every other case the stored symbology sets the
     * keyboard. barcodeText must already be bound, since updateInputType writes to it.
     */
    public void setMerchant(String merchant) {
        this.merchant = merchant;

        // If merchant was set to non-null, then figure out the barcode format based on that.
        if ("(Auto)".equals(symbology) && this.merchant != null) {
            String encoding = barcodeProcessor.encode(this.merchant, barcode);
            updateInputType(encoding);
        }
        else {
            updateInputType(symbology);
        }
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		isDialog = true;
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.edit_barcode_title);
		View root = inflater.inflate(R.layout.frag_edit_barcode, null);
		builder.setView(root);
		
		// Buttons
		builder.setPositiveButton(android.R.string.ok, new BarcodeSaveListener(this));
		builder.setNegativeButton(android.R.string.cancel, null);
		
        FeatureChecker fc = new FeatureChecker(getActivity().getPackageManager());
        if (fc.hasFeature(PackageManager.FEATURE_CAMERA)) {
		    builder.setNeutralButton(R.string.scan_button, new ScanDialogClickListener(this));
        }
		
		// Control references
		titleView = (TextView)root.findViewById(android.R.id.title);
		titleView.setVisibility(View.GONE);
		builder.setTitle(titleView.getText());
		
		barcodeText = (EditText)root.findViewById(R.id.barcode_text);
		scanCardButton = (Button) root.findViewById(R.id.scan_card_button);
		scanCardButton.setVisibility(View.GONE);
		
		// Fields are filled only after the views are bound, since loadArguments writes to
		// barcodeText and scanCardButton.
		loadArguments(savedInstanceState);
				
		return builder.create();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// In dialog mode the AlertDialog supplies its own content, so the fragment layout is
		// inflated only when embedded.
		if (isDialog)
			return super.onCreateView(inflater, container, savedInstanceState);
		else
			return inflater.inflate(R.layout.frag_edit_barcode, container, false);
    }
	
	@Override
	public void onViewCreated(View v, Bundle args) {
		super.onViewCreated(v, args);
		
		loadArguments(args);
	}
	
	private void loadArguments(Bundle args) {
		// Recall from saved view state
		if (args == null) {
			if (getArguments() != null)
				args = getArguments();
		}
		
		if (args != null) {
		    if (args.containsKey("barcode")) {
    		    barcode = args.getString("barcode");
		    }
		    if (args.containsKey("symbology")) {
    		    symbology = args.getString("symbology");
		    }
		    if (args.containsKey("codabar_start")) {
		    	codabarStart = args.getString("codabar_start");
		    }
		    if (args.containsKey("codabar_end")) {
		    	codabarEnd = args.getString("codabar_end");
		    }
		    if (args.containsKey("is_scanned")) {
		    	isScanned = args.getBoolean("is_scanned");
		    }
		    if (args.containsKey("merchant")) {
		        merchant = args.getString("merchant");
		    }
		}
		
		barcodeText.setText(barcode);
		updateInputType(symbology);
		barcodeText.addTextChangedListener(new BarcodeTextWatcher(this));
        
        barcodeText.setOnFocusChangeListener(new BarcodeFocusListener(this));
        
        FeatureChecker fc = new FeatureChecker(getActivity().getPackageManager());
        if (!fc.hasFeature(PackageManager.FEATURE_CAMERA)) {
            scanCardButton.setVisibility(View.GONE);
        }
        else {
            scanCardButton.setOnClickListener(new BarcodeScanButtonListener(this));
        }

        // If merchant was set to non-null, then figure out the barcode format based on that.
        if ("(Auto)".equals(symbology) && merchant != null) {
            String encoding = barcodeProcessor.encode(merchant, barcode);
            updateInputType(encoding);
        }
        else {
            updateInputType(symbology);
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a successful result for request 1200 is handled. The scanner's symbol_type extra,
		// -1 when absent, is mapped to a symbology name by SymbologyHelper.
		if (requestCode == 1200 && resultCode == Activity.RESULT_OK) {
			// Barcode was scanned, set the value.
			int symType = intent.getIntExtra("symbol_type", -1);
			barcode = intent.getDataString();
			symbology = SymbologyHelper.fromSymbolType(symType);
			if ("Codabar".equals(symbology)) {
			    // Strip out the start and stop characters from the input
			    codabarStart = barcode.substring(0, 1);
			    codabarEnd = barcode.substring(barcode.length() - 1);
			    
			    // Keep only the characters between start and stop
			    barcode = barcode.substring(1, barcode.length() - 1);
			}
			isScanned = true;
			
			// Update the views on the UI thread
			getActivity().runOnUiThread(new BarcodeTextSetter(this));
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Every field is saved under the key loadArguments reads, so a recreated fragment gets
		// back the same barcode, format and merchant; merchant may be null.
		outState.putString("barcode", barcode);
		outState.putString("symbology", symbology);
		outState.putString("codabar_start", codabarStart);
		outState.putString("codabar_end", codabarEnd);
		outState.putBoolean("is_scanned", isScanned);
		outState.putString("merchant", merchant);
	}
	
	/**
	 * Update the input type of the barcodeText: plain text for symbologies that allow letters,
	 * the phone keypad for all others.
	 */
	final void updateInputType(String symName) {
	    // Matching is exact and case-sensitive; Codabar, for example, falls through to the phone
	    // keypad.
	    if ("Code 39".equals(symName) || "Code 39P".equals(symName)) {
	        // Code 39 allows letters
	        barcodeText.setInputType(InputType.TYPE_CLASS_TEXT);
	    }
	    else if ("Code 128".equals(symName)) {
			// Code 128 allows letters
	        barcodeText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        else if ("EAN 128".equals(symName)) {
            // EAN 128 allows letters
            barcodeText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        else if ("Interleaved".equals(symName)) {
            // Interleaved allows letters
            barcodeText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
	    else if ("(Auto)".equals(symName) || "N/A".equals(symName)) {
	        // With no known format yet, plain text is allowed so that any character can be typed.
	        barcodeText.setInputType(InputType.TYPE_CLASS_TEXT);
	    }
	    else {
			// Anything else is numeric
		        barcodeText.setInputType(InputType.TYPE_CLASS_PHONE);
	    }
	}
}
