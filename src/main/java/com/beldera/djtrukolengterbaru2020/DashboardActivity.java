/*
 * Base activity for dashboard screens, in which subclasses decide through hidesActionBar and
 * shouldShowAds whether the action bar is hidden and a banner ad is shown. On create it finds this
 * class's position in getActivityClassNames, and the options menu gets a share item that is always
 * shown. Menu selections other than share are passed to OptionsMenuHandler and then to the
 * superclass.
 */
package com.beldera.djtrukolengterbaru2020;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
	private ImageView imageView;
	/**
	 * Stays -1 when the action bar is hidden or this class is not in the list.
	 */
	int activityIndex = -1;
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(hidesActionBar()) {
			final ActionBar supportActionBar = getSupportActionBar();
			if(supportActionBar != null) supportActionBar.hide();
		}
		else if(activityIndex == -1) {
			final String[] activityClassNames = getActivityClassNames();
			final String thisActivityClassName = getClass().getName(), packagePlusDot = (getPackageName() + ".");
			final int activityCount = activityClassNames.length;
			int thisActivityIndex = -1;
			for(int i = 0; i < activityCount; i++) {
				// The listed names are relative to the package: with the entry "MainActivity", the
				// match is against com.beldera.djtrukolengterbaru2020.MainActivity.
				final String activityName = packagePlusDot + activityClassNames[i];
				if(thisActivityClassName.equals(activityName)) {
					thisActivityIndex = i;
					break;
				}
			}
			activityIndex = thisActivityIndex;
		}
		if(shouldShowAds()) AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		AdHelper.onActivityCreated();
	}
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		{
			final MenuInflater supportMenuInflater = this.getMenuInflater();
			if(supportMenuInflater != null) supportMenuInflater.inflate(R.menu.dashboard_options_menu, menu);
		}
		{
			// Added in code after the inflated menu, with its own icon, and always shown as an
			// action.
			final MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if(menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(imageView != null) {
			imageView.setImageDrawable    (null);
			imageView.setBackgroundDrawable(null);
			imageView = null;
		}
	}
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Share is handled here and returns true; any other item goes to OptionsMenuHandler first,
		// then to the superclass only if the handler did not deal with it.
		if(item.getItemId() == R.id.share) startActivity(ShareIntents.createShareIntent(this));
		else {
			final boolean dealtWith = OptionsMenuHandler.handleItemSelected(this, item);
			return dealtWith || super.onOptionsItemSelected(item);
		}
		return true;
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	protected abstract boolean hidesActionBar();
	protected abstract boolean shouldShowAds();
}
