/*
 * Base activity that lets subclasses register options menu items together with the Runnable to run
 * when each is chosen. onOptionsItemSelected looks up the selected item in the map and runs its
 * Runnable. Items that were never registered fall back to the platform handling.
 */
package com.oblavo.android.ui;

import android.view.Menu;
import android.view.MenuItem;

import java.util.HashMap;

import roboguice.activity.RoboActivity;

public class CardStarActivity
extends RoboActivity
{
	HashMap<MenuItem, Runnable> _menuItemRunnables = new HashMap<MenuItem, Runnable>();

	protected void addMenuItem(Menu menu, String title, int imageResourceId, Runnable runnable)
	{
		MenuItem menuItem = menu.add(title);
		menuItem.setIcon(imageResourceId);

		_menuItemRunnables.put(menuItem, runnable);
	}

	/**
	 * Returns the item so callers can set an icon or other options themselves.
	 */
	protected MenuItem addMenuItem(Menu menu, String title, Runnable runnable)
	{
		MenuItem menuItem = menu.add(title);

		_menuItemRunnables.put(menuItem, runnable);
		return menuItem;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		Runnable menuItemRunnable = _menuItemRunnables.get(item);

		if (menuItemRunnable != null)
		{
			menuItemRunnable.run();
			handled = true;
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
}
