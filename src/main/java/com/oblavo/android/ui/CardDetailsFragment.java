/*
 * Shows one card in full: merchant artwork, a generated barcode and the formatted card number,
 * with the screen at full brightness while the fragment is visible. The card comes from the
 * arguments or the saved state. onViewCreated picks the imagery and starts MerchantImageTask, and
 * it pairs a broadcast receiver and an event observer with their removal in onDestroyView.
 * onResume rebuilds and sizes the barcode, while pause and hide restore the brightness saved by
 * raiseBrightness.
 */
package com.oblavo.android.ui;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavo.android.R;
import com.oblavo.android.util.StringUtils;
import com.oblavo.android.model.Card2;
import com.oblavo.android.model.Store;
import com.oblavo.android.service.merchants.MerchantRepository;
import com.oblavo.common.barcode.BarcodeGenerator;
import com.oblavo.common.barcode.BarcodeTextFormatter;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.inject.Inject;

import roboguice.event.EventManager;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class CardDetailsFragment extends RoboSherlockFragment {

    /**
     * onResume only clears this flag.
     */
    protected boolean cardUpdated;

    @Inject
    private BarcodeGenerator barcodeGenerator;

    @Inject
    private MerchantRepository merchantService;

    @Inject
    private EventManager eventManager;

    @InjectView(R.id.card_container)
    private View cardContainer;

    @InjectView(R.id.barcode_container)
    private LinearLayout barcodeContainer;

    @InjectView(R.id.merchant_image)
    private ImageView merchantImage;

    @InjectView(R.id.barcode_image)
    private ImageView barcodeImage;

    @InjectView(R.id.number_text)
    private TextView numberText;

    @InjectView(R.id.front_image)
    private ImageView frontImage;

    @InjectView(R.id.back_image)
    private ImageView backImage;

    @InjectView(R.id.card_details)
    private View cardDetails;

    @InjectView(R.id.rotate_text)
    private TextView rotateText;

    /**
     * Null when no merchant matches the card's merchant name, which switches both onViewCreated
     * and refreshBarcode to their fallback paths.
     */
    private Store merchant;
    /**
     * onViewCreated dereferences this, so it must be set by the bundle or directly before the view
     * is created.
     */
    Card2 card;
    /**
     * Saved by raiseBrightness and written back by restoreBrightness.
     */
    private float originalBrightness;
    private PowerManager.WakeLock wakeLock;
    /**
     * The last rendered barcode, which resizeBarcode scales into a new bitmap each time.
     */
    private Bitmap barcodeBitmap;

    private final Handler handler = new Handler();

    /**
     * Defaults to CENTER_INSIDE and is handed to MerchantImageTask.
     */
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;

    private final BroadcastReceiver cardPersistedReceiver = new CardUpdateReceiver(this);
    private final Runnable brightnessResetTask = new CardDetailsRefreshRunnable(this);
    private final CardDetailsEventListener imageLoadedListener = new CardDetailsEventListener(this);

    static void setImage(ImageView iv, Bitmap image) {
        iv.setImageBitmap(image);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);
        return inflater.inflate(R.layout.frag_view_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore card state
        Bundle b = savedInstanceState == null ? this.getArguments() : savedInstanceState;
        if (b != null && b.containsKey("com.oblavo.android.NewCard")) {
            this.card = (Card2) b.getSerializable("com.oblavo.android.NewCard");
        }
        this.merchant = this.merchantService.findMerchant(this.card.getMerchantName());
        if (this.merchant != null) {
            // Merchants with a front image show it in place of the card details and
            // barcode.
            if (this.merchant.hasFront()) {
                this.cardDetails.setVisibility(View.GONE);
                this.frontImage.setVisibility(View.VISIBLE);
                this.cardContainer.setBackgroundResource(R.drawable.bg_dark);

                Bitmap image = this.merchantService.getFrontImage(this.merchant);
                if (image != null) {
                    setImage(this.frontImage, image);
                }
                else {
                    // Set to cloud download icon
                    if (android.os.Build.VERSION.SDK_INT < 11) {
                        this.frontImage.setImageResource(R.drawable.ic_action_cloud_download);
                    }
                    else {
                        this.frontImage.setImageResource(R.drawable.ic_action_cloud_download);
                    }

                    // The front image's own scale type is kept before CENTER shows the download
                    // icon at its intrinsic size.
                    scaleType = this.frontImage.getScaleType();
                    this.frontImage.setScaleType(ImageView.ScaleType.CENTER);
                }
            }
            else {
                this.frontImage.setVisibility(View.GONE);

                // The logo is looked up with the card title as well as the merchant.
                Bitmap merchantImage = this.merchantService.getLogoByHash(this.merchant, this.card.getTitle());
                if (merchantImage != null) {
                    this.merchantImage.setImageBitmap(merchantImage);
                }
                else {
                    // Set to cloud download icon
                    if (android.os.Build.VERSION.SDK_INT < 11) {
                        this.merchantImage.setImageResource(R.drawable.ic_action_cloud_download);
                    }
                    else {
                        this.merchantImage.setImageResource(R.drawable.ic_action_cloud_download_dark);
                    }
                }

                Bitmap banner = this.merchantService.getBackImage(this.merchant);
                if (banner != null) {
                    this.backImage.setImageBitmap(banner);
                }
            }
        }
        else {
            // With no known merchant, the image is looked up by the card's merchant name and
            // title.
            Bitmap image = this.merchantService.loadImage(this.card.getMerchantName(), this.card.getTitle());
            if (image != null) {
                this.merchantImage.setImageBitmap(image);
            }
            else {
                // Set to cloud download icon
                if (android.os.Build.VERSION.SDK_INT < 11) {
                    this.merchantImage.setImageResource(R.drawable.ic_action_cloud_download);
                }
                else {
                    this.merchantImage.setImageResource(R.drawable.ic_action_cloud_download_dark);
                }
            }
        }

        // merchant may be null here.
        new MerchantImageTask(this.getActivity(), this.card, this.merchant, this.frontImage, scaleType, this.backImage,
                this.merchantImage, this.cardDetails).execute();
        // Both unregistered in onDestroyView. The calls must stay paired.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(cardPersistedReceiver,
                new IntentFilter("CardPersisted"));
        eventManager.registerObserver(ImageLoadedEvent.class, imageLoadedListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.cardPersistedReceiver);
        eventManager.unregisterObserver(ImageLoadedEvent.class, imageLoadedListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("com.oblavo.android.NewCard", this.card);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (cardUpdated) {
            cardUpdated = false;
        }

        refreshBarcode();
        // Brightness is raised only while the fragment is shown, and onHiddenChanged handles later
        // visibility changes.
        if (!isHidden()) {
            raiseBrightness();
        }
        // Runs again after refreshBarcode because the rotate hint is checked only once the barcode
        // view has a measured width.
        resizeBarcode();
    }

    @Override
    public void onPause() {
        // Drops any pending reset task, and releaseWakeLock also restores the brightness.
        handler.removeCallbacks(brightnessResetTask);
        releaseWakeLock();
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            restoreBrightness();
        }
        else {
            raiseBrightness();
        }
    }

    /**
     * Re-generates and re-sets the barcode image.
     */
    private void refreshBarcode() {
        // Merchants with a front image have no barcode, so only the front image is set again.
        if (this.merchant != null && this.merchant.hasFront()) {
            // The current bitmap is set again only when a drawable exists.
            BitmapDrawable drawable = (BitmapDrawable) frontImage.getDrawable();
            if (drawable != null) {
                Bitmap bitmap = drawable.getBitmap();
                setImage(frontImage, bitmap);
            }
        }
        else {
            if (card.isBarcodeDisplayed()) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) barcodeContainer.getLayoutParams();
                // Weight 0 shrinks the container to its content and anchors it at the bottom,
                // while showTextOnlyLayout uses weight 1 to fill the space and center a larger
                // number.
                lp.weight = 0;
                barcodeContainer.setLayoutParams(lp);
                barcodeContainer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                numberText.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
                barcodeImage.setVisibility(View.VISIBLE);

                try {
                    barcodeBitmap = barcodeGenerator.renderBitmap(card);
                }
                catch (Exception e) {
                    Ln.e(e, "Error generating barcode image");
                }
                // If rendering yields no bitmap, only the number is shown.
                if (barcodeBitmap != null) {
                    barcodeImage.setImageBitmap(barcodeBitmap);
                }
                else {
                    showTextOnlyLayout();
                }
            }
            else {
                showTextOnlyLayout();
            }

            // Double quotes are removed from the number before formatting for display.
            String number = StringUtils.removeSubstring(card.getNumber(), "\"");
            // Formatting takes the merchant name and barcode format as well as the number.
            this.numberText.setText(BarcodeTextFormatter.formatForDisplay(number, card.getMerchantName(),
                    card.getBarcodeFormat()));
            resizeBarcode();
        }
    }

    private void showTextOnlyLayout() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) barcodeContainer.getLayoutParams();
        lp.weight = 1;
        barcodeContainer.setLayoutParams(lp);
        barcodeContainer.setGravity(Gravity.CENTER);
        numberText.setTextAppearance(getActivity(), R.style.TextAppearance_ExtraLarge);
        barcodeImage.setVisibility(View.GONE);
    }

    /**
     * Only the height is changed: 185 dp in portrait and 105 dp otherwise, so at density 2.0 that
     * gives 370 or 210 pixels. A square display takes the landscape path. In portrait the rotate
     * hint appears when the bitmap is wider than the laid-out view.
     */
    final void resizeBarcode() {
        if (card.isBarcodeDisplayed() && barcodeBitmap != null) {
            final int dispHeight = (getActivity().getWindowManager().getDefaultDisplay().getHeight());
            final int dispWidth = (getActivity().getWindowManager().getDefaultDisplay().getWidth());
            final float scale = getResources().getDisplayMetrics().density;

            int height = (int) (185 * scale);

            if (dispHeight > dispWidth) {
                if (barcodeImage != null && barcodeImage.getWidth() > 0) {
                    // Determine if the barcode is wider than its view
                    int targetWidth = barcodeImage.getWidth();
                    if (barcodeBitmap.getWidth() > targetWidth) {
                        rotateText.setVisibility(View.VISIBLE);
                    }
                    else {
                        rotateText.setVisibility(View.GONE);
                    }
                }
            }
            else {
                height = (int) (105 * scale);
            }

            // The width is kept, so a wide barcode is stretched only vertically.
            Bitmap scaled = Bitmap.createScaledBitmap(barcodeBitmap, barcodeBitmap.getWidth(), height, false);
            barcodeImage.setImageBitmap(scaled);
        }
    }

    final void releaseWakeLock() {
        restoreBrightness();
        // The lock is nulled after release, so calling this again releases nothing.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void raiseBrightness() {
        WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
        originalBrightness = layout.screenBrightness;
        // 1F asks for full brightness for this window only.
        layout.screenBrightness = 1F;
        getActivity().getWindow().setAttributes(layout);
    }

    private void restoreBrightness() {
        // Guarded because this can run while the fragment has no activity or window.
        if (getActivity() != null && getActivity().getWindow() != null) {
            WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
            layout.screenBrightness = originalBrightness;
            getActivity().getWindow().setAttributes(layout);
        }
    }
}
