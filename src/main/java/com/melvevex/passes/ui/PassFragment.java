/*
 * Shows the front of one pass. Its ids, pass, changed field keys and installing flag come from
 * saved state after recreation, or from the fragment arguments the first time. If no pass is held
 * yet, onViewCreated shows the progress bar and starts LoadCachedPassTask with loadListener, which
 * is built around this fragment. Otherwise updateDisplay runs at once: it inflates a layout for
 * the pass template, picks text shadows, paints the gradient and the logo, and binds the four
 * field sections, reusing field views tagged with the field name. The options menu opens the back
 * fragment or runs DownloadPassTask on the pass.
 */
package com.melvevex.passes.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.oblavo.android.R;
import com.melvevex.passes.ColorUtils;
import com.melvevex.passes.pass.PassField;
import com.melvevex.passes.pass.PassInstance;
import com.melvevex.passes.pass.PassLayout;
import com.melvevex.passes.pass.PassSection;
import com.melvevex.passes.pass.PassStore;
import com.melvevex.passes.pass.PassSummary;
import com.melvevex.passes.pass.PassType;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class PassFragment extends RoboSherlockFragment
{
	/**
	 * These Bundle keys are shared by saved state, fragment arguments and the arguments that
	 * openBackFragment passes to PassBackFragment.
	 */
	protected static final String PassTypeId = "PassTypeId";
	protected static final String SerialNumber = "SerialNumber";
	protected static final String Pass = "Pass";
	protected static final String IsInstalling = "IsInstalling";
	protected static final String ChangedFieldKeys = "ChangedFieldKeys";
		
	/**
	 * inflatePassLayout fills these views from the template layout. A view whose id is missing
	 * from that layout stays null, and the bind methods check for this on the thumbnail,
	 * background and secondary fields.
	 */
	protected View container;
	protected ImageView logoView;
	protected TextView logoTextView;
	protected LinearLayout headerLayout;
	protected ImageView thumbnailView;
	protected LinearLayout secondaryFieldsLayout;
	protected LinearLayout auxFieldsLayout;
	protected ImageView barcodeView;
	protected TextView barcodeAltTextView;
	
	/**
	 * updateDisplay sets the shadow colour and vertical offset for labels and for values before
	 * any bind method reads them.
	 */
	protected int labelShadowColor;
	protected int labelShadowOffset;
	protected int foregroundShadowColor;
	protected int foregroundShadowOffset;
	/**
	 * Field names that have changed. Each bound field whose name is in this list gets the bounce
	 * animation.
	 */
	protected ArrayList<String> changedFieldKeys;
	
	@Inject
	protected LayoutInflater inflater;
	/**
	 * The bitmaps for the logo, thumbnail, background and barcode all come from here.
	 */
	@Inject
	protected PassStore imageLoader;
	@Inject
	private NotificationManager notificationManager;
	@InjectView(R.id.progress)
	private ProgressBar progressBar;
	@InjectView(R.id.pass_container)
	private FrameLayout passContainer;

	private ImageView backgroundView;
	private TextView primaryLabelView;
	private TextView primaryValueView;
	private View primaryContainer;
	
	private String passTypeId;
	private String serialNumber;	
	
	/**
	 * The template layout added to passContainer. It is null until the first updateDisplay, which
	 * inflates it once, so later calls reuse the same views.
	 */
	private View inflatedView;
	/**
	 * Null until the pass is loaded or restored. It is saved to state as a Serializable.
	 */
	PassInstance pass;
	private boolean installing = false;
	
	/**
	 * Made once for each fragment instance and given to every LoadCachedPassTask the fragment
	 * starts.
	 */
	private final PassLoadCallback loadListener = new PassFragmentLoadCallback(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		// Saved state takes precedence after recreation. On first creation the arguments supply
		// the ids, or a pass that is already loaded.
		if (savedInstanceState != null)
		{
			restoreState(savedInstanceState);
		}
		else
		{
			Bundle args = getArguments();
			restoreState(args);
		}
		// Makes the information and refresh items reach onOptionsItemSelected.
		setHasOptionsMenu(true);		
	}
	
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		state.putSerializable(Pass, pass);
		state.putBoolean(IsInstalling, installing);
		// While the pass is still loading, its ids let the restored fragment load it again.
		state.putString(PassTypeId, passTypeId);
		state.putString(SerialNumber, serialNumber);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout is inflated without a parent, so the root layout params from the XML are not
		// applied here.
		return inflater.inflate(R.layout.frag_pass, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// A pass from state or arguments is shown at once. Otherwise the pass is loaded from the
		// cache by type id and serial number, and changedFieldKeys is passed along.
		if (pass == null)
		{
			progressBar.setVisibility(View.VISIBLE);
			new LoadCachedPassTask(this.getActivity(), passTypeId, serialNumber, changedFieldKeys, loadListener).execute();
		}
		else
		{
			updateDisplay();
		}
	}
	
	private void restoreState(Bundle savedInstanceState)
	{
		// Each value is read only if its key is present, so a bundle holding only the ids leaves
		// pass null and triggers a load.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(PassTypeId))
			{
				passTypeId = savedInstanceState.getString(PassTypeId);
			}
			if (savedInstanceState.containsKey(SerialNumber))
			{
				serialNumber = savedInstanceState.getString(SerialNumber);
			}
			if (savedInstanceState.containsKey(Pass))
			{
				pass = (PassInstance)savedInstanceState.getSerializable(Pass);
			}
			if (savedInstanceState.containsKey(ChangedFieldKeys))
			{
				changedFieldKeys = savedInstanceState.getStringArrayList(ChangedFieldKeys);
			}
			if (savedInstanceState.containsKey(IsInstalling))
			{
				installing = savedInstanceState.getBoolean(IsInstalling);
			}
		}
	}
	
	/**
	 * Does nothing until the fragment has a view. On the first call it inflates the template
	 * layout. Later calls overwrite the same views and reuse the field views found by tag, so
	 * redrawing does not add duplicates.
	 */
	final void updateDisplay()
	{		
		final Activity currentActivity = getActivity();		
		if (getView() != null)
		{
			progressBar.setVisibility(View.GONE);
			
			if (inflatedView == null)
			{
				inflatePassLayout();
			}
			
			if (pass != null && getView() != null)
			{
				//Clear any system notifications for this pass
				Ln.d("Updating " + pass.getTemplate() + " display");
				// Cancels the notification whose tag is the type id and serial joined by a slash,
				// with id 1000. For example, type "t" and serial "42" give the tag "t/42".
				final String notificationTag = pass.getTypeIdentifier() + "/" + pass.getSerialNumber();
				notificationManager.cancel(notificationTag, 1000);
				
				//Determine appropriate shadow color and offset for label and field text
				final Resources appResources = currentActivity.getResources();
				// A label colour with luminance above 128 (light text) gets a dark shadow offset
				// up by one pixel (-1). Darker text gets a light shadow offset down by one pixel.
				if (ColorUtils.luminance(pass.getLabelColor()) > 128)
				{
					labelShadowColor = appResources.getColor(R.color.label_dark_shadow);
					labelShadowOffset = -1;					
					Ln.d("Labels using dark shadow above");
				}
				else
				{
					labelShadowColor = appResources.getColor(R.color.label_light_shadow);
					labelShadowOffset = 1;					
					Ln.d("Labels using light shadow below");
				}
				
				// Same rule for the value text, using the foreground colour.
				if (ColorUtils.luminance(pass.getForegroundColor()) > 128)
				{
					foregroundShadowColor = appResources.getColor(R.color.label_dark_shadow);
					foregroundShadowOffset = -1;					
					Ln.d("Foreground using dark shadow above");
				}
				else
				{
					foregroundShadowColor = appResources.getColor(R.color.label_light_shadow);
					foregroundShadowOffset = 1;					
					Ln.d("Foreground using light shadow below");
				}
				
				int baseColor = pass.getBackgroundColor();
				// The gradient runs from the background colour at the bottom to
				// ColorUtils.brighten(colour, 0.8) at the top.
				int destColor = ColorUtils.brighten(baseColor, 0.8);
				int[] gradColors = {
						baseColor, destColor
				};		
				
				GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradColors);			
				container.setBackgroundDrawable(g);
				
				final Bitmap logo = imageLoader.getLogo(pass);
				// A logo no wider than the header_logo_width dimension counts as square and gets
				// its own background colour below.
				final boolean useSquareTreatment = logo.getWidth() <= appResources.getDimension(R.dimen.header_logo_width);
				// Only Coupon, StoreCard and Generic get a header background. Any other template
				// skips the switch.
				switch (pass.getTemplate())
				{
					case Coupon:
					case StoreCard:
					case Generic:
					{	
						final int backgroundColor;
						// A background with perceived luminance above 180 gets the dark header
						// colour, and any other gets the normal one. In both cases a logo that is
						// not square has its background cleared.
						if (ColorUtils.perceivedLuminance(baseColor) > 180)
						{
							backgroundColor = getResources().getColor(R.color.header_logo_bg_dark);
							//Set a background on the header and the actual logo view if it's square
							if (useSquareTreatment)
							{
								logoView.setBackgroundColor(backgroundColor);
							}
							else
							{
								logoView.setBackgroundDrawable(null);
							}
							headerLayout.setBackgroundColor(backgroundColor);
						}
						else
						{
							backgroundColor = getResources().getColor(R.color.header_logo_bg);
							//Set a background on the header and the actual logo view if it's square
							if (useSquareTreatment)
							{
								logoView.setBackgroundColor(backgroundColor);
							}
							else
							{
								logoView.setBackgroundDrawable(null);
							}
							headerLayout.setBackgroundColor(backgroundColor);
						}
					}
				}		
				logoView.setImageBitmap(logo);
				logoTextView.setText(pass.getLogoText());
				//Set the text color to the constrasting color
				logoTextView.setTextColor(PassLayout.pickByLuminance(pass.getBackgroundColor(), pass.getLabelColor(), pass.getForegroundColor()));
				// The logo text always uses the foreground shadow, whichever colour
				// pickByLuminance chose for it.
				logoTextView.setShadowLayer(1f, 0f, foregroundShadowOffset, foregroundShadowColor);
				
				// Only some templates have a thumbnail view. When it exists but there is no
				// thumbnail bitmap, the view is hidden.
				if (thumbnailView != null)
				{
					final Bitmap thumb = imageLoader.getThumbnail(pass);
					thumbnailView.setImageBitmap(thumb);
					if (thumb == null)
					{
						thumbnailView.setVisibility(View.GONE);
					}
				}
				
				// Each bind method reads the shadow fields set above, so they must run after those
				// fields are computed.
				bindHeaderFields();
				bindPrimaryField();				
				bindSecondaryFields();
				bindAuxFields();
				
				final Bitmap barcode = imageLoader.getBarcodeImage(pass);
				barcodeView.setImageBitmap(barcode);
								
				final PassSummary summary = pass.getBarcode();
				// A null barcode leaves the alt text view as laid out. A barcode without alt text
				// hides the view.
				if (summary != null)
				{
					if (summary.hasAltText())
					{
						barcodeAltTextView.setText(summary.getAltText());
					}
					else
					{
						barcodeAltTextView.setVisibility(View.GONE);
					}
				}
			}
		}
	}	
	
	private void inflatePassLayout()
	{
		// Templates not listed here, Generic included, keep the generic layout.
		int layoutId = R.layout.frag_generic;
		
		switch (pass.getTemplate())
		{
			case Coupon:
				layoutId = R.layout.frag_coupon;
				break;
			case StoreCard:
				layoutId = R.layout.frag_store_card;
				break;
			case EventTicket:
				layoutId = R.layout.frag_event_ticket;
				break;
		}
		
		// Inflated without a parent and then added to passContainer. The lookups below search only
		// this new view.
		inflatedView = inflater.inflate(layoutId, null);
		passContainer.addView(inflatedView);
		progressBar.setVisibility(View.GONE);
		
		container = inflatedView.findViewById(R.id.container);

		//Main content views
		backgroundView = (ImageView)inflatedView.findViewById(R.id.background);
		logoView = (ImageView)inflatedView.findViewById(R.id.logo);
		logoTextView = (TextView)inflatedView.findViewById(R.id.logo_text);
		
		//Header fields
		headerLayout = (LinearLayout)inflatedView.findViewById(R.id.header);		
	
		//Primary fields
		primaryContainer = inflatedView.findViewById(R.id.primary_container);
		primaryLabelView = (TextView)inflatedView.findViewById(R.id.primary_field_label);
		primaryValueView = (TextView)inflatedView.findViewById(R.id.primary_field_value);
		
		//Thumbnail
		thumbnailView = (ImageView)inflatedView.findViewById(R.id.thumbnail);
				
		//Secondary fields
		secondaryFieldsLayout = (LinearLayout)inflatedView.findViewById(R.id.secondary_fields);
		
		//Aux Fields
		auxFieldsLayout = (LinearLayout)inflatedView.findViewById(R.id.aux_fields);
		
		//Barcode views
		barcodeView = (ImageView)inflatedView.findViewById(R.id.barcode);
		barcodeAltTextView = (TextView)inflatedView.findViewById(R.id.barcode_alt_text);
	}
	
	/**
	 * Generic and EventTicket use the _generic aux item layout. Every other template uses the
	 * plain one.
	 */
	private View createAuxFieldView()
	{
		int layoutId = R.layout.item_aux_field;
		
		switch (pass.getTemplate())
		{	
			case Generic:
			case EventTicket:
			{
				layoutId = R.layout.item_aux_field_generic;
				break;
			}
		}

		return inflater.inflate(layoutId, null);
	}
	
	/**
	 * Generic and EventTicket use the _generic secondary item layout. Every other template uses
	 * the plain one.
	 */
	private View createSecondaryFieldView()
	{
		int layoutId = R.layout.item_secondary_field;
		
		switch (pass.getTemplate())
		{	
			case Generic:
			case EventTicket:
			{
				layoutId = R.layout.item_secondary_field_generic;
				break;
			}
		}

		return inflater.inflate(layoutId, null);
	}
	
	/**
	 * Adds or reuses one view per header field, matched by a tag equal to the field name. A later
	 * call updates existing views and adds views only for new names.
	 */
	private void bindHeaderFields()
	{
		Map<String, PassField> headerFields = pass.getHeaderFields();		
		if (headerFields != null)
		{
			//Header fields are inserted at index 2 of the header layout
			LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			for (PassField field : headerFields.values())
			{
				View fieldView = headerLayout.findViewWithTag(field.getName());
				if (fieldView == null)
				{
					//Inflate if we did not find existing view for this field
					fieldView = inflater.inflate(R.layout.item_header_field, null);
					fieldView.setTag(field.getName());
					// Each new view goes in at index 2, so the header must already have at least
					// two children. New fields end up in reverse order: A then B gives B, A after
					// the first two children.
					headerLayout.addView(fieldView, 2, childParams);
				}
				TextView labelView = (TextView)fieldView.findViewById(R.id.field_label);
				TextView valueView = (TextView)fieldView.findViewById(R.id.field_value);
				int align = PassLayout.gravityFor(PassSection.Header, field.getAlignment());
				labelView.setText(field.getLabel());
				labelView.setTextColor(pass.getLabelColor());
				labelView.setGravity(align);
				labelView.setShadowLayer(1f, 0f, labelShadowOffset, labelShadowColor);
				// Header, secondary and auxiliary values go through formatField. The primary value
				// is shown raw.
				valueView.setText(PassInstance.formatField(getActivity(), field));
				valueView.setTextColor(pass.getForegroundColor());
				valueView.setGravity(align);
				valueView.setShadowLayer(1f, 0f, foregroundShadowOffset, foregroundShadowColor);
				
				//Set change animation
				if (changedFieldKeys != null && changedFieldKeys.contains(field.getName()))
				{
					fieldView.setAnimation(createChangedAnimation());
				}
			}
		}
	}
	
	/**
	 * Sets the background image, or hides the background view when there is no bitmap. Then it
	 * binds only the label and value of the primary field.
	 */
	private void bindPrimaryField()
	{
		if (backgroundView != null)
		{
			Bitmap background = imageLoader.getBackground(pass);
			if (background == null)
			{
				backgroundView.setVisibility(View.GONE);				
			}
			else
			{
				backgroundView.setImageBitmap(background);						
			}
		}
		
		Map<String, PassField> fields = pass.getPrimaryFields();				
		if (fields != null && fields.size() > 0)
		{
			// Only the first primary field in the map's iteration order is shown.
			PassField field = fields.values().iterator().next();
			int align = PassLayout.gravityFor(PassSection.Primary, field.getAlignment());
			primaryLabelView.setText(field.getLabel());
			
			//StoreCard labels use the same color as the values
			int labelColor = pass.getLabelColor();
			if (pass.getTemplate() == PassType.StoreCard)
			{
				labelColor = pass.getForegroundColor();
			}
			primaryLabelView.setTextColor(labelColor);
			primaryLabelView.setGravity(align);
			primaryLabelView.setShadowLayer(1f, 0f, labelShadowOffset, labelShadowColor);
			
			// Shows the raw value, unlike the other sections, which use PassInstance.formatField.
			primaryValueView.setText(field.getValue());
			primaryValueView.setTextColor(pass.getForegroundColor());
			primaryValueView.setGravity(align);
			primaryValueView.setShadowLayer(1f, 0f, foregroundShadowOffset, foregroundShadowColor);
			
			//Set change animation
			if (changedFieldKeys != null && changedFieldKeys.contains(field.getName()))
			{
				// The whole primary container bounces, not just the text.
				primaryContainer.setAnimation(createChangedAnimation());
			}
		}
	}
	
	private void bindSecondaryFields()
	{
		// A template with no secondary_fields view skips this section entirely.
		if (secondaryFieldsLayout != null)
		{
			Map<String, PassField> fields = pass.getSecondaryFields();				
			if (fields != null)
			{
				final Iterator<PassField> fieldIterator = fields.values().iterator();		
				while (fieldIterator.hasNext())
				{
					final PassField field = fieldIterator.next();
					View fieldView = secondaryFieldsLayout.findViewWithTag(field.getName());
					if (fieldView == null)
					{
						fieldView = createSecondaryFieldView();
						fieldView.setTag(field.getName());
						
						// Every field but the last gets weight 1 and the last gets 0, so three new
						// fields get 1, 1, 0. hasNext counts all remaining fields, including those
						// whose views already exist.
						LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, fieldIterator.hasNext() ? 1 : 0);
						secondaryFieldsLayout.addView(fieldView, childParams);
					}
					TextView labelView = (TextView)fieldView.findViewById(R.id.field_label);
					TextView valueView = (TextView)fieldView.findViewById(R.id.field_value);
					int align = PassLayout.gravityFor(PassSection.Secondary, field.getAlignment());
					labelView.setText(field.getLabel());
					labelView.setTextColor(pass.getLabelColor());
					labelView.setGravity(align);
					labelView.setShadowLayer(1f, 0f, labelShadowOffset, labelShadowColor);
					valueView.setText(PassInstance.formatField(getActivity(), field));
					valueView.setTextColor(pass.getForegroundColor());
					valueView.setGravity(align);
					valueView.setShadowLayer(1f, 0f, foregroundShadowOffset, foregroundShadowColor);
					
					//Set change animation
					if (changedFieldKeys != null && changedFieldKeys.contains(field.getName()))
					{
						fieldView.setAnimation(createChangedAnimation());
					}
				}
			}
		}
	}
	
	private void bindAuxFields()
	{
		// auxFieldsLayout is used without a null check, unlike the secondary layout, so this
		// requires the template layout to contain aux_fields.
		Map<String, PassField> auxFields = pass.getAuxiliaryFields();		
		if (auxFields != null)
		{
			final Iterator<PassField> fieldIterator = auxFields.values().iterator();		
			while (fieldIterator.hasNext())
			{
				final PassField field = fieldIterator.next();
				View fieldView = auxFieldsLayout.findViewWithTag(field.getName());
				if (fieldView == null)
				{
					//Inflate if we did not find existing view for this field
					fieldView = createAuxFieldView();
					fieldView.setTag(field.getName());
					// Weights follow the same rule as in bindSecondaryFields: 1 for each field but
					// the last, 0 for the last.
					LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, fieldIterator.hasNext() ? 1 : 0);
					auxFieldsLayout.addView(fieldView, childParams);
				}
				TextView labelView = (TextView)fieldView.findViewById(R.id.field_label);
				TextView valueView = (TextView)fieldView.findViewById(R.id.field_value);
				int align = PassLayout.gravityFor(PassSection.Auxiliary, field.getAlignment());
				labelView.setText(field.getLabel());
				labelView.setTextColor(pass.getLabelColor());
				labelView.setGravity(align);
				labelView.setShadowLayer(1f, 0f, labelShadowOffset, labelShadowColor);
				valueView.setText(PassInstance.formatField(getActivity(), field));
				valueView.setTextColor(pass.getForegroundColor());
				valueView.setGravity(align);
				valueView.setShadowLayer(1f, 0f, foregroundShadowOffset, foregroundShadowColor);
				
				//Set change animation
				if (changedFieldKeys != null && changedFieldKeys.contains(field.getName()))
				{
					fieldView.setAnimation(createChangedAnimation());
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{	
		// Information and refresh report the item as handled. Other items go to the superclass
		// result.
		boolean result = true;
		switch (item.getItemId()) 
		{			
			case R.id.menu_information :
			{
				openBackFragment();
				break;
			}
			case R.id.menu_refresh :
			{
				new DownloadPassTask(this.getActivity(), this.pass).execute();
				break;
			}
			default :
			{
				result = super.onOptionsItemSelected(item);
			}
		}	
		return result;
	}
	
	/**
	 * Puts PassBackFragment into fragment_container with the same pass and installing flag. The
	 * tag is "back", and the final argument to PassStore.addFragment is true.
	 */
	public void openBackFragment()
	{		
		// Sized for the two entries put below.
		Bundle passArgs = new Bundle(2);
		passArgs.putSerializable(PassFragment.Pass, pass);
		passArgs.putBoolean(PassFragment.IsInstalling, installing);
		 
		Fragment passFragment = Fragment.instantiate(getActivity(), PassBackFragment.class.getName(), passArgs);
		PassStore.addFragment(getFragmentManager(), R.id.fragment_container, passFragment, "back", true);		
	}
	
	protected Animation createChangedAnimation()
	{
		// Honeycomb and later load the _hc bounce animation, and older versions load the plain
		// one. Each call returns a new Animation for each changed field.
		int animId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? R.anim.changed_bounce_hc : R.anim.changed_bounce;
		return AnimationUtils.loadAnimation(getActivity(), animId);
	}
}
