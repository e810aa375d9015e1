/*
 * Binds a Playlist's tracks to RecyclerView rows built from the given row layout, each row showing
 * a title and description with the playlist's current track in bold. Row taps and context-menu
 * creation are passed to the two listeners with the row's adapter position, so the screen looks up
 * the track itself, for example through getItem. A null playlist shows as an empty list until
 * setPlaylist supplies one.
 */
package com.melmeza.anuelaa;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a Playlist's tracks, the current one in bold; a row tap and a row's context menu go to the
 * screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ItemMenuListener menuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context c, ItemClickListener l, ItemMenuListener m, Playlist p, int rowLayoutRes) {
		context = c;
		clickListener = l;
		menuListener = m;
		playlist = p;
		this.rowLayoutRes = rowLayoutRes;
	}

	/**
	 * Replacing the playlist redraws every row, since the count or the current index may differ.
	 */
	public void setPlaylist(Playlist p) {
		playlist = p;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
		// ViewHolder is abstract, so an empty anonymous subclass is enough to hold the row.
		final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
		};
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at tap time, not at bind time, so a recycled or moved row
				// reports where it is now.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
				menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		TextView title = holder.itemView.findViewById(R.id.row_title);
		title.setText(item.title);
		// The typeface is set on every bind, including back to normal, because rows are reused for
		// other positions.
		title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		((TextView) holder.itemView.findViewById(R.id.row_description)).setText(item.description);
	}
}
