/*
 * Holds the title, subtitle and icon views of one list row.
 */
package com.oblavo.android.ui;

import android.widget.ImageView;
import android.widget.TextView;

class ListItemViewHolder {
  public TextView title;
  public ImageView icon;
  public TextView subtitle;
}
