// Stand-in for the support library's android.support.v4.view.MenuItemCompat, called by its
// shrunk names (r7's lacks them): hands on to the framework's MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat
{
	// collapses the item's action view
	public static boolean a(MenuItem item)
	{
		return item.collapseActionView();
	}

	// expands the item's action view
	public static boolean b(MenuItem item)
	{
		return item.expandActionView();
	}
}
