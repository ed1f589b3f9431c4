/*
 * Cursor view binder that handles only the deal_flag view. When the adapter shows deals, the view
 * is visible if the column value is above zero; otherwise it is gone. Every other view returns
 * false, so SimpleCursorAdapter binds it by default.
 */
package com.oblavo.android.ui;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import com.oblavo.android.R;

class DealFlagViewBinder implements SimpleCursorAdapter.ViewBinder
{
	final CardAdapter adapter;
	
	DealFlagViewBinder(CardAdapter a)
	{
		adapter = a;
	}
	
	@Override
	public boolean setViewValue(View view, Cursor cursor,int columnIndex)
	{
		boolean result = false;
		
		if(view.getId() == R.id.deal_flag)
		{
			if(adapter._showDeals)
			{
				boolean havedeals = cursor.getInt(columnIndex) > 0;
				view.setVisibility(havedeals ? View.VISIBLE : View.GONE);
			}
			else
			{
				view.setVisibility(View.GONE);
			}

			result = true;
		}
		
		return result;
	}

}
