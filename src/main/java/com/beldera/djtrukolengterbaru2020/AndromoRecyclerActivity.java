/*
 * Builds a grid dashboard. onCreate lays a RecyclerView out in columns and fills it through
 * ItemAdapter. The adapter reads the names, titles and icons once, when it is built. Each bound
 * row shows the title and icon at its position, and a tap passes the name at that position to
 * openItem. openItem either runs the store link or starts the activity named by the package name
 * plus that name. Subclasses change what is listed by overriding getActivityClassNames.
 */
package com.beldera.djtrukolengterbaru2020;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * Shows one item per name in getActivityClassNames(), with the title and icon at the same index of
 * the dashboard arrays. A tap starts the activity of that name, or runs the store link.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {
	/**
	 * openItem compares each tapped name with this value; an item with exactly this name opens the
	 * store link instead of an activity.
	 */
	private static final String STORE_LINK = "Googleplay_1595050087_7073170fc0";
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);
		final RecyclerView recyclerView = findViewById(R.id.recyclerView);
		// The column count comes from an integer resource, so it can differ per device
		// configuration.
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.dashboard_span_count)));
		recyclerView.setAdapter(new ItemAdapter());
	}
	protected String[] getActivityClassNames() {
		return getResources().getStringArray(R.array.dashboard_activities);
	}
	/**
	 * The name is relative to the app package: a name such as Foo starts the class
	 * getPackageName() + ".Foo".
	 */
	void openItem(final String activityClassName) {
		if(STORE_LINK.equals(activityClassName)) new GoogleplayLink().runIntent(this);
		else startActivity(new Intent().setClassName(this, getPackageName() + "." + activityClassName));
	}
	private final class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {
		private final String[] names = getActivityClassNames();
		private final String[] titles = getResources().getStringArray(R.array.dashboard_titles);
		/**
		 * Sized by names, not by the icon array, so the constructor reads one icon id per listed
		 * item; an entry that is not a resource gives 0.
		 */
		private final int[] icons = new int[names.length];
		ItemAdapter() {
			final TypedArray iconArray = getResources().obtainTypedArray(R.array.dashboard_icons);
			for(int i = 0; i < icons.length; i++) icons[i] = iconArray.getResourceId(i, 0);
			// The TypedArray is recycled once the ids are copied out; the plain ints stay usable
			// after that.
			iconArray.recycle();
		}
		@Override
		public ItemHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_item, parent, false));
		}
		@Override
		public void onBindViewHolder(final ItemHolder holder, final int position) {
			holder.title.setText(titles[position]);
			Glide.with(AndromoRecyclerActivity.this).load(icons[position]).into(holder.icon);
			holder.itemView.setOnClickListener(v -> openItem(names[position]));
		}
		@Override
		public int getItemCount() {
			return names.length;
		}
	}
	static final class ItemHolder extends RecyclerView.ViewHolder {
		final ImageView icon;
		final TextView title;
		ItemHolder(final View itemView) {
			super(itemView);
			icon = itemView.findViewById(R.id.icon);
			title = itemView.findViewById(R.id.title);
		}
	}
}
