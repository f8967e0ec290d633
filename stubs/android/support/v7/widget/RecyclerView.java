// Stand-in for the support library's android.support.v7.widget.RecyclerView (no served package
// has it): every row the adapter makes is laid out in a vertical list inside a ScrollView.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView
{
	public abstract static class ViewHolder
	{
		public final View itemView;
		int position = -1;

		public ViewHolder(View itemView)
		{
			this.itemView = itemView;
		}

		public final int getAdapterPosition()
		{
			return position;
		}
	}

	public abstract static class Adapter<VH extends ViewHolder>
	{
		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged()
		{
			if (recyclerView != null)
				recyclerView.populate();
		}
	}

	public abstract static class LayoutManager
	{
		RecyclerView recyclerView;
	}

	private final LinearLayout rows;
	private Adapter adapter;
	private int pendingScrollPosition = -1;

	public RecyclerView(Context context)
	{
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Ignored in this stub, whereas the support library uses the flag to avoid remeasuring when
	 * only adapter contents change.
	 */
	public void setHasFixedSize(boolean hasFixedSize)
	{
	}

	public void setLayoutManager(LayoutManager layoutManager)
	{
		layoutManager.recyclerView = this;
	}

	public Adapter getAdapter()
	{
		return adapter;
	}

	public void setAdapter(Adapter adapter)
	{
		if (this.adapter != null)
			this.adapter.recyclerView = null;
		this.adapter = adapter;
		if (adapter != null)
			adapter.recyclerView = this;
		populate();
	}

	@SuppressWarnings("unchecked")
	void populate()
	{
		rows.removeAllViews();
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
		{
			// Each populate makes a new holder for every item, whereas the support library makes
			// holders only for visible rows and recycles them.
			ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
			holder.position = i;
			adapter.onBindViewHolder(holder, i);
			rows.addView(holder.itemView);
		}
	}

	void scrollToRow(int position)
	{
		pendingScrollPosition = position;
		requestLayout();
	}

	int firstCompletelyVisibleRow()
	{
		for (int i = 0; i < rows.getChildCount(); i++)
		{
			View row = rows.getChildAt(i);
			if (row.getTop() >= getScrollY() && row.getBottom() <= getScrollY() + getHeight())
				return i;
		}
		return -1;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		if (pendingScrollPosition >= 0 && pendingScrollPosition < rows.getChildCount())
			scrollTo(0, rows.getChildAt(pendingScrollPosition).getTop());
		pendingScrollPosition = -1;
	}
}
