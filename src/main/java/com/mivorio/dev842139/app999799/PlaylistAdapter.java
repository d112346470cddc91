/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem treat a null playlist as empty,
 * onCreateViewHolder inflates the given row layout, and onBindViewHolder fills the two text views
 * and sets the highlight. Each RowHolder passes taps and context-menu creation to the two
 * listeners with the row's adapter position, so the listeners look the item up themselves, e.g.
 * through getItem. setPlaylist swaps the data and redraws every row.
 */
package com.mivorio.dev842139.app999799;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, its title and description; the current item is highlighted. A tap
 * plays the row, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
   
   /**
    * Receives the adapter position of the tapped row; this can be RecyclerView.NO_POSITION (-1)
    * while a data change is still pending layout.
    */
   public interface ItemClickListener {
      void onItemClicked(int position);
   }
   
   public interface ContextMenuListener {
      void onCreateItemContextMenu(ContextMenu menu, int position);
   }
   
   private final LayoutInflater inflater;
   private final ItemClickListener itemClickListener;
   private final ContextMenuListener contextMenuListener;
   /**
    * Inflated once per row; it must contain views with ids android.R.id.text1 and text2, because
    * onBindViewHolder writes to both without a null check.
    */
   private final int rowLayout;
   /**
    * Null means no rows; only setPlaylist replaces it after construction.
    */
   private Playlist playlist;
   
   final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                                                                   View.OnCreateContextMenuListener {
      final TextView title;
      final TextView description;
      
      RowHolder(View row) {
         super(row);
         title = (TextView)row.findViewById(android.R.id.text1);
         description = (TextView)row.findViewById(android.R.id.text2);
         row.setOnClickListener(this);
         row.setOnCreateContextMenuListener(this);
      }
      
      @Override
      public void onClick(View v) {
         // The position is read when the tap happens, not stored at bind time, so it stays correct
         // after items move.
         itemClickListener.onItemClicked(getAdapterPosition());
      }
      
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
         contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
      }
   }
   
   public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                          ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
      this.inflater = LayoutInflater.from(context);
      this.itemClickListener = itemClickListener;
      this.contextMenuListener = contextMenuListener;
      this.playlist = playlist;
      this.rowLayout = rowLayout;
   }
   
   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
      // No finer change information is known, so every row is rebound and its highlight
      // recomputed.
      notifyDataSetChanged();
   }
   
   public AudioItem getItem(int position) {
      return playlist != null ? playlist.getItem(position) : null;
   }
   
   @Override
   public int getItemCount() {
      return playlist != null ? playlist.size() : 0;
   }
   
   @Override
   public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new RowHolder(inflater.inflate(rowLayout, parent, false));
   }
   
   @Override
   public void onBindViewHolder(RowHolder holder, int position) {
      // Only called for positions below getItemCount, which is 0 while playlist is null, so
      // playlist is non-null here.
      AudioItem item = playlist.getItem(position);
      holder.title.setText(item.title);
      holder.description.setText(item.description);
      // Both branches set the background because holders are recycled: a highlighted row rebound
      // to another item would otherwise keep the colour.
      holder.itemView.setBackgroundColor(playlist.isCurrent(position) ? 0x403F51B5 : 0);
   }
}
