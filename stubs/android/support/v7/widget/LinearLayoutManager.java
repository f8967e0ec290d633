// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager: the
// vertical list of the RecyclerView stand-in.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager
{
	public LinearLayoutManager(Context context)
	{
	}

	public void scrollToPosition(int position)
	{
		if (recyclerView != null)
			recyclerView.scrollToRow(position);
	}

	public int findFirstCompletelyVisibleItemPosition()
	{
		return recyclerView != null ? recyclerView.firstCompletelyVisibleRow() : -1;
	}
}
