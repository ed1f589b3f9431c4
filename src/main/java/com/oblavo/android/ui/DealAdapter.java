package com.oblavo.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblavo.android.R;
import com.oblavo.android.model.Offer;
import com.google.inject.Inject;

/**
 * Shows one row per Offer. Icons come from the bitmap cache, a background BitmapWorkerTask, or a
 * drawable picked from the deal's type.
 */
public class DealAdapter extends ArrayAdapter<Offer> {

    private static final String CARDSTAR_ASSETS_URL = "http://assets.example/";
    /**
     * Milliseconds passed to TransitionDrawable.startTransition.
     */
    private static final int FADE_IN_TIME = 200;

    private final Resources _resources;
    final int _density;
    private boolean _fadeInBitmap;

    @Inject
    private LayoutInflater _layoutInflater;
    @Inject
    BitmapCache _imageCache;


    @Inject
    public DealAdapter(Context applicationContext) {
        // Resource 0 is never used for inflation, because getView inflates R.layout.li_deal
        // itself.
        super(applicationContext, 0);

        _resources = applicationContext.getResources();
        // Screen density in dots per inch, e.g. 240 on an hdpi screen.
        _density = _resources.getDisplayMetrics().densityDpi;
    }

    @Override
    public View getView(int position, View listItemView, ViewGroup parent) {

        final ViewHolder holder;
        // Only freshly inflated rows get a new ViewHolder. Recycled rows reuse the one stored in
        // their tag, so the lookups below run once per row view.
        if (listItemView == null) {
            listItemView = _layoutInflater.inflate(R.layout.li_deal, parent, false);

            holder = new ViewHolder(this);
            listItemView.setTag(holder);

            holder.nameText = (TextView) listItemView.findViewById(R.id.deal_list_name);
            holder.descriptionText = (TextView) listItemView.findViewById(R.id.deal_list_description);
            holder.icon = (ImageView) listItemView.findViewById(R.id.deal_list_icon);
        } else {
            holder = (ViewHolder) listItemView.getTag();
        }

        Offer deal = getItem(position);
        // The name row takes the title and the description row takes the description.
        holder.nameText.setText(deal.getTitle());
        holder.descriptionText.setText(deal.getDescription());

        // Icons
        String ico1 = deal.getIcon();
        String ico3 = deal.getHiIcon();
        // The type drawable is used only when both icon fields are empty.
        if (TextUtils.isEmpty(ico1) && TextUtils.isEmpty(ico3)) {
            int iconRes = getDrawableIdForType(deal.getType());
            if (iconRes > 0) {
                holder.icon.setVisibility(View.VISIBLE);
                Drawable icon = _resources.getDrawable(iconRes);
                holder.icon.setImageDrawable(icon);
            } else {
                holder.icon.setVisibility(View.GONE);
            }
        } else {
            String code = deal.getIdentifier();
            // Bitmaps are cached by deal code, so deals sharing a code share one image.
            Bitmap cachedBitmap = _imageCache.getBitmap(code);
            if (cachedBitmap != null) {
                // Use cached
                holder.icon.setImageBitmap(cachedBitmap);
            } else {
                // Not cached
                if (cancelPotentialWork(code, holder.icon)) {
                    final BitmapWorkerTask task = new BitmapWorkerTask(this, holder.icon, code, ico1, deal.getIconHash(),
                            ico3, deal.getHiIconHash());
                    // The placeholder drawable carries the task so getBitmapWorkerTask can find it
                    // from the view. It must be set before execute(), so that a later reuse of
                    // this row can cancel the task.
                    final RecyclingBitmapDrawable downloadedDrawable = new RecyclingBitmapDrawable(getContext()
                            .getResources(), null, task);
                    holder.icon.setImageDrawable(downloadedDrawable);
                    task.execute();
                }
            }

        }
        return listItemView;
    }

    /**
     * Sets the final bitmap on the ImageView.
     */
    final void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        if (_fadeInBitmap) {
            final BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
            bitmapDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final TransitionDrawable td = new TransitionDrawable(
                    new Drawable[] {
                            new ColorDrawable(android.R.color.transparent),
                            bitmapDrawable });

            imageView.setImageDrawable(bitmapDrawable);
            td.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Returns true if the current download has been canceled or if there was no
     * download in progress on this image view. Returns false if the download in
     * progress deals with the same key. The download is not stopped in that
     * case.
     */
    public static boolean cancelPotentialWork(String code, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String currentCode = bitmapWorkerTask.imageKey;
            if (currentCode == null || (!currentCode.equals(code))) {
                // A different or null key means the row was recycled for another deal.
                // cancel(true) may interrupt the running task.
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * @param imageView
     *            Any imageView
     * @return Retrieve the currently active BitmapWorkerTask associated with
     *         this imageView. null if there is no such task.
     */
    static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            // Only placeholders set in getView hold a task. Any other drawable means no download
            // is tied to this view.
            if (drawable instanceof RecyclingBitmapDrawable) {
                final RecyclingBitmapDrawable downloadedDrawable = (RecyclingBitmapDrawable) drawable;
                return downloadedDrawable.getWorkerTask();
            }
        }
        return null;
    }

    @SuppressLint("DefaultLocale")
    private int getDrawableIdForType(String string) {
        int idResource = 0;

        // Matching ignores case, so "Sale" and "SALE" both map to R.drawable.sale. Unknown
        // types, and no type, fall back to R.drawable.offer.
        string = string == null ? "" : string.toLowerCase();

        if ("contest".equals(string)) {
            idResource = R.drawable.contest;
        } else if ("notice".equals(string)) {
            idResource = R.drawable.notice;
        } else if ("news".equals(string)) {
            idResource = R.drawable.news;
        } else if ("info".equals(string)) {
            idResource = R.drawable.info;
        } else if ("sale".equals(string)) {
            idResource = R.drawable.sale;
        } else if ("special".equals(string)) {
            idResource = R.drawable.special;
        } else if ("message".equals(string)) {
            idResource = R.drawable.info_email;
        } else {
            idResource = R.drawable.offer;
        }

        return idResource;
    }
}
