/*
 * Screen for typing or scanning a card's barcode number and returning it to the caller. The
 * initial barcode, merchant and symbology come from intent extras, and merchant and symbology are
 * restored from saved state after recreation. The check action returns the text, symbology and a
 * scanned flag as RESULT_OK extras, or shows a dialog when the text is empty; the title returns
 * RESULT_CANCELED. Scanning goes through IntentIntegrator, and onActivityResult maps the scanner's
 * format name to the app's symbology label, which also decides whether the keyboard is text or
 * phone.
 */
package com.oblavo.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.oblavo.android.R;
import com.oblavo.android.util.EnterKeyListener;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.oblavo.common.barcode.CardImageService;
import com.google.inject.Inject;
import com.markupartist.android.widget.ActionBar;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class EditBarcodeActivity
extends CardstarTrackingActivity
{
	private static final int BARCODE_EMPTY_DIALOG = 1000;
	private static final String SYMBOLOGY_BUNDLE_KEY = "EditBarcodeActivity.Symbology";
	private static final String MERCHANT_BUNDLE_KEY = "EditBarcodeActivity.Merchant";
	public static final int REQUEST_CODE = 145682;

	@InjectExtra(value = "bardcode", optional = true)
	private String _barcode;

	@InjectExtra(value = "merchant", optional = true)
	private String _merchant;

	/**
	 * "(Auto)" is used when no extra is given, and it stays the value returned unless a scan
	 * replaces it.
	 */
	@InjectExtra(value = "symbology", optional = true)
	private String _symbology = "(Auto)";

	@InjectView(R.id.actionbar)
	private ActionBar _actionBar;

	@InjectView(R.id.barcode_number_text)
	protected EditText _barcodeText;

	@InjectView(R.id.scan_card_button)
	private Button _scanCardButton;

	/**
	 * Set only by a successful scan and not written to the saved state, so it is false again after
	 * the activity is recreated.
	 */
	protected boolean _scanned;

	@Inject
	private InputMethodManager _inputMethodManager;

	@Inject
	private CardImageService _cardImageService;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editbarcode_activity);

		// Saved values replace those taken from the intent extras.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(MERCHANT_BUNDLE_KEY))
			{
				_merchant = savedInstanceState.getString(MERCHANT_BUNDLE_KEY);
			}

			if (savedInstanceState.containsKey(SYMBOLOGY_BUNDLE_KEY))
			{
				_symbology = savedInstanceState.getString(SYMBOLOGY_BUNDLE_KEY);
			}
		}

		_actionBar.setTitle(R.string.editbarcode_title);
		_actionBar.setDisplayHomeAsUpEnabled(true);
		_actionBar.setOnTitleClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setResult(RESULT_CANCELED);
					finish();
				}
			});
		_actionBar.addAction(new ActionBar.Action()
			{
				@Override
				public void performAction(View view)
				{
					String cardNumber = _barcodeText.getText().toString();
					if (cardNumber.length() == 0)
					{
						// The dialog itself is built in onCreateDialog under this id.
						showDialog(BARCODE_EMPTY_DIALOG);
					}
					else
					{
						Intent data = new Intent();
						// Uses the same "bardcode" key as the incoming extra, so one key serves
						// both directions.
						data.putExtra("bardcode", cardNumber);
						assert _symbology != null;
						data.putExtra("symbology", _symbology);
						data.putExtra("scanned", _scanned);
						setResult(RESULT_OK, data);
						finish();
					}
				}

				@Override
				public int getDrawable()
				{
					return R.drawable.check;
				}

				@Override
				public String getText()
				{
					return null;
				}
			});

		_scanCardButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View arg0)
				{
					IntentIntegrator.initiateScan(EditBarcodeActivity.this);
				}
			});

		_barcodeText.setText(_barcode);
		_barcodeText.setOnKeyListener(new EnterKeyListener());
		_barcodeText.requestFocusFromTouch();
		// In auto mode with a known merchant, CardImageService picks the symbology only to choose
		// the keyboard, while _symbology itself stays "(Auto)". E.g. a merchant whose symbology
		// comes back as "EAN 13" gets the phone keypad.
		if ("(Auto)".equals(_symbology) && _merchant != null)
		{
			updateBarcodeTextInputType(_cardImageService.getSymbology(_merchant, _barcode));
		}
		else
		{
			updateBarcodeTextInputType(_symbology);
		}
		// SHOW_FORCED opens the keyboard right away, so the number can be typed without tapping
		// the field.
		_inputMethodManager.showSoftInput(_barcodeText, InputMethodManager.SHOW_FORCED);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(SYMBOLOGY_BUNDLE_KEY, _symbology);
		outState.putString(MERCHANT_BUNDLE_KEY, _merchant);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result;
		switch (id)
		{
			// The platform calls this on the first showDialog for this id and reuses the built
			// dialog afterwards.
			case BARCODE_EMPTY_DIALOG:
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setCancelable(true);
					builder.setTitle(R.string.barcode_empty_title);
					builder.setMessage(R.string.barcode_empty_message);
					builder.setPositiveButton(R.string.barcode_empty_positive, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(
									final DialogInterface dialog, final int which)
							{
								dialog.dismiss();
							}
						});

					result = builder.create();
				}
				break;
			default:
				result = super.onCreateDialog(id);
		}
		return result;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
	{
		switch (requestCode)
		{
			case IntentIntegrator.REQUEST_CODE:
				{
					final IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode,
							intent);
					if (scanResult != null)
					{
						final String format = scanResult.getFormatName();
						// A null format, as when no barcode was read, leaves the text, the
						// symbology and the scanned flag unchanged.
						if (format != null)
						{
							// Maps the scanner's format names to the app's labels, e.g. "EAN_13"
							// becomes "EAN 13" and "CODE_39" becomes "Code 39". Any other format,
							// such as "QR_CODE", becomes "N/A", which gets the text keyboard.
							if (format.equals("UPC_A"))
							{
								_symbology = "UPCA";
							}
							else if (format.equals("UPC_E"))
							{
								_symbology = "UPCE";
							}
							else if (format.equals("EAN_8"))
							{
								_symbology = "EAN 8";
							}
							else if (format.equals("EAN_13"))
							{
								_symbology = "EAN 13";
							}
							else if (format.equals("CODE_39"))
							{
								_symbology = "Code 39";
							}
							else if (format.equals("CODE_128"))
							{
								_symbology = "Code 128";
							}
							else
							{
								_symbology = "N/A";
							}

							_scanned = true;

							// Text and keyboard type are updated together, so the new contents get
							// the input type of the new symbology.
							runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										_barcodeText.setText(scanResult.getContents());
										updateBarcodeTextInputType(_symbology);
									}
								});
						}
					}
					break;
				}
			// Results for any other request code are ignored.
			default:
		}
	}

	/**
	 * The listed labels, including the unresolved "(Auto)" and "N/A", get a text keyboard. Any
	 * other label, null included, gets the phone keypad.
	 */
	private void updateBarcodeTextInputType(final String symbology)
	{
		if ("Code 39".equals(symbology) || "Code 39P".equals(symbology) ||
				"Code 128".equals(symbology) || "EAN 128".equals(symbology) ||
				"Interleaved".equals(symbology) || "(Auto)".equals(symbology) ||
				"N/A".equals(symbology))
		{
			_barcodeText.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		else
		{
			_barcodeText.setInputType(InputType.TYPE_CLASS_PHONE);
		}
	}
}
