/*
 * Sets up each screen in a fixed order: onCreate lets the subclass lay out its content, then
 * configures the action bar and, when asked, tints the status bar. onPostCreate reports the
 * toolbar colour and then starts the delayed ad load, and onResume logs the screen's type and
 * title. Subclasses supply the content and the analytics names, and may override the boolean hooks
 * that decide whether the toolbar shows and whether it offers an Up arrow. Pressing that arrow
 * finishes the activity.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: lays out the subclass's content and its toolbar (the action bar).
 */
public abstract class AndromoActivity extends FragmentActivity
{
	public static class ParentChecker
	{
		// a parent screen is reachable when one of the activity's parent classes is in the app
		public boolean isReachable(AndromoActivity activity, String theme)
		{
			// Returns true at the first name that loads; an empty array, which
			// getParentClassNamesArray returns by default, gives false.
			for (String className : activity.getParentClassNamesArray())
			{
				try
				{
					Class.forName(className);
					return true;
				}
				catch (ClassNotFoundException e)
				{
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar toolbar = getActionBar();
		// getActionBar can return null when the window has no action bar, and then both toolbar
		// settings are skipped.
		if (toolbar != null)
		{
			// The Up arrow shows for detail screens or when a parent screen is reachable; with
			// both defaults false it stays hidden.
			if (isToolbarEnabled())
				toolbar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
			else
				toolbar.hide();
		}
		if (getHandleCustomWindowColor())
			getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// the toolbar has the theme's colour; -1: its text keeps the toolbar theme's colour
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
		onDelayedAdLoad();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.i("AndromoActivity", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The Up arrow only closes this screen, which returns to whatever is below it on the back
		// stack.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSettings)
	{
		return super.onCreateOptionsMenu(menu);
	}

	protected void setToolbarTitle(int titleId)
	{
		setTitle(titleId);
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected boolean isParentReachable()
	{
		return false;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	public void onDelayedAdLoad()
	{
	}

	protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor)
	{
	}

	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}
}
