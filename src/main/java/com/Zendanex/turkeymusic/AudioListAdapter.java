/*
 * Binds a Playlist to RecyclerView rows. Each row shows a track's title, or its uri when the title
 * is empty, and its description. Taps and context-menu requests go to the two listeners as adapter
 * positions. setPlaylist swaps the list and redraws the rows; with no playlist the list is empty.
 */
package com.Zendanex.turkeymusic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track: a tap plays it, a long press opens its context menu, and the current track
 * is marked.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static final class RowHolder extends RecyclerView.ViewHolder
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
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutRes;
	/**
	 * Not final, because setPlaylist replaces it; null means zero rows.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener,
			ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Every row is rebound, since the new list may differ in size and in which index is
		// current.
		notifyDataSetChanged();
	}

	/**
	 * Returns null when there is no playlist.
	 */
	public Object getItem(int position)
	{
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Both listeners are set once per holder. They read the position when the event happens,
		// because a recycled holder shows other rows over time.
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is
				// changing, and it is passed on unchecked.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
			{
				menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		// playlist is not null-checked here: getItemCount returns 0 without a playlist, so no row
		// is bound then.
		AudioItem item = playlist.getItem(position);
		String title = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
		// Only the playlist's current index gets the prefix, so a change of current track needs a
		// rebind to move the mark.
		holder.title.setText(playlist.isCurrentIndex(position) ? "\u25B6 " + title : title);
		holder.description.setText(item.description);
	}
}
