/*
 * Exercises the launcher dashboard under Robolectric. Each test gets a freshly set-up MainActivity
 * and its RecyclerView, then checks the rows, the menu actions, the store-link handling, the
 * tablet column count and the action bar. Clicks are observed through the activity's shadow, which
 * records started activities instead of launching them. A test that changes static state puts it
 * back in a finally block so later tests see the default.
 */
package com.beldera.djtrukolengterbaru2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	{
		// Glide's singleton outlives a test, with its loads that the host's looper reset left unfinished.
		ReflectionHelpers.setStaticField(Glide.class, "glide", null);
	}
	/**
	 * Instance initializers and field initializers run in textual order, so the Glide reset above
	 * happens before this activity is built. JUnit makes a new test instance per test, so each
	 * test gets its own activity.
	 */
	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	/**
	 * Looked up once after setup(), so it holds whichever rows the adapter had laid out by then.
	 */
	private final RecyclerView items = (RecyclerView) activity.findViewById(R.id.recyclerView);

	@Test
	public void listsItemsWithIconsAndTapOpensPlayerByName() throws InterruptedException {
		// Exactly four rows are expected; the loop and the indexes 1 and 3 below rely on that.
		assertEquals(4, items.getChildCount());
		for(int i = 0; i < 4; i++) {
			final ImageView icon = (ImageView) items.getChildAt(i).findViewById(R.id.icon);
			// Icons load asynchronously, so waitFor idles the main looper in 10 ms steps, for up
			// to 5 s, until the drawable is set; the message names the row that failed.
			assertTrue("icon " + i, AppHost.waitFor(() -> icon.getDrawable() != null));
		}
		assertEquals("DJ Truk Oleng Vol. 2", ((TextView) items.getChildAt(1).findViewById(R.id.title)).getText().toString());
		assertEquals("Rate This App", ((TextView) items.getChildAt(3).findViewById(R.id.title)).getText().toString());
		items.getChildAt(1).performClick();
		// getNextStartedActivity pops the recorded intent without starting anything, so only the
		// target class name is compared.
		assertEquals(activity.getPackageName() + ".Audioplayer_1595050087_d652199267", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shareStartsChooserAndUpFinishes() {
		// RoboMenuItem carries only the id, and returning true means the activity handled it.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
		final Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// A chooser wraps the real share intent in EXTRA_INTENT, so the text is read from that
		// inner intent.
		final String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
		assertEquals("DJ Truk Oleng Terbaru 2020: http://play.google.com/store/apps/details?id=com.beldera.djtrukolengterbaru2020", text);
		// An id the activity does not handle must return false and must not finish it; the next
		// assertion checks that before home is pressed.
		assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.title)));
		assertFalse(activity.isFinishing());
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void storeLinkOpensMarketLink() {
		// Row 3 is the rate row checked in the first test; its click must start an intent that
		// carries a market URI as its data.
		items.getChildAt(3).performClick();
		assertEquals("market://details?id=com.beldera.djtrukolengterbaru2020", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void amazonStoreLinkWithoutIdShowsToast() {
		// Overrides the static Build.MANUFACTURER for this test only; the finally block restores
		// Robolectric's default.
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
		try {
			// Answers one string id with a developer-page sublink instead of an app id; every
			// other id falls through to the real resources.
			final Resources noId = new Resources(activity.getAssets(), activity.getResources().getDisplayMetrics(), activity.getResources().getConfiguration()) {
				@Override
				public String getString(final int id) {
					return id == R.string.Googleplay_1595050087_7073170fc0_sublink ? "developer?name=beldera" : super.getString(id);
				}
			};
			// Swaps resources only on the context that getApplicationContext returns; toasts and
			// activity starts still go through the activity's shadow, where the assertions read
			// them.
			new GoogleplayLink().runIntent(new ContextWrapper(activity) {
				@Override
				public Context getApplicationContext() {
					return new ContextWrapper(activity) {
						@Override
						public Resources getResources() {
							return noId;
						}
					};
				}
			});
			// The toast must be the only outcome: nothing is recorded as started.
			assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
		finally {
			ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "robolectric");
		}
	}

	/**
	 * Each case is {view width, base span count, expected span count}; a new RecyclerView and
	 * manager per case keep the first case's span count from carrying over.
	 */
	@Test
	@Config(qualifiers = "sw800dp-w800dp-h1280dp-mdpi")
	public void tabletSpanCountFollowsViewWidth() {
		// On an 800px screen, 2 columns are 400px wide, and a view 1600px wide fits 4 such columns;
		// 4 columns are 200px wide, and a view 400px wide fits 2 of them.
		for(final int[] widthBaseSpans : new int[][] {{1600, 2, 4}, {400, 4, 2}}) {
			final RecyclerView view = new RecyclerView(activity);
			final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, widthBaseSpans[1]);
			view.setLayoutManager(manager);
			// Gives the view an explicit width; idling the looper runs the layout pass in which
			// the manager sets its span count.
			activity.setContentView(view, new FrameLayout.LayoutParams(widthBaseSpans[0], 600));
			shadowOf(activity.getMainLooper()).idle();
			assertEquals(widthBaseSpans[2], manager.getSpanCount());
		}
	}

	/**
	 * Overrides both hooks so setup() runs with no action bar and no ads; being public and static
	 * lets Robolectric construct it without an outer instance.
	 */
	public static class BarlessDashboard extends DashboardActivity {
		@Override
		protected boolean hidesActionBar() {
			return true;
		}
		@Override
		protected boolean shouldShowAds() {
			return false;
		}
	}

	@Test
	public void dashboardHidesActionBarWhenItSaysSo() {
		// MainActivity keeps the default hook, so its bar shows.
		assertTrue(activity.getSupportActionBar().isShowing());
		assertFalse(Robolectric.buildActivity(BarlessDashboard.class).setup().get().getSupportActionBar().isShowing());
	}
}
