package com.oblavo.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.oblavo.android.model.Card2;
import com.oblavo.android.model.Store;
import com.oblavo.android.service.merchants.MerchantRepository;
import com.google.inject.Inject;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.EventManager;
import roboguice.event.Observes;
import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

/**
 * Asynchronous task to load the merchant image
 */
final class MerchantImageTask extends RoboAsyncTask
{
    /** The service to get merchant images */
    @Inject
    private MerchantRepository merchantImageService;
    
    @Inject
    private EventManager eventManager;

    /** The front image view */
    private final ImageView frontImageView;

    /** The the back image view */
    private final ImageView backImageView;

    /** The merchant image view */
    private final ImageView merchantImageView;

    /** The scale type for the front image */
    private final ScaleType scaleType;
    
    /** The merchant image placeholder view */
    private final View placeholderView;

    /** The merchant image */
    private Bitmap merchantImage;
    
    /** The front image */
    private Bitmap frontImage;
    
    /** The back image */
    private Bitmap backImage;
    
    /** The card */
    private final Card2 card;
    
    /** The merchant */
    private final Store merchant;
    
	/**
	 * Runs on the background thread, and onSuccess then receives its result on the UI thread.
	 */
	@Override
	public Object call() throws Exception {
		return loadImages();
	}

	@Override
	protected void onSuccess(Object imageLoaded) {
		showImages((Boolean) imageLoaded);
	}

	/**
     * Creates a new instance of the MerchantImageTask class.
     *
     * @param context the context
     * @param frontImageView the front image view
     * @param scaleType the deal image scale type
     * @param backImageView the back image view
     * @param merchantImageView the merchant image view
     * @param placeholderView the merchant image placeholder view
     */
    public MerchantImageTask(Context context, Card2 card, Store merchant, ImageView frontImageView, ScaleType scaleType,
    		ImageView backImageView, ImageView merchantImageView, View placeholderView)
    {
        super(context);
        this.card = card;
        this.merchant = merchant;
        this.frontImageView = frontImageView;
        this.scaleType = scaleType;
        this.backImageView = backImageView;
        this.merchantImageView = merchantImageView;
        this.placeholderView = placeholderView;
    }
    
    @Override
    protected void onPreExecute() throws Exception {
    	super.onPreExecute();
    }

    /**
     * Loads the front, back and merchant images.
     */
    public Boolean loadImages() {
    	// A merchant with a front image gets only that image; the banner and back image load
    	// only otherwise.
    	if (merchant != null && merchant.hasFront()) {
    		Ln.v("Getting merchant front image");
    		frontImage = merchantImageService.getFrontImageForDensity(merchant, true);
    	}
    	else {
    		if (frontImage == null && backImage == null) {
	        	Ln.v("Calling merchant svc to get merchant image");
	        	if (merchant == null) {
	        		// Without a merchant, the banner is looked up from the card's merchant and title.
	        		merchantImage = merchantImageService.loadBanner(card.getMerchant(), card.getTitle());
	        	} else {
	        		merchantImage = merchantImageService.getBannerByHash(merchant, card.getTitle());
	        	}
        	}
    		
    		// The back image needs a merchant with a back image and loads alongside the banner.
    		if (merchant != null && merchant.hasBack()) {
    			Ln.v("Getting merchant back image");
    			backImage = merchantImageService.getBackImageForDensity(merchant, true);
    		}
    	}
    	// Always true; failures arrive as exceptions in onException instead.
    	return true;
    }
    
    /**
     * Shows the loaded images and fires an {@link ImageLoadedEvent}.
     */
    protected void showImages(Boolean result) {
    	// The front image takes precedence: when present, the back and merchant views stay
    	// untouched and the placeholder is hidden.
    	if (frontImage != null) {
    		Ln.d("Showing front image");
    		CardDetailsFragment.setImage(frontImageView, frontImage);
    		frontImageView.setImageBitmap(frontImage);
    		frontImageView.setVisibility(View.VISIBLE);
    		frontImageView.setScaleType(scaleType);
    		placeholderView.setVisibility(View.GONE);
    	}
    	else {
    		if (backImage != null) {
        		Ln.d("Showing back image");
	    		backImageView.setImageBitmap(backImage);
	    		backImageView.setVisibility(View.VISIBLE);
        	}
    		
	    	// INVISIBLE rather than GONE keeps the merchant view's space in the layout.
	    	if (this.merchantImage == null) {
	    		Ln.d("No merchant image returned from merchant svc");
	    		merchantImageView.setVisibility(View.INVISIBLE);
	        } else {
	        	Ln.d("Merchant image returned from merchant svc and displayed");
	            merchantImageView.setImageBitmap(merchantImage);
	        }
    	}
    	// Fired after every successful load, even when no image arrived, so listeners can resize
    	// the barcode.
    	eventManager.fire(new ImageLoadedEvent());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onException(Exception e)
    {
        // No ImageLoadedEvent is fired on failure, so listeners never hear of it.
        Ln.e(e, "Failed to download merchant image");
        merchantImageView.setVisibility(View.INVISIBLE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onInterrupted(Exception e)
    {
        Ln.d("Merchant image download interrupted");
    }

    /**
     * Observes the activity destroyed event.
     *
     * @param event the activity destroy event
     */
    protected void onActivityDestroy(@Observes OnDestroyEvent event)
    {
        Ln.d("Activity destroyed, killing merchant image thread %s", this);
        // cancel(true) interrupts the loading thread so it does not outlive the destroyed
        // activity.
        cancel(true);
    }
}
