// Stand-in for the ad network the app was built with: shows no ad.
package com.rennonor.sholawatnabi.lengkapoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdHelper
{
	public static void showContentAd(Activity activity, LinearLayout adLayout)
	{
		if (adLayout != null)
			adLayout.setVisibility(View.GONE);
	}

	public static void onRestart()
	{
	}
}
