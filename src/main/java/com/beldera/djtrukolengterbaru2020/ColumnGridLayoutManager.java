/*
 * Extends GridLayoutManager so that on tablets the requested span count is replaced by the count
 * whose column width in the RecyclerView comes closest to the width one column would have across
 * the full screen. On attach it computes the count at once, or, while the view still has zero
 * width, registers a one-shot global layout listener that recomputes after layout. The view is
 * held in a weak reference, which is cleared on detach, and setSpanCount keeps the spanCount field
 * in step for later recomputes.
 */
package com.beldera.djtrukolengterbaru2020;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected int spanCount;
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	public ColumnGridLayoutManager(final Context context, final int spanCount) {
		super(context, spanCount);
	}
	/**
	 * Removes itself before anything else so it runs once, then applies a count computed from the
	 * current spanCount field.
	 */
	protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;
		public SpanCountListener(final RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			final View v = recyclerView;
			// Below Jelly Bean only the older method name exists, so the removal call is chosen by
			// API level.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else                           v.getViewTreeObserver().removeOnGlobalLayoutListener      (this);
			((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
		}
	}
	/**
	 * Returns the given count unchanged when no view is attached, when the view has not been laid
	 * out yet, or on a non-tablet.
	 */
	protected final int computeSpanCount(final int spanCount) {
		final RecyclerView recyclerView = recyclerViewRef.get();
		if(recyclerView == null) return spanCount;
		{
			if(recyclerView.getWidth() == 0) {
				// recompute once the view has been laid out
				final ViewTreeObserver vto = recyclerView.getViewTreeObserver();
				vto.addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
			}
			else {
				final Context context = recyclerView.getContext();
				if(DisplayUtils.isTablet(context)) {
					final int attachedViewWidth = recyclerView.getWidth();
					int bestSpanCount = spanCount;
					int bestSpanCountWidthDifference = Integer.MAX_VALUE;
					int lastSpanCountWidthDifference = Integer.MAX_VALUE;
					// Example: screen 1200 wide with spanCount 2 gives columnWidth 600. In a view
					// 1000 wide, n=1 differs by 400, n=2 by 100 and n=3 by 267, which is larger,
					// so 2 is returned. The counts 1 to 9 are tried.
					final int columnWidth = DisplayUtils.getScreenWidth(context) / spanCount;
					for(int n, i = 0; i < 9; i++) {
						n = (1 + i);
						final int spanCountWidthDifference = Math.abs(attachedViewWidth / n - columnWidth);
						if(spanCountWidthDifference < bestSpanCountWidthDifference) {
							bestSpanCountWidthDifference = spanCountWidthDifference;
							bestSpanCount = n;
						}
						else if(spanCountWidthDifference > lastSpanCountWidthDifference) return bestSpanCount;
						// Remembering the previous difference lets the loop stop as soon as the
						// differences begin to grow.
						lastSpanCountWidthDifference = spanCountWidthDifference;
					}
					return bestSpanCount;
				}
			}
		}
		return spanCount;
	}
	@Override
	public void onAttachedToWindow(final RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		// A weak reference, so this manager does not keep the view reachable on its own.
		this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		setSpanCount(computeSpanCount(spanCount));
	}
	@Override
	public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}
	@Override
	public void setSpanCount(final int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
}
