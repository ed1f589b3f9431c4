/*
 * Shows the deals of a single merchant as rows with a name, a description and a type icon. No
 * cursor exists until setMerchant asks the deals service for one and attaches it. requery, close
 * and finalize all do nothing while no merchant has been set. The inner binder maps each deal's
 * Type text to a drawable, and text columns are left to the default binding.
 */
package com.oblavo.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.oblavo.android.R;
import com.oblavo.android.service.deal.DealsService;
import com.google.inject.Inject;

public class DealAdapter extends SimpleCursorAdapter
{

    private final Context        _context;

    private final DealsService   _dealsService;

    /**
     * Stays null until setMerchant is called, so every use of it checks for null first.
     */
    private Cursor               _cursor;

    /**
     * Pairs with TO_VIEWS by index: Name, Description and Type go to the name text, the
     * description text and the icon.
     */
    private static final String[] FROM_COLUMNS = new String[] { "Name",
                                                               "Description",
                                                               "Type"              };

    private static final int[]   TO_VIEWS     = new int[] { R.id.deal_list_name, R.id.deal_list_description, R.id.deal_list_icon };

    @Inject
    public DealAdapter(Context context, DealsService dealsService)
    {
        super(context, R.layout.deal_row_layout, null, FROM_COLUMNS, TO_VIEWS);
        _context = context;
        _dealsService = dealsService;

        setViewBinder(new DealViewBinder());
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();

        // Closes the last cursor, if there is one, when the adapter is collected.
        if (_cursor != null)
        {
            _cursor.close();
        }
    }

    /**
     * Each call fetches a fresh cursor for the given merchant and attaches it in place of the
     * previous one.
     */
    public void setMerchant(String merchant)
    {
        _cursor = _dealsService.getDealsForMerchantCursor(merchant);

        changeCursor(_cursor);
    }

    public void requery()
    {
        if (_cursor != null)
        {
            _cursor.requery();
        }
    }

    public void close()
    {
        if (_cursor != null)
        {
            _cursor.close();
        }
    }

    private class DealViewBinder implements ViewBinder
    {

        public DealViewBinder()
        {
        }

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex)
        {
            boolean handled = false;

            // Only the icon view is handled here; the name and description fall through to the
            // default text binding.
            if (view.getId() == R.id.deal_list_icon)
            {
                Drawable dealTypeDrawable = _context.getResources().getDrawable(getDrawableIdForType(cursor.getString(columnIndex)));

                ((ImageView) view).setImageDrawable(dealTypeDrawable);
                handled = true;
            }

            return handled;
        }

        private int getDrawableIdForType(String type)
        {
            int retval;

            // Lowercasing makes the match case-insensitive, so "Sale" and "SALE" both map to
            // R.drawable.sale.
            type = type.toLowerCase();

            if ("contest".equals(type))
            {
                retval = R.drawable.contest;
            }
            else if ("notice".equals(type))
            {
                retval = R.drawable.notice;
            }
            else if ("news".equals(type))
            {
                retval = R.drawable.news;
            }
            else if ("info".equals(type))
            {
                retval = R.drawable.info;
            }
            else if ("sale".equals(type))
            {
                retval = R.drawable.sale;
            }
            else if ("special".equals(type))
            {
                retval = R.drawable.special;
            }
            else
            {
                // Any type not in the list, including an empty string, gets the offer icon.
                retval = R.drawable.offer;
            }

            return retval;
        }

    }
}
