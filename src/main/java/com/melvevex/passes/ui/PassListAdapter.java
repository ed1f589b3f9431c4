/*
 * Binds rows of a pass cursor to list items. Each row gets a gradient built from its background
 * color, a label color, either the organisation name or the logo text, and a logo. A logo comes
 * from the shared bitmap cache or, on a miss, from a LogoLoadTask. That task's AsyncLogoDrawable
 * is placed on the image view so a recycled row can detect a stale load and cancel it. Column
 * indexes are looked up once per cursor in changeCursor, and bindView relies on them.
 */
package com.melvevex.passes.ui;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblavo.android.R;
import com.melvevex.passes.ColorUtils;
import com.oblavo.android.ui.BitmapCache;
import com.melvevex.passes.pass.PassLayout;
import com.melvevex.passes.pass.PassStore;
import com.google.inject.Inject;

/**
 * An adapter that wraps a pass manager to provide the data source for a list
 * view of passes.
 */
public class PassListAdapter extends CursorAdapter { 
	/**
	 * Row backgrounds with high perceived luminance get logoBackgroundDark; all others get
	 * logoBackground.
	 */
	private final int logoBackground;
	private final int logoBackgroundDark;
	/**
	 * Read from a dimension resource in pixels. A logo bitmap wider than this value removes the
	 * logo's background.
	 */
	private final float logoWidth;
	
	private final boolean stableIds = false;
	
	/**
	 * Set by changeCursor. getColumnIndex gives -1 for a column the cursor lacks.
	 */
	private int passTypeIdColumn;
	private int serialNumberColumn;
	private int logoTextColumn;
	private int orgNameColumn;
	private int countColumn;
	private int foregroundColorColumn;
	private int backgroundColorColumn;
	private int labelColorColumn;
	
	@Inject private LayoutInflater inflater;
	@Inject PassStore passManager;
	@Inject BitmapCache imageCache;
	
	/**
	 * Constructor
	 * 
	 * @param application the application whose resources supply the logo colors and width
	 */
	@Inject
	public PassListAdapter(Application application) {
		// Starts with no cursor and flags 0, so there is no auto-requery or content observer; rows
		// arrive only through changeCursor.
		super(application, null, 0);
		logoBackground = application.getResources().getColor(R.color.header_logo_bg);
		logoBackgroundDark = application.getResources().getColor(R.color.header_logo_bg_dark);
		logoWidth = application.getResources().getDimension(R.dimen.header_logo_width);
	}
	
	@Override
	public void changeCursor(Cursor c) {
		// A null cursor leaves the old indexes in place, and bindView is not called while the
		// adapter has no rows.
		super.changeCursor(c);
		if (c != null) {
			passTypeIdColumn = c.getColumnIndex("PassTypeId");
			serialNumberColumn = c.getColumnIndex("SerialNumber");
			logoTextColumn = c.getColumnIndex("LogoText");
			orgNameColumn = c.getColumnIndex("OrgName");
			countColumn = c.getColumnIndex("Count");
			foregroundColorColumn = c.getColumnIndex("ForegroundColor");
			backgroundColorColumn = c.getColumnIndex("BackgroundColor");
			labelColorColumn = c.getColumnIndex("LabelColor");
		}
	}

	/**
	 * Returns true when a new load must start. A task already on the view for a different key is
	 * cancelled first. For example, a recycled row still loading "a1" that is now bound to "b2"
	 * cancels the "a1" task and returns true. A task for the same key keeps running, and the
	 * method returns false. A view without a task also returns true.
	 */
	public static boolean shouldLoadImage(String key, ImageView imageView) {
		boolean result = true;
		
		LogoLoadTask loadTask = getLoadingTask(imageView);
		if (loadTask != null) {
			String oldKey = loadTask.cacheKey;
			if (oldKey == null || !oldKey.equals(key)) {
				loadTask.cancel(true);
			} else {
				// Key is the same.  Do not restart the task
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns null for a null view, for a drawable of any other type, or when the weakly held task
	 * has been collected.
	 */
	static LogoLoadTask getLoadingTask(ImageView imageView) {
		LogoLoadTask result = null;
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncLogoDrawable) {
				AsyncLogoDrawable asyncDrawable = (AsyncLogoDrawable) drawable;
				result = asyncDrawable.getTask();
			}
		}

		return result;
	}

	@Override
	public void bindView(View view, Context context, Cursor c) {
		// The holder was attached as the tag in newView, so every row view passed in here must
		// come from newView.
		PassViewHolder holder = (PassViewHolder)view.getTag();

		int backgroundColor = c.getInt(backgroundColorColumn);
		// A light background, with perceived luminance above 180, gets the dark logo background so
		// the logo stays visible against it.
		if (ColorUtils.perceivedLuminance(backgroundColor) > 180)
			holder.logo.setBackgroundColor(logoBackgroundDark);
		else
			holder.logo.setBackgroundColor(logoBackground);
		
		int[] colors = new int[] {
				backgroundColor,
				ColorUtils.brighten(backgroundColor, 0.9)
		};
		// With BOTTOM_TOP the first color, the plain background, sits at the bottom and the
		// brightened one at the top.
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
		holder.background.setBackgroundDrawable(gradient);
		
		// When the Count column exceeds 1 the row shows the organisation name; with 0 or 1 it
		// shows the row's own logo text.
		if (c.getInt(countColumn) > 1)
			holder.logoText.setText(c.getString(orgNameColumn));
		else
			holder.logoText.setText(c.getString(logoTextColumn));
		
		holder.logoText.setTextColor(
				PassLayout.pickByLuminance(c.getInt(backgroundColorColumn), 
						c.getInt(labelColorColumn), c.getInt(foregroundColorColumn)));
		
		String passTypeId = c.getString(passTypeIdColumn);
		String serialNumber = c.getString(serialNumberColumn);
		String bitmapKey = passTypeId + serialNumber;
		Bitmap logo = imageCache.get(bitmapKey);
		
		// A cache hit is shown at once and follows the same width rule as setLogoBitmap.
		if (logo != null) {
			holder.logo.setImageBitmap(logo);
			if (logo.getWidth() > logoWidth) {
				holder.logo.setBackgroundDrawable(null);
			}
		} else if (shouldLoadImage(bitmapKey, holder.logo)) {
			LogoLoadTask task = new LogoLoadTask(this, holder.logo, passTypeId, serialNumber);
			// The drawable must be on the view before execute, because the task only loads while
			// the view's drawable points back to it.
			AsyncLogoDrawable drawable = new AsyncLogoDrawable(mContext.getResources(), null, task);
			holder.logo.setImageDrawable(drawable);
			task.execute();
		}
	}

	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
		View view = inflater.inflate(R.layout.li_pass, null);
		
		PassViewHolder holder = new PassViewHolder(this);
		holder.background = view.findViewById(R.id.background);
		holder.logo = (ImageView)view.findViewById(R.id.logo);
		holder.logoText = (TextView)view.findViewById(R.id.logo_text);
		
		view.setTag(holder);
		return view;
	}
	
	/**
	 * Called from LogoLoadTask on success. If logoWidth is 100 px, a bitmap 120 px wide clears the
	 * background and one 90 px wide keeps it.
	 */
	void setLogoBitmap(ImageView imageView, Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
		if (bitmap.getWidth() > logoWidth) {
			imageView.setBackgroundDrawable(null);
		}
	}
}
