/*
 * Configures the dashboard through its two overrides: the action bar stays visible and ads are
 * shown.
 */
package com.beldera.djtrukolengterbaru2020;

/**
 * The launcher: the dashboard with its action bar shown and its banner slot filled.
 */
public class MainActivity extends DashboardActivity {
	@Override
	protected boolean hidesActionBar() {
		return false;
	}
	@Override
	protected boolean shouldShowAds() {
		return true;
	}
}
