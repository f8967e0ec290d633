/*
 * Binds a Playlist to a RecyclerView, one row per item built from rowLayout. The row at the
 * playlist's current index gets a bold title and is activated. Clicks and context-menu requests
 * pass the holder's adapter position, read when the event happens, to the two listeners. A null
 * playlist shows no rows, and setPlaylist swaps the list and redraws every row.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each track's title and description, the current one marked.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder>
{
	public interface OnItemClickListener
	{
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		RowHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
		}
	}

	private final Context context;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	private final int rowLayout;
	private Playlist playlist;

	public AudioListAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public Object getItem(int position)
	{
		// Returns null when there is no playlist, rather than throwing.
		return playlist != null ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(final RowHolder holder, int position)
	{
		// RecyclerView binds only when getItemCount is above zero, so playlist is non-null here.
		AudioItem track = playlist.getItem(position);
		holder.title.setText(track.title);
		holder.description.setText(track.description);
		// Both states are set explicitly, bold or normal and activated or not, because rows are
		// recycled and would otherwise keep the previous row's style.
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.itemView.setActivated(current);
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The position is looked up at click time rather than captured at bind time, so it
				// stays right after items move. It can be NO_POSITION while a layout is pending.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
			{
				contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
	}
}
